// Stand-in for the platform's entry rows of a record.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final String entryName;

    public DynamicObjectCollection(String entryName) {
        this.entryName = entryName;
    }

    public String getEntryName() {
        return entryName;
    }

    /** Appends a row numbered by "seq" (1-based). */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entryName);
        row.set("seq", size() + 1);
        add(row);
        return row;
    }
}
