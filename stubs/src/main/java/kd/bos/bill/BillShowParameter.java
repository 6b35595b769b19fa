// Stand-in for the platform's parameter of a bill card to show.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The card opens in view mode here; the status is not kept. */
    public void setStatus(OperationStatus status) {
    }

    /** Rights are checked by the caller here; the flag is not kept. */
    public void setHasRight(boolean hasRight) {
    }
}
