/*
 * Operation plugin that registers a validator for customer proportion records. The validator
 * rejects a record when another record for the same customer and org, with a status other than A,
 * has an enable/expire period that overlaps the new one. The enable and expire times and the
 * customer are loaded beforehand so the validator can read them.
 */
package shkd.scmc.im.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class ScustomerRebateOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("shkd_cus");
		e.getFieldKeys().add("shkd_enable_time");
		e.getFieldKeys().add("shkd_expire_time");
	}
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ScustomerRebateValidator());
	}
	/**
	 * Each entity is checked against stored records with a single loadSingle query, and any record
	 * found adds an error message for that entity.
	 */
	static class ScustomerRebateValidator extends AbstractValidator {

		@Override
		public void validate() {
			ExtendedDataEntity[] dataEntities = this.getDataEntities();
			for (ExtendedDataEntity data : dataEntities) {
				DynamicObject cus = (DynamicObject) data.getDataEntity().get("shkd_cus");

				// The first property value of the customer is used as its id in the match.
				QFilter qfilter = new QFilter("shkd_cus.id", "=", cus.getLong(0))
						.and(new QFilter("status", "!=", "A"));
				// Existing period overlaps the new one: it contains the start, contains the end, or lies inside
				QFilter beginDate = new QFilter("shkd_enable_time", "<=", data.getDataEntity().getDate("shkd_enable_time"))
						.and(new QFilter("shkd_expire_time", ">=", data.getDataEntity().getDate("shkd_enable_time")));
				QFilter endDate = new QFilter("shkd_enable_time", "<=", data.getDataEntity().getDate("shkd_expire_time"))
						.and(new QFilter("shkd_expire_time", ">=", data.getDataEntity().getDate("shkd_expire_time")));
				QFilter innerDate = new QFilter("shkd_enable_time", ">=", data.getDataEntity().getDate("shkd_enable_time"))
						.and(new QFilter("shkd_expire_time", "<=", data.getDataEntity().getDate("shkd_expire_time")));
				// The three overlap cases are joined with OR and then ANDed with the customer,
				// status and org conditions. For example, a new period of days 1 to 10 against an
				// existing period of days 5 to 20 matches the end case, because the existing
				// period contains day 10.
				beginDate.or(endDate);
				beginDate.or(innerDate);
				qfilter.and(beginDate);
				qfilter.and(new QFilter("org.id","=",data.getDataEntity().get("org.id")));

				// Only whether a match exists matters, so loadSingle returning any one overlapping
				// record is enough to raise the error.
				DynamicObject proportion = BusinessDataServiceHelper.loadSingle("shkd_cus_proportion", new QFilter[]{qfilter});
				if (proportion != null) {
					this.addErrorMessage(data,cus.getString("name") + "该使用区间已有计提比例");
					continue;
				}
			}
		}
	}
}
