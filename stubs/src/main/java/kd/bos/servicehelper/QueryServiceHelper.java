// Stand-in for the platform's query service: flat rows keyed by the selected text or its alias,
// one row per row of each entry that the select list names; a reference selected gives its id, 0 when
// empty (a path ending in ".id", or a field that holds a reference in some record).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        String[][] fields = parse(selectFields);
        DynamicObjectCollection result = new DynamicObjectCollection(entityName);
        for (Object[] values : rows(entityName, fields, filters)) {
            DynamicObject row = new DynamicObject(entityName);
            for (int i = 0; i < fields.length; i++) {
                row.set(fields[i][1], values[i]);
            }
            result.add(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection list = query(entityName, selectFields, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * algoKey and orderBys are ignored, so the rows come in store order and are not sorted by
     * orderBys as they would be on the platform.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        String[][] fields = parse(selectFields);
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i][1];
        }
        return new DataSet(names, rows(entityName, fields, filters));
    }

    /** Each item: {path, key}; "path as alias" keys the value by the alias. */
    private static String[][] parse(String selectFields) {
        String[] items = selectFields.split(",");
        String[][] fields = new String[items.length][];
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split("(?i)\\s+as\\s+");
            fields[i] = new String[]{parts[0].trim(), parts[parts.length - 1].trim()};
        }
        return fields;
    }

    private static List<Object[]> rows(String entityName, String[][] fields, QFilter[] filters) {
        List<Object[]> result = new ArrayList<>();
        List<DynamicObject> records = DataStore.all(entityName);
        boolean[] refs = new boolean[fields.length];
        for (int i = 0; i < fields.length; i++) {
            refs[i] = fields[i][0].endsWith(".id");
            for (DynamicObject record : records) {
                refs[i] |= QFilter.values(record, fields[i][0]).stream().anyMatch(v -> v instanceof DynamicObject);
            }
        }
        for (DynamicObject record : records) {
            Set<String> entries = new LinkedHashSet<>();
            for (String[] field : fields) {
                String head = field[0].split("\\.")[0];
                if (record.get(head) instanceof DynamicObjectCollection) {
                    entries.add(head);
                }
            }
            expand(record, new ArrayList<>(entries), 0, fields, refs, filters, result);
        }
        return result;
    }

    /** Narrows each named entry to one row at a time, then filters and reads the row. */
    private static void expand(DynamicObject view, List<String> entries, int index, String[][] fields, boolean[] refs, QFilter[] filters, List<Object[]> result) {
        if (index < entries.size()) {
            String entry = entries.get(index);
            for (DynamicObject row : (DynamicObjectCollection) view.get(entry)) {
                DynamicObject narrowed = new DynamicObject(view.getEntityName());
                narrowed.getValues().putAll(view.getValues());
                DynamicObjectCollection single = new DynamicObjectCollection(entry);
                single.add(row);
                narrowed.set(entry, single);
                expand(narrowed, entries, index + 1, fields, refs, filters, result);
            }
            return;
        }
        if (!QFilter.testAll(filters, view)) {
            return;
        }
        Object[] values = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Object v = QFilter.values(view, fields[i][0]).get(0);
            values[i] = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null && refs[i] ? (Object) 0L : v;
        }
        result.add(values);
    }
}
