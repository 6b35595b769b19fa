// Stand-in for the platform's report filter: the report form's model values by key.
package kd.bos.entity.report;

import java.util.Date;
import java.util.Map;

public class FilterInfo {

    private final Map<String, Object> values;

    /** Host side: built by the report view over its model values. */
    public FilterInfo(Map<String, Object> values) {
        this.values = values;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    public Date getDate(String key) {
        return (Date) values.get(key);
    }
}
