package shkd.fi.em.plugin.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static shkd.fi.em.plugin.report.LedgerData.id;
import static shkd.fi.em.plugin.report.LedgerData.lines;
import static shkd.fi.em.plugin.report.LedgerData.numbers;
import static shkd.fi.em.plugin.report.LedgerData.set;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ContractBillReportFormPluginTest {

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
        assertArrayEquals(new Long[]{id(d.org1)}, (Object[]) view.getModel().getValue("shkd_orgs"));
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        assertEquals(c.getTime(), view.getModel().getValue("startdate"));
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);
        assertEquals(c.getTime(), view.getModel().getValue("stopdate"));
        assertEquals(set("C1 100 30 50 55", "C3 9 0 0 0", "C2 7 0 0 0"), new HashSet<>(lines(view.query(), AMOUNTS)));
        assertEquals(set("C1", "C2"), numbers(((BasedataEdit) view.getControl("shkd_contracts")).showF7()));
    }

    // 合同编号打开合同卡片；金额列无查看权限时提示，有权限时打开按合同过滤的已审核单据列表
    @Test
    public void linksOpenCardOrListByRight() throws Throwable {
        FormView view = FormView.open("shkd_contractbillrpt");
        ReportList list = view.query();
        int row = LedgerData.indexOf(list, "shkd_contractnum", "C1");
        list.clickHyperLink("shkd_contractnum", row);
        BillShowParameter card = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("shkd_contractinfo", card.getFormId());
        assertEquals(d.c1.getPkValue(), card.getPkId());

        list.clickHyperLink("shkd_saleamount", row);
        assertEquals(Collections.singletonList("暂无查看权限，请联系管理员！"), view.getMessages());
        assertEquals(1, view.getShownForms().size());

        PermissionServiceHelper.grantViewPermission(id(d.me), "sm", "shkd_salorderrepbj");
        list.clickHyperLink("shkd_saleamount", row);
        ListShowParameter bills = (ListShowParameter) view.getShownForms().get(1);
        assertEquals("shkd_salorderrepbj", bills.getBillFormId());
        QFilter[] filters = bills.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        Set<String> listed = new HashSet<>();
        for (DynamicObject bill : DataStore.all("sm_salorder")) {
            if (QFilter.testAll(filters, bill)) {
                listed.add(bill.getString("billno"));
            }
        }
        // 已审核、本合同的单据在列表中（列表不按组织、日期过滤）
        assertTrue(listed.contains("SO100"));
        assertFalse(listed.contains("SO1000") || listed.contains("SO9") || listed.contains("SO7"));
    }

    // sourceMenu：组织隐藏，只计本人创建的单据；合同F7只列本人创建的
    @Test
    public void sourceMenuLimitsToOwnBills() throws Throwable {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("shkd_contractbillrpt");
        p.setCustomParam("sourceMenu", "rim");
        FormView view = FormView.open(p);
        assertFalse(view.isVisible("shkd_orgs"));
        assertEquals(set("C1 100 30 0 0", "C3 9 0 0 0"), new HashSet<>(lines(view.query(), AMOUNTS)));
        assertEquals(set("C1", "C3"), numbers(((BasedataEdit) view.getControl("shkd_contracts")).showF7()));
    }
}
