// Stand-in for the platform's list filter: every filter set applies together with the ones set before.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();

    public void setFilter(QFilter filter) {
        qFilters.add(filter);
    }

    /** All filters set, applied together. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
