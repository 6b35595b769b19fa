/*
 * Operation plugin that loads the bill number, type, rebate date, customer and org onto the
 * entities, because SalesRebateValidator reads these fields. It then registers that validator for
 * the operation.
 */
package shkd.scmc.im.plugin.operate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sdk.plugin.Plugin;

public class SalesRebateOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("shkd_type");
		e.getFieldKeys().add("shkd_rebate_date");
		e.getFieldKeys().add("shkd_cus");
		e.getFieldKeys().add("org");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SalesRebateValidator());
	}
}
