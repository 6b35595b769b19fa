/*
 * Conversion plugin that narrows which source entries can be drawn into the target bill. After the
 * draw filter is built, it requires each entry's warehouse organization to equal the first
 * property value of the target bill's org, combining this with any existing plugin filter.
 */
package shkd.scmc.im.plugin.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

public class SaloutbillToRebatePlugin  extends AbstractConvertPlugIn implements Plugin {

    @Override
    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
        // Only draw source entries whose warehouse belongs to the target bill's organization
        QFilter plugFilter = e.getPlugFilter();
        DynamicObject org = e.getTargetDataEntity().getDynamicObject("org");
        if(org != null){
            if(plugFilter != null){
                plugFilter.and(new QFilter("billentry.warehouse.org","=",org.getLong(0)));
            }else{
                // With no existing plugin filter there is nothing to combine with, so the new
                // filter has to be set back on the event for the draw to use it.
                plugFilter = new QFilter("billentry.warehouse.org","=",org.getLong(0));
                e.setPlugFilter(plugFilter);
            }
        }
        super.afterBuildDrawFilter(e);
    }

}
