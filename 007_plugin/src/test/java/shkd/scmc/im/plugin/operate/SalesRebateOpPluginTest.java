/*
 * Runs save on shkd_sales_rebate bills and checks the rule against a second type-0 bill for the
 * same customer and org within a year. setUp stores an audited type-0 bill FL-01 dated 2024-06-30.
 * Each test saves draft FL-02 bills around it and compares the joined message list, where "[]"
 * means none.
 */
package shkd.scmc.im.plugin.operate;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class SalesRebateOpPluginTest {

    private DynamicObject org, cus, old;

    @Before
    public void setUp() throws Exception {
        DataStore.clear();
        org = DataStore.put("bos_org");
        cus = DataStore.put("bd_customer", "name", "客户甲");
        // old is the audited (status C) type-0 reference bill for cus and org.
        old = bill("0", org, "2024-06-30");
        old.set("billno", "FL-01");
        old.set("billstatus", "C");
        DataStore.save(old);
    }

    // 同客户同组织前后一年内(不含两端)已有 0 类单：保存被拒
    @Test
    public void saveRefusedWithinYearOfAnotherBill() throws Exception {
        String err = "[往来单位客户甲在计提期间内已有计提单]";
        // 2025-06-29 and 2023-07-01 lie strictly less than one year after and before 2024-06-30.
        assertEquals(err, save(bill("0", org, "2025-06-29")));
        assertEquals(err, save(bill("0", org, "2023-07-01")));
    }

    // 恰好相隔一年、本单 1 类、同单号、他组织、已有单为 1 类或暂存：通过
    @Test
    public void edgesTypeOneAndOtherBillsPass() throws Exception {
        // Bills exactly one year apart pass on either side, so both ends are excluded.
        assertEquals("[]", save(bill("0", org, "2025-06-30")));
        assertEquals("[]", save(bill("0", org, "2023-06-30")));
        assertEquals("[]", save(bill("1", org, "2024-06-30")));
        // Re-saving FL-01 does not clash with itself.
        assertEquals("[]", save(old));
        assertEquals("[]", save(bill("0", DataStore.put("bos_org"), "2024-06-30")));
        // Neither old as type 1 nor old as a draft type 0 blocks a new type-0 bill on the same
        // date.
        old.set("shkd_type", "1");
        DataStore.save(old);
        assertEquals("[]", save(bill("0", org, "2024-06-30")));
        old.set("shkd_type", "0");
        old.set("billstatus", "A");
        DataStore.save(old);
        assertEquals("[]", save(bill("0", org, "2024-06-30")));
    }

    // 暂存(A)，不干扰后续校验
    private DynamicObject bill(String type, DynamicObject org, String d) throws Exception {
        // Every new bill is number FL-02, never FL-01.
        return DataStore.put("shkd_sales_rebate", "billno", "FL-02", "billstatus", "A", "shkd_type", type,
                "shkd_cus", cus, "org", org, "shkd_rebate_date", new SimpleDateFormat("yyyy-MM-dd").parse(d));
    }

    private static String save(DynamicObject bill) {
        DynamicObject[] b = {bill};
        // Joins all error and validation messages with List.toString, so an empty list prints
        // "[]".
        return OperationServiceHelper.executeOperate("save", "shkd_sales_rebate", b, OperateOption.create()).getAllErrorOrValidateInfo().toString();
    }
}
