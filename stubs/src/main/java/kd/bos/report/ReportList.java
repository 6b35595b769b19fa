// Stand-in for the platform's report list control: the rows and columns of the last query, hyperlink listeners.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {

    private final List<HyperLinkClickListener> listeners = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<AbstractReportColumn> columns = new ArrayList<>();

    public ReportList(String key) {
        super(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public IReportListModel getReportModel() {
        return rows::get;
    }

    /** Host side: the rows of the last query (the live list). */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** Host side: the columns getColumns returned at the last query (the live list). */
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    /** Host side: the user clicks the link in a field of a row. */
    public void clickHyperLink(String fieldName, int rowIndex) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, rowIndex);
        for (HyperLinkClickListener l : listeners) {
            l.hyperLinkClick(e);
        }
    }
}
