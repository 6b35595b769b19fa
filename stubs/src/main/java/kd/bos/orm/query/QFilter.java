// Stand-in for the platform's query filter: a condition on a property path, with and/or groups evaluated left to right.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{true, filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{false, filter});
        return this;
    }

    /** Host side: whether the record matches; a path through entry rows matches when any row does. */
    public boolean test(DynamicObject record) {
        boolean result = false;
        for (Object v : values(record, property)) {
            if (compare(v)) {
                result = true;
                break;
            }
        }
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(record);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    /** Host side: true when every filter matches (null filters match all). */
    public static boolean testAll(QFilter[] filters, DynamicObject record) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Host side: the values a property path reaches, one per entry row it passes through. */
    public static List<Object> values(Object start, String path) {
        List<Object> current = Collections.singletonList(start);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                Object v = o instanceof DynamicObject ? ((DynamicObject) o).get(name) : null;
                if (v instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current;
    }

    /**
     * Only =, !=, <>, in and the four order operators are handled; any other operator, such as
     * like, falls to the default branch and is tested as <=, whereas the platform's database query
     * matches like as a pattern.
     */
    private boolean compare(Object v) {
        switch (cp) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case "in":
                Collection<?> items = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
                for (Object item : items) {
                    if (same(v, item)) {
                        return true;
                    }
                }
                return false;
            default:
                Integer c = order(v, value);
                if (c == null) {
                    return false;
                }
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? "" : v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return v instanceof String && !((String) v).isEmpty() ? new BigDecimal((String) v) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Numbers by value whatever their class, a record by its id, null equal to "". */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        return a.equals(b) || String.valueOf(a).equals(String.valueOf(b));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Integer order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if ("".equals(a) || "".equals(b)) {
            return null;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if ((a instanceof Number || b instanceof Number) && x != null && y != null) {
            return x.compareTo(y);
        }
        return a.getClass() == b.getClass() && a instanceof Comparable ? ((Comparable) a).compareTo(b) : null;
    }
}
