// Stand-in for the platform's database: one in-memory store for the JVM run, entity name -> records by id.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> DATA = new LinkedHashMap<>();
    private static long nextId = 100000L;

    private DataStore() {
    }

    /** Empties the store (ids keep counting). */
    public static synchronized void clear() {
        DATA.clear();
    }

    /** Stores a copy of the record; a record without an id gets the next one. */
    public static synchronized void save(DynamicObject record) {
        if (record.getPkValue() == null || Long.valueOf(0L).equals(key(record.getPkValue()))) {
            record.set("id", ++nextId);
        }
        table(record.getEntityName()).put(key(record.getPkValue()), copy(record, new IdentityHashMap<>(), false));
    }

    /** Host side: puts a new record of name/value pairs into the store and gives it back with its id. */
    public static DynamicObject put(String entityName, Object... namesAndValues) {
        DynamicObject record = new DynamicObject(entityName);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        save(record);
        return record;
    }

    public static synchronized void remove(String entityName, Object id) {
        table(entityName).remove(key(id));
    }

    /** A fresh copy of the stored record, references read anew from the store; null when absent. */
    public static synchronized DynamicObject find(String entityName, Object id) {
        DynamicObject stored = id == null ? null : table(entityName).get(key(id));
        return stored == null ? null : copy(stored, new IdentityHashMap<>(), true);
    }

    /** Fresh copies of all records of an entity, in the order they were first stored. */
    public static synchronized List<DynamicObject> all(String entityName) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject stored : table(entityName).values()) {
            list.add(copy(stored, new IdentityHashMap<>(), true));
        }
        return list;
    }

    private static Map<Object, DynamicObject> table(String entityName) {
        return DATA.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
    }

    private static Object key(Object id) {
        return id instanceof Number ? (Object) ((Number) id).longValue() : id;
    }

    private static DynamicObject copy(DynamicObject src, Map<DynamicObject, DynamicObject> memo, boolean resolve) {
        DynamicObject done = memo.get(src);
        if (done != null) {
            return done;
        }
        DynamicObject target = new DynamicObject(src.getEntityName());
        memo.put(src, target);
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getEntryName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, memo, resolve));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject stored = resolve && ref.getPkValue() != null ? table(ref.getEntityName()).get(key(ref.getPkValue())) : null;
                v = copy(stored != null ? stored : ref, memo, resolve);
            }
            target.set(e.getKey(), v);
        }
        return target;
    }
}
