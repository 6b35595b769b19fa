/*
 * Checks the save rule on stock-age bands. A new band gets one error for each existing audited
 * band it overlaps, in the same order as those bands. Bands that only share an endpoint pass.
 * Bands with status A are not compared.
 */
package shkd.fi.cal.plugin.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class InventoryStayedOpPluginTest {

    // 每个重叠的库龄区间一条提示；仅共用端点通过；暂存(A)区间不参与
    @Test
    public void saveRefusedPerOverlappingBand() {
        DataStore.clear();
        // Stored bands: N1 0–3 and N2 5–8 are audited, N3 3–5 has status A.
        DataStore.put("shkd_inventory_stayed", "number", "N1", "shkd_year_begin", 0, "shkd_year_end", 3, "status", "C");
        DataStore.put("shkd_inventory_stayed", "number", "N2", "shkd_year_begin", 5, "shkd_year_end", 8, "status", "C");
        DataStore.put("shkd_inventory_stayed", "number", "N3", "shkd_year_begin", 3, "shkd_year_end", 5, "status", "A");
        String n1 = "起算年份与编号N1冲突", n2 = "起算年份与编号N2冲突";
        // 2–6 overlaps N1 (2 < 3) and N2 (6 > 5). 1–2 lies inside N1 only. 0–8 spans both.
        assertEquals(Arrays.asList(n1, n2), save(2, 6));
        assertEquals(Collections.singletonList(n1), save(1, 2));
        assertEquals(Arrays.asList(n1, n2), save(0, 8));
        // None of the refused saves wrote a record.
        assertEquals(3, DataStore.all("shkd_inventory_stayed").size());

        // 3–5 touches N1 at 3 and N2 at 5, and overlaps only N3, which has status A, so it saves.
        assertTrue(save(3, 5).isEmpty());
        assertEquals(4, DataStore.all("shkd_inventory_stayed").size());
    }

    private static java.util.List<String> save(int begin, int end) {
        DynamicObject band = new DynamicObject("shkd_inventory_stayed");
        band.set("number", "NEW");
        band.set("shkd_year_begin", begin);
        band.set("shkd_year_end", end);
        return OperationServiceHelper.executeOperate("save", "shkd_inventory_stayed", new DynamicObject[]{band},
                OperateOption.create()).getAllErrorOrValidateInfo();
    }
}
