/*
 * Checks the contract ledger report against LedgerData fixtures. It covers default filters on
 * open, one summed row per contract, the contract F7 conditions, and hyperlinks that open a
 * contract card or a bill list depending on view permission. It also covers the sourceMenu entry,
 * which hides organisations and counts only the user's own bills. lines turns report rows into
 * strings of the AMOUNTS columns, and set builds the expected strings.
 */
package shkd.fi.em.plugin.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static shkd.fi.em.plugin.report.LedgerData.id;
import static shkd.fi.em.plugin.report.LedgerData.lines;
import static shkd.fi.em.plugin.report.LedgerData.listed;
import static shkd.fi.em.plugin.report.LedgerData.numbers;
import static shkd.fi.em.plugin.report.LedgerData.set;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ContractBillReportFormPluginTest {

    /**
     * Expected strings like "C1 100 30 50 55" follow this order: contract number, sale, received,
     * receivable amount, receivable total.
     */
    private static final String[] AMOUNTS = {"shkd_contractnum", "shkd_saleamount", "shkd_receivedamount", "shkd_recamount", "shkd_receivabletotal"};
    private LedgerData d;

    @Before
    public void setUp() {
        d = new LedgerData();
    }

    // 打开默认本人主组织、本月；每合同一行，各类单据金额汇总（未审核、他组织、期间外不计）；合同F7按组织、可用、已审核
    @Test
    public void openQuerySumsPerContract() throws Throwable {
        FormView view = FormView.open("shkd_contractbillrpt");
        // The default organisation filter holds only org1's id.
        assertArrayEquals(new Long[]{id(d.org1)}, (Object[]) view.getModel().getValue("shkd_orgs"));
        Calendar c = Calendar.getInstance();
        // The expected start is midnight on the 1st of this month. The stop date is the next
        // month's start minus 1 ms, the last millisecond of the month.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        assertEquals(c.getTime(), view.getModel().getValue("startdate"));
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);
        assertEquals(c.getTime(), view.getModel().getValue("stopdate"));
        // A HashSet makes row order irrelevant. C3 still has a report row although the F7 below
        // does not offer it.
        assertEquals(set("C1 100 30 50 55", "C3 9 0 0 0", "C2 7 0 0 0"), new HashSet<>(lines(view.query(), AMOUNTS)));
        assertEquals(set("C1", "C2"), numbers(((BasedataEdit) view.getControl("shkd_contracts")).showF7()));
    }

    // 合同编号打开合同卡片；金额列无查看权限时提示，有权限时打开按合同过滤的已审核单据列表
    @Test
    public void linksOpenCardOrListByRight() throws Throwable {
        FormView view = FormView.open("shkd_contractbillrpt");
        ReportList list = view.query();
        // The row is found by contract number because the report order is not asserted.
        int row = LedgerData.indexOf(list, "shkd_contractnum", "C1");
        list.clickHyperLink("shkd_contractnum", row);
        BillShowParameter card = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("shkd_contractinfo", card.getFormId());
        assertEquals(d.c1.getPkValue(), card.getPkId());
        // The card opens with isHasRight set to false.
        assertFalse(card.isHasRight());

        list.clickHyperLink("shkd_saleamount", row);
        // Without view permission, only a message appears and the shown-form count stays at 1.
        assertEquals(Collections.singletonList("暂无查看权限，请联系管理员！"), view.getMessages());
        assertEquals(1, view.getShownForms().size());

        // View permission on shkd_salorderrepbj is enough for the sale amount link to open that
        // list.
        PermissionServiceHelper.grantViewPermission(id(d.me), "sm", "shkd_salorderrepbj");
        list.clickHyperLink("shkd_saleamount", row);
        assertEquals("shkd_salorderrepbj", ((ListShowParameter) view.getShownForms().get(1)).getBillFormId());
        // 已审核、本合同的单据在列表中（列表不按组织、日期过滤）
        Set<String> listed = listed(view, "sm_salorder");
        assertTrue(listed.contains("SO100"));
        assertFalse(listed.contains("SO1000") || listed.contains("SO9") || listed.contains("SO7"));

        // 预收、预付列只列本合同中该业务类型的单据（REC30、PAY20 非预收预付）
        PermissionServiceHelper.grantSuperUser(id(d.me));
        list.clickHyperLink("shkd_advamount", row);
        assertTrue(listed(view, "cas_recbill").isEmpty());
        list.clickHyperLink("shkd_paidamount", row);
        assertEquals(set("PAY20"), listed(view, "cas_paybill"));
        list.clickHyperLink("shkd_advpayamount", row);
        assertTrue(listed(view, "cas_paybill").isEmpty());
    }

    // sourceMenu：组织隐藏，只计本人创建的单据；合同F7只列本人创建的
    @Test
    public void sourceMenuLimitsToOwnBills() throws Throwable {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("shkd_contractbillrpt");
        // The "rim" sourceMenu parameter switches the report to the user's own bills.
        p.setCustomParam("sourceMenu", "rim");
        FormView view = FormView.open(p);
        assertFalse(view.isVisible("shkd_orgs"));
        // With own bills only, C1's receivable columns drop to 0 and C2 disappears.
        assertEquals(set("C1 100 30 0 0", "C3 9 0 0 0"), new HashSet<>(lines(view.query(), AMOUNTS)));
        assertEquals(set("C1", "C3"), numbers(((BasedataEdit) view.getControl("shkd_contracts")).showF7()));
        // 联查单据列表：本人创建、已审核且属本合同（列表不按日期过滤）
        PermissionServiceHelper.grantSuperUser(id(d.me));
        ReportList list = view.query();
        list.clickHyperLink("shkd_saleamount", LedgerData.indexOf(list, "shkd_contractnum", "C1"));
        assertEquals(set("SO100", "SO4000"), listed(view, "sm_salorder"));
    }
}
