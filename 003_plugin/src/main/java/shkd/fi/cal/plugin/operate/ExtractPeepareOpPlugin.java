/*
 * Guards operations on provision bills against reusing accounting periods. onPreparePropertys
 * makes the operation load the customer and both period fields. For each bill, the validator
 * collects the ids of every period lying between the start period's begin date and the end
 * period's end date. It then searches shkd_cal_price_provbi for another bill whose start and end
 * periods both sit in that set, and reports that bill's number as an error.
 */
package shkd.fi.cal.plugin.operate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class ExtractPeepareOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * Fields not listed here may be absent from the data entities the validator receives, so both
     * period fields are requested explicitly.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("shkd_cus");
        e.getFieldKeys().add("shkd_startperiod");
        e.getFieldKeys().add("shkd_endperiod");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        AbstractValidator validator = new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // The filter array is reused: both slots are overwritten for each bill before its
                // period query.
                QFilter[] filters = new QFilter[2];
                for (ExtendedDataEntity data : dataEntities) {
                    DynamicObject dataEntity = data.getDataEntity();
                    DynamicObject startPeriod = dataEntity.getDynamicObject("shkd_startperiod");
                    DynamicObject endPeriod = dataEntity.getDynamicObject("shkd_endperiod");
                    // For example, a bill running from period 3 to period 5 selects periods 3, 4
                    // and 5, since each lies wholly within that date span.
                    filters[0] = new QFilter("begindate", ">=", startPeriod.get("begindate"));
                    filters[1] = new QFilter("enddate", "<=", endPeriod.get("enddate"));
                    DynamicObject[] periodList = BusinessDataServiceHelper.load("bd_period", "id", filters);
                    Set<Long> ids = new HashSet<>();
                    for (DynamicObject period : periodList) {
                        ids.add(period.getLong("id"));
                    }
                    // Another existing bill conflicts when both its start and end periods fall
                    // inside that set.
                    QFilter startPeriodFilter = new QFilter("shkd_startperiod.id", "in", ids);
                    QFilter endPeriodFilter = new QFilter("shkd_endperiod.id", "in", ids);
                    // Excluding the bill's own id lets a saved bill go through the operation again
                    // without matching itself; only one conflicting bill number is reported, even
                    // if several match.
                    DynamicObject result = BusinessDataServiceHelper.loadSingle("shkd_cal_price_provbi", "billno", new QFilter[]{
                            startPeriodFilter,endPeriodFilter,new QFilter("id", "<>", dataEntity.getLong("id"))
                    });
                    if (result!=null){
                        addErrorMessage(data,"会计期间已被单据"+result.getString("billno")+"使用");
                    }
                }
            }
        };
        e.addValidator(validator);
    }


}
