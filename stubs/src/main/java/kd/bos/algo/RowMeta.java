// Stand-in for the platform's kd.bos.algo.RowMeta: the field names of a DataSet.
package kd.bos.algo;

public class RowMeta {
    private final String[] fieldNames;

    RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    /** A fresh copy each call: callers change the array. */
    public String[] getFieldNames() {
        return fieldNames.clone();
    }
}
