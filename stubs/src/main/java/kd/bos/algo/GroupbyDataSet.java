// Stand-in for the platform's kd.bos.algo.GroupbyDataSet: groups a DataSet's rows and sums fields.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys.clone();
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    /** Columns: the group fields, then the sums in call order; one row per key, first-seen order. */
    public DataSet finish() {
        String[] names = Arrays.copyOf(keys, keys.length + sums.size());
        int[] idx = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            if (i >= keys.length) {
                names[i] = sums.get(i - keys.length);
            }
            idx[i] = DataSet.index(source.fields, names[i]);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows) {
            // 数字按值分组（Long 5 与 BigDecimal 5.0 同组）
            List<Object> key = new ArrayList<>();
            for (int i = 0; i < keys.length; i++) {
                Object v = row[idx[i]];
                key.add(v instanceof Number ? Expr.num(v).stripTrailingZeros() : v);
            }
            Object[] out = groups.get(key);
            if (out == null) {
                out = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    out[i] = i < keys.length ? row[idx[i]] : BigDecimal.ZERO;
                }
                groups.put(key, out);
            }
            for (int i = keys.length; i < names.length; i++) {
                BigDecimal v = Expr.num(row[idx[i]]);
                if (v != null) {
                    out[i] = ((BigDecimal) out[i]).add(v);
                }
            }
        }
        return new DataSet(names, new ArrayList<>(groups.values()));
    }
}
