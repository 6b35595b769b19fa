/*
 * Validator that rejects a rebate bill when another bill for the same customer and org already
 * exists nearby. That other bill must have type 0, a status other than A, and a rebate date less
 * than one year before or after this bill's date. Bills of type 1 are not checked.
 */
package shkd.scmc.im.plugin.operate;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SalesRebateValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject dataEntity = data.getDataEntity();
            String type = dataEntity.getString("shkd_type");
            if ("1".equals(type)) {
                continue;
            }
            Date rebate_date = (Date) dataEntity.get("shkd_rebate_date");
            DynamicObject cus = dataEntity.getDynamicObject("shkd_cus");
            Calendar ca = Calendar.getInstance();
            ca.setTime(rebate_date);
            ca.add(Calendar.YEAR, -1);
            Date beginTime = ca.getTime();
            // Adding two years to the start gives one year after the rebate date, so the window is
            // the rebate date plus or minus one year. Both ends are exclusive because the filters
            // use > and <.
            ca.add(Calendar.YEAR, 2);
            Date endTime = ca.getTime();
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("shkd_rebate_date", ">", beginTime)
                    ,new QFilter("shkd_rebate_date", "<", endTime)
                    , new QFilter("shkd_cus.id", "=", cus.getLong("id"))
                    , new QFilter("billno", "!=", dataEntity.getString("billno"))
                    , new QFilter("billstatus", "!=", "A")
                    , new QFilter("org.id", "=", dataEntity.get("org.id")).and(new QFilter("shkd_type", "=", "0"))

                    };
            // Only whether any bill matches matters, and any match produces the error for this
            // entity.
            DynamicObject[] bills = BusinessDataServiceHelper.load("shkd_sales_rebate", "settlelocalamt", qFilters);
            if (bills.length != 0) {
                this.addErrorMessage(data, "往来单位" + cus.getString("name") + "在计提期间内已有计提单");
                continue;
            }
        }
    }
}
