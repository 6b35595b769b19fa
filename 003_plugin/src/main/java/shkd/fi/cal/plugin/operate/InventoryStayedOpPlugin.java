/*
 * Rejects inventory-age brackets whose year range collides with an existing one. The begin and end
 * years are loaded for the operation. For each record, the validator reads every
 * shkd_inventory_stayed record whose status is not A and tests the two ranges for overlap, adding
 * one error per conflicting record number.
 */
package shkd.fi.cal.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * @Title: InventoryStayedOpPlugin
 */
public class InventoryStayedOpPlugin extends AbstractOperationServicePlugIn implements Plugin {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("shkd_year_begin");
        e.getFieldKeys().add("shkd_year_end");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        AbstractValidator validator = new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity data : dataEntities) {
                    DynamicObject dataEntity = data.getDataEntity();
                    // Both year fields are unboxed from Integer, so each record needs them set.
                    int yearBegin = (Integer) dataEntity.get("shkd_year_begin");
                    int yearEnd = (Integer) dataEntity.get("shkd_year_end");
                    // The full list of brackets is reloaded for each record in the batch.
                    DynamicObject[] list = BusinessDataServiceHelper.load("shkd_inventory_stayed",
                            "number,shkd_year_begin,shkd_year_end", new QFilter[]{
                                    new QFilter("status", "<>", "A")
                            });
                    // 与已有库龄区间重叠则报错
                    for (DynamicObject inventory : list) {
                        int otherYearBegin = inventory.getInt("shkd_year_begin");
                        int otherYearEnd = inventory.getInt("shkd_year_end");
                        // Ranges behave as half-open: adjacent brackets such as 0–3 and 3–5 pass
                        // every test, while 2–6 against 0–3 fails the third test because 2 lies
                        // strictly inside 0–3; the last test catches a new range that covers the
                        // other one entirely.
                        if ((yearBegin > otherYearBegin && yearEnd < otherYearEnd) ||
                                (yearEnd > otherYearBegin && yearEnd < otherYearEnd) ||
                                (yearBegin > otherYearBegin && yearBegin < otherYearEnd) ||
                                (yearBegin <= otherYearBegin && yearEnd >= otherYearEnd)) {
                            addErrorMessage(data, "起算年份与编号" + inventory.getString("number") + "冲突");
                        }
                    }
                }
            }
        };
        e.addValidator(validator);
    }

}
