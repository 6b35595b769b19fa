// Stand-in for the platform's report form plug-in base: the report events, empty here.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.SortAndFilterEvent;

public class AbstractReportFormPlugin extends AbstractFormPlugin {

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }
}
