// Stand-in for the platform's conversion plug-in base, and the host's draw.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.metadata.Metadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractConvertPlugIn {

    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
    }

    /** Host side: a draw from source into the target bill: the bound conversion plug-ins build the draw filter, then the source rows (selectFields, one per entry row named) that match it are listed. */
    public static DynamicObjectCollection draw(String source, DynamicObject targetBill, String selectFields) {
        AfterBuildDrawFilterEventArgs e = new AfterBuildDrawFilterEventArgs(targetBill);
        for (String[] line : Metadata.find("convert", source)) {
            for (int i = 3; i < line.length && line[2].equals(targetBill.getEntityName()); i++) {
                Metadata.<AbstractConvertPlugIn>newPlugin(line[i]).afterBuildDrawFilter(e);
            }
        }
        QFilter filter = e.getPlugFilter();
        return QueryServiceHelper.query(source, selectFields, filter == null ? null : new QFilter[]{filter});
    }
}
