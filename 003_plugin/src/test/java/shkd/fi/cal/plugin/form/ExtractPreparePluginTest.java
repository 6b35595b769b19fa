/*
 * Checks the price provision form. Setting org, start period and end period must build one entry
 * row per material. Each row sums that org's cal_bal balances in the range and adds first-sale
 * year, stock age, decline ratio and provision amount, with tips where data is missing. bal, sale
 * and band write the fixtures; date pins them to the year 2000.
 */
package shkd.fi.cal.plugin.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

public class ExtractPreparePluginTest {

    /**
     * The current year is read at run time because the expected provision year and the stock ages
     * (YEAR minus first-sale year) depend on it.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    // 按物料汇总余额，带出首销年份、库龄、跌价比例和计提金额；缺首销年份或比例时提示，计提为 0
    @Test
    public void periodChangeBuildsOneRowPerMaterial() {
        DataStore.clear();
        DynamicObject org = DataStore.put("bos_org", "number", "O1");
        DynamicObject org2 = DataStore.put("bos_org", "number", "O2");
        DynamicObject jan = DataStore.put("bd_period", "begindate", date(1, 1), "enddate", date(1, 31));
        DynamicObject feb = DataStore.put("bd_period", "begindate", date(2, 1), "enddate", date(2, 29));
        DynamicObject m1 = DataStore.put("bd_material", "number", "M1", "name", "物料一");
        DynamicObject m2 = DataStore.put("bd_material", "number", "M2", "name", "物料二");
        DynamicObject m3 = DataStore.put("bd_material", "number", "M3", "name", "物料三");
        // Expected sums for org O1 from January to February: M1 is 600 + 400 = 1000, M2 is 80 + 20
        // = 100, M3 is 70. The O2 balance of 5 and the March balance of 9 fall outside the
        // filters.
        bal(m1, org, 1, "600");
        bal(m2, org, 1, "80");
        bal(m1, org2, 1, "5");
        bal(m3, org, 2, "70");
        bal(m1, org, 2, "400");
        bal(m1, org, 3, "9");
        bal(m2, org, 2, "20");
        // M2 has only a status-A record and a disabled one, so no first-sale year is found and a
        // tip is expected. M3 sold nine years ago gives stock age 9.
        sale(m1, YEAR - 2, "C", "1");
        sale(m2, YEAR - 2, "A", "1");
        sale(m2, YEAR - 2, "C", "0");
        sale(m3, YEAR - 9, "C", "1");
        // M1's age 2 sits on the shared endpoint of 0–2 and 2–4. The expected ratio 30 comes from
        // the audited, enabled 2–4 band, not 10, and the status-A 90 is ignored. The 8–12 band is
        // disabled, so age 9 finds no ratio.
        band(0, 2, "10", "C", "1");
        band(2, 4, "90", "A", "1");
        band(2, 4, "30", "C", "1");
        band(8, 12, "50", "C", "0");

        FormView view = FormView.open("shkd_cal_price_provbi");
        view.getModel().setValue("org", org);
        view.getModel().setValue("shkd_startperiod", jan);
        view.getModel().setValue("shkd_endperiod", feb);

        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        // One row per material, expected in the order M1, M2, M3.
        assertEquals(3, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(m1.getPkValue(), row.getDynamicObject("shkd_material").getPkValue());
        eq("1000", row.get("shkd_stayed_amount"));
        assertEquals(YEAR - 2, row.get("shkd_stayed_startyear"));
        assertEquals(YEAR, row.get("shkd_provision_year"));
        assertEquals(2, row.get("shkd_stayed_year"));
        eq("30", row.get("shkd_proportion"));
        // The ratio is a percentage: 1000 × 30 / 100 = 300.
        eq("300", row.get("shkd_hasamount"));

        row = rows.get(1);
        eq("100", row.get("shkd_stayed_amount"));
        assertNull(row.get("shkd_stayed_year"));
        eq("0", row.get("shkd_hasamount"));

        row = rows.get(2);
        assertEquals(9, row.get("shkd_stayed_year"));
        eq("0", row.get("shkd_proportion"));
        eq("0", row.get("shkd_hasamount"));
        // Only the last two tips are compared, so earlier tips from setting the fields do not
        // matter.
        assertEquals(Arrays.asList("物料二未维护首销年份", "库龄9年对应跌价比例未设置"),
                view.getTips().subList(view.getTips().size() - 2, view.getTips().size()));
    }

    private static void eq(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    /**
     * clear() zeroes the time fields, so each date is exactly midnight. 2000 is a leap year, so
     * February 29 is valid.
     */
    private static java.util.Date date(int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000, month - 1, day);
        return c.getTime();
    }

    private static void bal(DynamicObject material, DynamicObject org, int month, String amount) {
        DataStore.put("cal_bal", "material", material, "storageorgunit", org, "actualcost_bal", new BigDecimal(amount), "bizdate", date(month, 15));
    }

    private static void sale(DynamicObject material, int year, String status, String enable) {
        DataStore.put("shkd_first_sale", "shkd_materiel", material, "shkd_sale_year", year, "status", status, "enable", enable);
    }

    private static void band(int begin, int end, String ratio, String status, String enable) {
        DataStore.put("shkd_inventory_stayed", "shkd_year_begin", begin, "shkd_year_end", end,
                "shkd_proportion", new BigDecimal(ratio), "status", status, "enable", enable);
    }
}
