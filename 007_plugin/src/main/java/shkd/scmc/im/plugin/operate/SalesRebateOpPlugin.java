package shkd.scmc.im.plugin.operate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.sdk.plugin.Plugin;

/**
 * Registers the check against overlapping rebate bills on this operation.
 */
public class SalesRebateOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SalesRebateValidator());
	}
}
