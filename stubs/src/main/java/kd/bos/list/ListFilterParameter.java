// Stand-in for the platform's list filter: the filters added to its list apply together.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();

    /** All filters added, applied together. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
