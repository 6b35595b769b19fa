/*
 * Checks the save rule on price provision bills: a new bill is refused when an existing bill's
 * periods fall within its start–end range, and the error names that bill. A non-overlapping bill
 * saves, and the existing bill can be saved again and deleted. save() builds and saves bill B2
 * with the given periods.
 */
package shkd.fi.cal.plugin.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ExtractPeepareOpPluginTest {

    // 已有单据 B1 的期间落在新单据期间范围内则拒绝保存，范围外保存成功；B1 可再保存、可删除
    @Test
    public void saveRefusedWhenPeriodsUsed() {
        DataStore.clear();
        DynamicObject[] p = new DynamicObject[4];
        for (int i = 0; i < 4; i++) {
            // java.sql.Date counts years from 1900 and months from 0, so p[0] to p[3] are January
            // to April 2000, each from the 1st to the 28th.
            p[i] = DataStore.put("bd_period", "begindate", new java.sql.Date(100, i, 1), "enddate", new java.sql.Date(100, i, 28));
        }
        // B1 covers p[1] to p[2] (February to March), which lies inside the new range p[0] to
        // p[3].
        DynamicObject b1 = DataStore.put("shkd_cal_price_provbi", "billno", "B1", "shkd_startperiod", p[1], "shkd_endperiod", p[2]);

        OperationResult result = save(p[0], p[3]);
        assertEquals(Collections.singletonList("会计期间已被单据B1使用"), result.getAllErrorOrValidateInfo());
        // The refused save writes nothing, so only B1 is stored.
        assertEquals(1, DataStore.all("shkd_cal_price_provbi").size());

        // April alone lies outside B1's range.
        assertTrue(save(p[3], p[3]).isSuccess());
        assertEquals(2, DataStore.all("shkd_cal_price_provbi").size());

        // 已保存的 B1 再次保存不与自身冲突
        assertTrue(OperationServiceHelper.executeOperate("save", "shkd_cal_price_provbi", new Object[]{b1.getPkValue()}, OperateOption.create()).isSuccess());
        // Deleting B1 leaves only the B2 saved above.
        assertTrue(OperationServiceHelper.executeOperate("delete", "shkd_cal_price_provbi", new Object[]{b1.getPkValue()}, OperateOption.create()).isSuccess());
        assertEquals(1, DataStore.all("shkd_cal_price_provbi").size());
    }

    private static OperationResult save(DynamicObject start, DynamicObject end) {
        DynamicObject bill = new DynamicObject("shkd_cal_price_provbi");
        bill.set("billno", "B2");
        bill.set("shkd_startperiod", start);
        bill.set("shkd_endperiod", end);
        return OperationServiceHelper.executeOperate("save", "shkd_cal_price_provbi", new DynamicObject[]{bill}, OperateOption.create());
    }
}
