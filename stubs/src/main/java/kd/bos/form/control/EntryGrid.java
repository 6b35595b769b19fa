// Stand-in for the platform's entry grid: the rows the user selected.
package kd.bos.form.control;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Host side: the user selects these rows (0-based). */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }
}
