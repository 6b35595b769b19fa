// Stand-in for the platform's parameter of a bill card to show.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private boolean hasRight;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The card opens in view mode here; the status is not kept. */
    public void setStatus(OperationStatus status) {
    }

    /** True when the caller takes the rights as checked, so the platform skips its own check. */
    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    /** Host side: whether the platform's rights check on the card is skipped. */
    public boolean isHasRight() {
        return hasRight;
    }
}
