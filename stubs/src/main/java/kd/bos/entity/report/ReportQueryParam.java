// Stand-in for the platform's report query parameter: filter and custom params.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {

    private final FilterInfo filter;
    private final Map<String, Object> customParam = new HashMap<>();

    /** Host side: built by the report view. */
    public ReportQueryParam(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
