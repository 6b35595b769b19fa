// Stand-in for the platform's kd.bos.algo.DataSet: rows in memory with field names and a read
// cursor. Every operation gives a new DataSet and leaves the receiver as it was; close drops the rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

public class DataSet {
    final String[] fields;
    final List<Object[]> rows;
    private int cursor;

    /** Host side: built by the stand-in's queries and by a report run. */
    public DataSet(String[] fieldNames, List<Object[]> rows) {
        this.fields = fieldNames.clone();
        this.rows = new ArrayList<>(rows);
    }

    /** Host side: all rows, whatever the cursor. */
    public List<Object[]> getRows() {
        return new ArrayList<>(rows);
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fields);
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    /** Releases the rows; nothing is read after. */
    public void close() {
        rows.clear();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(fields, rows.get(cursor++));
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    /** Rows of this then other; other's columns are taken by position. */
    public DataSet union(DataSet other) {
        if (other.fields.length != fields.length) {
            throw new IllegalArgumentException("union: " + fields.length + " columns vs " + other.fields.length);
        }
        List<Object[]> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(fields, all);
    }

    public DataSet filter(String expr) {
        Expr.Node cond = Expr.parse(expr, fields);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (Expr.truth(cond.eval(row))) {
                out.add(row);
            }
        }
        return new DataSet(fields, out);
    }

    /** Each item: expr, expr alias or expr as alias. */
    public DataSet select(String[] exprs) {
        String[] names = new String[exprs.length];
        Expr.Node[] nodes = new Expr.Node[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            Expr x = new Expr(exprs[i], fields);
            nodes[i] = x.or();
            names[i] = x.alias();
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] r = new Object[nodes.length];
            for (int i = 0; i < nodes.length; i++) {
                r[i] = nodes[i].eval(row);
            }
            out.add(r);
        }
        return new DataSet(names, out);
    }

    public DataSet addField(String expr, String name) {
        Expr.Node node = Expr.parse(expr, fields);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] r = Arrays.copyOf(row, row.length + 1);
            r[row.length] = node.eval(row);
            out.add(r);
        }
        return new DataSet(append(fields, name), out);
    }

    public DataSet addNullField(String... names) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            out.add(Arrays.copyOf(row, row.length + names.length));
        }
        return new DataSet(append(fields, names), out);
    }

    /** Stable sort; each item "field", "field asc" or "field desc"; nulls first. */
    public DataSet orderBy(String[] orderFields) {
        final int[] idx = new int[orderFields.length];
        final boolean[] desc = new boolean[orderFields.length];
        for (int i = 0; i < orderFields.length; i++) {
            String[] parts = orderFields[i].trim().split("\\s+");
            idx[i] = index(fields, parts[0]);
            desc[i] = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort((a, b) -> {
            for (int i = 0; i < idx.length; i++) {
                Object x = a[idx[i]];
                Object y = b[idx[i]];
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : Expr.cmp(x, y);
                if (c != 0) {
                    return desc[i] ? -c : c;
                }
            }
            return 0;
        });
        return new DataSet(fields, out);
    }

    static int index(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown field: " + name + " (fields " + Arrays.toString(names) + ")");
    }

    private static String[] append(String[] a, String... b) {
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
