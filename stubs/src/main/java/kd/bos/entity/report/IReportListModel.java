// Stand-in for the platform's report list model: a row as a record.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {

    DynamicObject getRowData(int rowIndex);
}
