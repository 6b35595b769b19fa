/*
 * Calls AbstractConvertPlugIn.draw for im_saloutbill against a shkd_sales_rebate target and counts
 * the rows it offers. Entries are filtered through each entry's warehouse org: all three come back
 * while the target has no org, and two once its org is set.
 */
package shkd.scmc.im.plugin.botp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.orm.DataStore;

public class SaloutbillToRebatePluginTest {

    // 只列仓库属于目标单组织的分录；目标单无组织不限制
    @Test
    public void drawKeepsEntriesOfTargetOrg() {
        DataStore.clear();
        DynamicObject org = DataStore.put("bos_org");
        DynamicObject out = new DynamicObject("im_saloutbill");
        // The warehouses belong to org, to a second org, and to org again.
        for (DynamicObject o : new DynamicObject[]{org, DataStore.put("bos_org"), org}) {
            out.getDynamicObjectCollection("billentry").addNew().set("warehouse", DataStore.put("bd_warehouse", "org", o));
        }
        DataStore.save(out);
        DynamicObject target = new DynamicObject("shkd_sales_rebate");
        assertEquals(3, draw(target));
        target.set("org", org);
        // Only the first and third entries have a warehouse in org.
        assertEquals(2, draw(target));
    }

    private static int draw(DynamicObject target) {
        // Counts the rows drawn with the fields billno and billentry.seq.
        return AbstractConvertPlugIn.draw("im_saloutbill", target, "billno,billentry.seq").size();
    }
}
