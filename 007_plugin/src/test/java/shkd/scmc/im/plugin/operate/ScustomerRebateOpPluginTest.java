/*
 * Runs save, submit and audit on shkd_cus_proportion records and checks the rule against
 * overlapping periods for the same customer and org. It then opens a rebate form to show that an
 * audited proportion supplies the rate. setUp stores an audited proportion covering all of 2024,
 * and each save builds a new draft for the period given.
 */
package shkd.scmc.im.plugin.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ScustomerRebateOpPluginTest {

    private DynamicObject org, cus, old;

    @Before
    public void setUp() throws Exception {
        DataStore.clear();
        org = DataStore.put("bos_org");
        cus = DataStore.put("bd_customer", "name", "客户甲");
        // The reference proportion has status C, covers 2024-01-01 to 2024-12-31 and has no rate.
        old = prop(org, "C", "2024-01-01", "2024-12-31");
    }

    // 与已有比例区间重叠(共用边界日亦算)：保存被拒
    @Test
    public void saveRefusedWhenPeriodOverlaps() throws Exception {
        String err = "[客户甲该使用区间已有计提比例]";
        // A partial overlap, a single shared day at either end, and a period containing all of
        // 2024 are each rejected, because both ends are inclusive.
        assertEquals(err, save(org, "2024-06-01", "2025-05-31"));
        assertEquals(err, save(org, "2023-01-01", "2024-01-01"));
        assertEquals(err, save(org, "2024-12-31", "2025-12-31"));
        assertEquals(err, save(org, "2023-01-01", "2025-12-31"));
    }

    // 不重叠、他组织、已有比例为暂存：通过
    @Test
    public void otherPeriodOrgOrDraftPasses() throws Exception {
        // 2025 starts the day after old ends.
        assertEquals("[]", save(org, "2025-01-01", "2025-12-31"));
        assertEquals("[]", save(DataStore.put("bos_org"), "2024-06-01", "2024-06-30"));
        // As a draft (A), old no longer blocks an overlapping period.
        old.set("status", "A");
        DataStore.save(old);
        assertEquals("[]", save(org, "2024-06-01", "2024-06-30"));
    }

    // 保存、提交、审核自身不被拒；审核后重叠保存被拒，返利单取其比例
    @Test
    public void savedProportionAuditsAndDrivesRebateBill() throws Exception {
        // A 2026 draft with rate 0.05; save, submit and audit must each succeed on it, ending in
        // status C.
        DynamicObject p = prop(org, "A", "2026-01-01", "2026-12-31");
        p.set("shkd_rebate", new BigDecimal("0.05"));
        for (String op : new String[]{"save", "submit", "audit"}) {
            assertTrue(OperationServiceHelper.executeOperate(op, "shkd_cus_proportion", new DynamicObject[]{p}, OperateOption.create()).isSuccess());
        }
        assertEquals("C", DataStore.find("shkd_cus_proportion", p.getPkValue()).getString("status"));
        // Once audited, it blocks an overlapping June 2026 draft.
        assertEquals("[客户甲该使用区间已有计提比例]", save(org, "2026-06-01", "2026-06-30"));

        // One receivable of 200 on 2026-03-01 falls within the year up to 2026-06-30, giving 200 ×
        // 0.05 = 10.00.
        DataStore.put("ar_finarbill", "asstact", cus, "org", org, "bizdate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-01"), "settlelocalamt", new BigDecimal("200"));
        FormView v = FormView.open("shkd_sales_rebate");
        v.getModel().setValue("org", org);
        v.getModel().setValue("shkd_cus_type", "bd_customer");
        v.getModel().setValue("shkd_cus", cus);
        v.getModel().setValue("shkd_rebate_date", new SimpleDateFormat("yyyy-MM-dd").parse("2026-06-30"));
        assertEquals(new BigDecimal("10.00"), v.getModel().getValue("shkd_receivable_amount"));
    }

    // 暂存(A)，不干扰后续校验
    private String save(DynamicObject org, String begin, String end) throws Exception {
        // Returns "[]" when save reports no message.
        DynamicObject[] p = {prop(org, "A", begin, end)};
        return OperationServiceHelper.executeOperate("save", "shkd_cus_proportion", p, OperateOption.create()).getAllErrorOrValidateInfo().toString();
    }

    private DynamicObject prop(DynamicObject org, String status, String begin, String end) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // No rate is set here, and callers add one where the amount matters.
        return DataStore.put("shkd_cus_proportion", "shkd_cus", cus, "org", org, "status", status,
                "shkd_enable_time", f.parse(begin), "shkd_expire_time", f.parse(end));
    }
}
