/*
 * Opens the shkd_sales_rebate form, sets org, party type, party and rebate date, and checks the
 * amounts it derives. The amounts come from receivable bills for customers or payable bills for
 * suppliers, multiplied by the party's rebate proportion. A proportion counts only with status C,
 * the form's org and a period that covers the date. When no proportion qualifies, the form shows a
 * tip and leaves the amounts empty.
 */
package shkd.scmc.im.plugin.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

public class SalesRebateBillPluginTest {

    private DynamicObject org;

    @Before
    public void setUp() {
        DataStore.clear();
        org = DataStore.put("bos_org");
    }

    // 客户：前一年内(含两端)应收结算额合计 × 比例
    @Test
    public void customerYearSumTimesProportion() throws Exception {
        DynamicObject cus = DataStore.put("bd_customer", "name", "客户甲");
        // The window runs from one year before the rebate date up to the date, with both ends
        // included. So 2023-06-30 and 2024-06-30 count, 2023-06-29 does not, and the sum is 100 +
        // 200 = 300.
        ar(cus, org, "2023-06-30", 100);
        ar(cus, org, "2024-06-30", 200);
        ar(cus, org, "2023-06-29", 1000);
        // These bills are excluded because one is in another org and the other belongs to another
        // customer.
        ar(cus, DataStore.put("bos_org"), "2024-01-01", 10000);
        ar(DataStore.put("bd_customer"), org, "2024-01-01", 9999);
        // The rate is 0.03, so 300 × 0.03 = 9.00, and the actual amount equals the receivable
        // amount.
        prop(cus, org, "C", 2000, 2999);
        FormView v = open("bd_customer", "shkd_cus", cus, "shkd_rebate_date", d("2024-06-30"));
        assertEquals(new BigDecimal("300"), v.getModel().getValue("shkd_payment_amount"));
        assertEquals(new BigDecimal("9.00"), v.getModel().getValue("shkd_receivable_amount"));
        assertEquals(new BigDecimal("9.00"), v.getModel().getValue("shkd_actually_amount"));
    }

    // 供应商取应付；比例未审核、过期、未生效、属他组织：提示
    @Test
    public void supplierAndNoProportion() throws Exception {
        DynamicObject sup = DataStore.put("bd_supplier");
        // Supplier bills sum ap_finapbill.settleamountbase: 500 × 0.03 = 15.00.
        DataStore.put("ap_finapbill", "asstact", sup, "org", org, "bizdate", d("2024-03-01"), "settleamountbase", new BigDecimal("500"));
        prop(sup, org, "C", 2000, 2999);
        // Here the date is set before the party, the reverse of the first test, and the amounts
        // still follow.
        FormView v = open("bd_supplier", "shkd_rebate_date", d("2024-06-30"), "shkd_cus", sup);
        assertEquals(new BigDecimal("15.00"), v.getModel().getValue("shkd_receivable_amount"));

        DynamicObject cus = DataStore.put("bd_customer", "name", "客户乙");
        // Each proportion misses one condition: status B, expired after 2001, effective only from
        // 2999, or another org.
        prop(cus, org, "B", 2000, 2999);
        prop(cus, org, "C", 2000, 2001);
        prop(cus, org, "C", 2999, 2999);
        prop(cus, DataStore.put("bos_org"), "C", 2000, 2999);
        v = open("bd_customer", "shkd_cus", cus, "shkd_rebate_date", d("2024-06-30"));
        assertEquals("[客户乙无可用计提比例]", v.getTips().toString());
        // Without a proportion, the payment amount stays unset as well.
        assertNull(v.getModel().getValue("shkd_payment_amount"));
    }

    // 先设组织
    private FormView open(String cusType, String k1, Object v1, String k2, Object v2) {
        // Org and party type always precede the two caller-chosen fields.
        FormView v = FormView.open("shkd_sales_rebate");
        v.getModel().setValue("org", org);
        v.getModel().setValue("shkd_cus_type", cusType);
        v.getModel().setValue(k1, v1);
        v.getModel().setValue(k2, v2);
        return v;
    }

    private static void ar(DynamicObject cus, DynamicObject org, String date, int amount) throws Exception {
        DataStore.put("ar_finarbill", "asstact", cus, "org", org, "bizdate", d(date), "settlelocalamt", new BigDecimal(amount));
    }

    private static void prop(DynamicObject cus, DynamicObject org, String status, int from, int to) throws Exception {
        // The period runs from 1 January of the from year to 31 December of the to year, at rate
        // 0.03.
        DataStore.put("shkd_cus_proportion", "shkd_cus", cus, "org", org, "status", status,
                "shkd_enable_time", d(from + "-01-01"), "shkd_expire_time", d(to + "-12-31"), "shkd_rebate", new BigDecimal("0.03"));
    }

    private static Date d(String s) throws Exception {
        // Parses to midnight in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").parse(s);
    }
}
