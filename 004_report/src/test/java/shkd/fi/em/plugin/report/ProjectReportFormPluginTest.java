/*
 * Opens the shkd_projectrpt report on the LedgerData fixtures and checks its rows, the visibility
 * of the contract column, the hyperlinks, the contract switch and filter, and the project and
 * contract F7 lists. Each test gets a fresh LedgerData, so a project or bill added in one test
 * never reaches another. Rows are compared as strings built by LedgerData.lines, where subtotal
 * rows carry "-" in the project and contract columns.
 */
package shkd.fi.em.plugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static shkd.fi.em.plugin.report.LedgerData.id;
import static shkd.fi.em.plugin.report.LedgerData.lines;
import static shkd.fi.em.plugin.report.LedgerData.numbers;
import static shkd.fi.em.plugin.report.LedgerData.set;
import static shkd.fi.em.plugin.report.LedgerData.shown;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;

public class ProjectReportFormPluginTest {

    private LedgerData d;

    @Before
    public void setUp() {
        // Rebuilding the fixtures also clears the store and resets the current user to d.me.
        d = new LedgerData();
    }

    // 按项目：项目行 + 分组小计逐级上卷（T = A + B），按分组长编码排序，不显示合同列；项目链接打开项目，小计行不打开
    @Test
    public void queryPerProjectWithGroupSubtotals() throws Throwable {
        FormView view = FormView.open("shkd_projectrpt");
        ReportList list = view.query();
        // A1 = SO100 + SO9 = 109 sold with REC30's 30 received, and B1 = SO7 = 7 with 0 received.
        // T1 rolls both up to 116 and 30. Each subtotal row comes before its projects.
        assertEquals(Arrays.asList("T1 - 116 30", "A1 - 109 30", "A1 P1 109 30", "B1 - 7 0", "B1 P2 7 0"),
                lines(list, "shkd_progroupnumber", "shkd_projectcode", "shkd_saleamount", "shkd_receivedamount"));
        assertFalse(shown(list, "shkd_contractnum"));

        // Row 1 is the A1 subtotal row and opens nothing. Row 2 is P1 and opens its bd_project
        // card.
        list.clickHyperLink("shkd_projectcode", 1);
        assertTrue(view.getShownForms().isEmpty());
        list.clickHyperLink("shkd_projectcode", 2);
        BaseShowParameter p = (BaseShowParameter) view.getShownForms().get(0);
        assertEquals("bd_project", p.getFormId());
        assertEquals(d.p1.getPkValue(), p.getPkId());
    }

    // 有子分组又直属项目的分组：直属项目只计一次
    @Test
    public void groupWithOwnProjectsCountsThemOnce() throws Throwable {
        // P4 hangs directly on non-leaf T1 and has no contract. T1 becomes 116 + 5 = 121, and P4
        // is listed once, under T1.
        d.bill("SO5", "sm_salorder", "billentry", d.org1, new Date(), d.me, "C", d.project("P4", d.t, d.org1), null, "amountandtax", 5);
        assertEquals(Arrays.asList("T1 - 121", "T1 P4 5", "A1 - 109", "A1 P1 109", "B1 - 7", "B1 P2 7"),
                lines(FormView.open("shkd_projectrpt").query(), "shkd_progroupnumber", "shkd_projectcode", "shkd_saleamount"));
    }

    // 关闭按合同：清空并锁定合同；打开：按项目+合同分行、显示合同列，项目链接打开该项目，并按所选合同过滤
    @Test
    public void hideContractSwitchesToRowsPerContract() throws Throwable {
        FormView view = FormView.open("shkd_projectrpt");
        IDataModel m = view.getModel();
        m.setValue("shkd_contracts", new Long[]{id(d.c1)});
        // Turning hidecontract off clears the selected contracts and disables the field. Turning
        // it on again only re-enables the field.
        m.setValue("shkd_hidecontract", false);
        assertNull(m.getValue("shkd_contracts"));
        assertFalse(view.isEnable("shkd_contracts"));
        m.setValue("shkd_hidecontract", true);
        assertTrue(view.isEnable("shkd_contracts"));

        String[] fields = {"shkd_progroupnumber", "shkd_projectcode", "shkd_contractnum", "shkd_saleamount"};
        ReportList list = view.query();
        // In per-contract rows, A1's 109 splits into C1 = 100 and C3 = 9.
        assertEquals(Arrays.asList("T1 - - 116", "A1 - - 109", "A1 P1 C1 100", "A1 P1 C3 9", "B1 - - 7", "B1 P2 C2 7"), lines(list, fields));
        assertTrue(shown(list, "shkd_contractnum"));
        list.clickHyperLink("shkd_projectcode", 2);
        assertEquals(d.p1.getPkValue(), ((BaseShowParameter) view.getShownForms().get(0)).getPkId());
        // The contract link on row 2 opens C1's bill card as the second shown form, with
        // isHasRight false.
        list.clickHyperLink("shkd_contractnum", 2);
        BillShowParameter card = (BillShowParameter) view.getShownForms().get(1);
        assertEquals(d.c1.getPkValue(), card.getPkId());
        assertFalse(card.isHasRight());

        // Selecting only C1 drops SO9 and SO7, so every level totals 100 and both B1 rows
        // disappear.
        m.setValue("shkd_contracts", new Long[]{id(d.c1)});
        assertEquals(Arrays.asList("T1 - - 100", "A1 - - 100", "A1 P1 C1 100"), lines(view.query(), fields));
    }

    // 项目F7按所选组织；合同F7再按所选项目
    @Test
    public void f7FilterByOrgsAndProjects() {
        FormView view = FormView.open("shkd_projectrpt");
        BasedataEdit projects = view.getControl("shkd_projects");
        // P3, the only org2 project, is not offered before an org is chosen.
        assertEquals(set("P1", "P2"), numbers(projects.showF7()));
        view.getModel().setValue("shkd_projects", new Long[]{id(d.p2)});
        // C2 is the only contract on P2.
        assertEquals(set("C2"), numbers(((BasedataEdit) view.getControl("shkd_contracts")).showF7()));
        view.getModel().setValue("shkd_orgs", new Long[]{id(d.org2)});
        assertEquals(set("P3"), numbers(projects.showF7()));
    }
}
