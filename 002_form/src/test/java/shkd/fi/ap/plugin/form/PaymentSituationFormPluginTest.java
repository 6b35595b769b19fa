/*
 * Checks the payment situation popup. It must list the selected payable row's receipts, payments
 * and payment applications. Its OK button must pass exactly one chosen row back and close. setUp
 * stores seven bills across two projects and several statuses. It then opens the popup through a
 * real button click on ap_finapbill, so the parent sets the close callback.
 */
package shkd.fi.ap.plugin.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

public class PaymentSituationFormPluginTest {

    private FormView child;
    private DynamicObjectCollection rows;

    @Before
    public void setUp() {
        DataStore.clear();
        DynamicObject p1 = DataStore.put("bd_project", "number", "P1");
        DynamicObject p2 = DataStore.put("bd_project", "number", "P2");
        // Excluded cases: R2 has status C, R3 belongs to P2, and A2 has status B. F2 with status B
        // is kept, so the expected four rows are R1, F1, F2 and A1.
        bill("cas_recbill", "R1", "D", "entry", "project", p1, "entry", "e_actamt", 100);
        bill("cas_recbill", "R2", "C", "entry", "project", p1, "entry", "e_actamt", 1);
        bill("cas_recbill", "R3", "D", "entry", "project", p2, "entry", "e_actamt", 1);
        bill("cas_paybill", "F1", "D", "entry", "project", p1, "entry", "e_actamt", 30);
        bill("cas_paybill", "F2", "B", "entry", "project", p1, "entry", "e_actamt", 20);
        // Payment applications keep the project and the amount on different entries
        // (cas_businessentry.e_project, cas_payapplyentry.e_payeeamount). The other bills use
        // "entry" for both.
        bill("cas_payapplybill", "A1", "C", "cas_businessentry", "e_project", p1, "cas_payapplyentry", "e_payeeamount", 50);
        bill("cas_payapplybill", "A2", "B", "cas_businessentry", "e_project", p1, "cas_payapplyentry", "e_payeeamount", 1);
        // 经应付单按钮打开弹窗
        FormView parent = FormView.open("ap_finapbill");
        parent.getModel().createNewEntryRow("entry");
        parent.getModel().getEntryEntity("entry").get(0).set("project", p1);
        parent.<EntryGrid>getControl("entry").selectRows(0);
        parent.<Toolbar>getControl("advcontoolbarap2").clickItem("shkd_payment");
        child = parent.getChild();
        rows = child.getModel().getEntryEntity("shkd_entryentity");
    }

    // 收款单只取 D，付款单按 D 分列已付/未付，付款申请只取 C
    @Test
    public void listsReceiptsPaymentsApplicationsOfProject() {
        // Row order is asserted too: receipts, then payments, then applications.
        assertEquals(4, rows.size());
        check(0, "R1", "shkd_e_actamt", 100);
        // F1 (status D) fills shkd_amount2 and F2 (status B) fills shkd_amount1. Each leaves the
        // other column null.
        check(1, "F1", "shkd_amount2", 30);
        assertNull(rows.get(1).get("shkd_amount1"));
        check(2, "F2", "shkd_amount1", 20);
        assertNull(rows.get(2).get("shkd_amount2"));
        check(3, "A1", "shkd_e_buspayeeamount", 50);
    }

    // 确定：未选或选两行提示不关闭；选一行回传父页面并关闭
    @Test
    public void okReturnsOneSelectedRow() {
        ok();
        ok(0, 1);
        // Each refused OK adds its own tip, and the popup stays open.
        assertEquals(Arrays.asList("请选择一行数据", "请选择一行数据"), child.getTips());
        assertFalse(child.isClosed());

        final Object[] got = new Object[2];
        // The original callback is captured and checked to belong to FinApBillPlugin. It is then
        // wrapped, so the action id and return data are recorded while the parent plugin still
        // receives the event.
        final CloseCallBack cb = child.getFormShowParameter().getCloseCallBack();
        assertTrue(cb.getPlugin() instanceof FinApBillPlugin);
        // 记录回调内容后交回父插件
        child.getFormShowParameter().setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                got[0] = e.getActionId();
                got[1] = e.getReturnData();
                cb.getPlugin().closedCallBack(e);
            }
        }, cb.getActionId()));
        ok(2);
        assertTrue(child.isClosed());
        assertEquals("shkd_payment", got[0]);
        // assertSame requires the returned data to be the listed row object itself.
        assertSame(rows.get(2), got[1]);
    }

    private void ok(int... selected) {
        child.<EntryGrid>getControl("shkd_entryentity").selectRows(selected);
        child.getControl("btnok").click();
    }

    /**
     * compareTo ignores scale, so an expected 100 matches a stored 100.00, which equals() would
     * reject.
     */
    private void check(int i, String no, String field, int amount) {
        assertEquals(no, rows.get(i).get("shkd_no"));
        assertEquals(0, BigDecimal.valueOf(amount).compareTo(rows.get(i).getBigDecimal(field)));
    }

    // 单据一行项目分录、一行金额分录（可为同一分录）
    private static void bill(String entity, String no, String status, String pEntry, String pField, DynamicObject project,
                             String aEntry, String aField, int amount) {
        DynamicObject bill = new DynamicObject(entity);
        bill.set("billno", no);
        bill.set("billstatus", status);
        bill.getDynamicObjectCollection(pEntry).addNew().set(pField, project);
        DynamicObjectCollection amounts = bill.getDynamicObjectCollection(aEntry);
        (amounts.isEmpty() ? amounts.addNew() : amounts.get(0)).set(aField, BigDecimal.valueOf(amount));
        DataStore.save(bill);
    }
}
