// Stand-in for the platform's kd.bos.algo.Row: one row of a DataSet, read by field name.
package kd.bos.algo;

import java.math.BigDecimal;

public class Row {
    private final String[] fields;
    private final Object[] values;

    Row(String[] fields, Object[] values) {
        this.fields = fields;
        this.values = values;
    }

    public Object get(String field) {
        return values[DataSet.index(fields, field)];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : String.valueOf(v);
    }

    public Long getLong(String field) {
        BigDecimal v = getBigDecimal(field);
        return v == null ? null : v.longValue();
    }

    /** null reads as false (callers negate the result). */
    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return Expr.num(v).signum() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? Expr.num(v) : new BigDecimal(v.toString().trim());
    }
}
