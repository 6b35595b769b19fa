/*
 * Fills a selection grid with bills tied to one project and returns the chosen row to the form
 * that opened it. afterCreateNewData reads the "no" custom parameter. It queries receipts, payment
 * bills and payment applications whose project number equals that value. Each match is appended to
 * shkd_entryentity, and the bill type decides which amount column is filled. On btnok, beforeClick
 * requires exactly one selected row, then click hands that row back and closes the form.
 */
package shkd.fi.ap.plugin.form;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class PaymentSituationFormPlugin extends AbstractFormPlugin implements Plugin {

    private static final String selectFields = "";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registering btnok sends its clicks first to beforeClick and then to click.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // FinApBillPlugin passes the project number under the key "no", and every query below
        // filters on this value.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object no = customParams.get("no");

        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity().getDynamicObjectCollection("shkd_entryentity");

        // A missing parameter leaves the grid empty and only shows a tip.
        if (no == null){
            this.getView().showTipNotification("传入参数为空");
        }else {
            // 收款单
            QFilter[] qFilter = new QFilter[]{
                    new QFilter("entry.project.number", QCP.equals,no),
                    new QFilter("billstatus", QCP.equals,"D")
            };
            // Only receipts with status "D" match. Each result row fills shkd_no and its amount
            // goes into shkd_e_actamt.
            DynamicObjectCollection recBills = QueryServiceHelper.query("cas_recbill", "billno,entry.e_actamt", qFilter);
            for (DynamicObject d :  recBills) {
                DynamicObject dynamicObject = dynamicObjectCollection.addNew();
                dynamicObject.set("shkd_no",d.getString("billno"));
                dynamicObject.set("shkd_e_actamt",d.getBigDecimal("entry.e_actamt"));
            }

            // 付款单
            DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "billno,billstatus,entry.e_actamt", new QFilter[]{
                    new QFilter("entry.project.number",QCP.equals,no)
            });
            // Payment bills are not filtered by status in the query; the status picks the column
            // instead. Status "D" puts the amount in shkd_amount2, and any other status puts it in
            // shkd_amount1. So a payment with status "B" shows under shkd_amount1.
            for (DynamicObject d : payBills) {
                DynamicObject dynamicObject = dynamicObjectCollection.addNew();
                dynamicObject.set("shkd_no", d.getString("billno"));
                String billStatus = d.getString("billstatus");
                if ("D".equals(billStatus)){
                    dynamicObject.set("shkd_amount2", d.getBigDecimal("entry.e_actamt"));
                }else {
                    dynamicObject.set("shkd_amount1", d.getBigDecimal("entry.e_actamt"));
                }
            }

            //付款申请
            DynamicObjectCollection payApplyBills = QueryServiceHelper.query("cas_payapplybill", "billno,billstatus,cas_payapplyentry.e_payeeamount", new QFilter[]{
                    new QFilter("cas_businessentry.e_project.number", QCP.equals, no)
            });
            // Payment applications are filtered in code rather than in the query: only status "C"
            // adds a row, and the rest are skipped. The project filter goes through
            // cas_businessentry, while the amount comes from cas_payapplyentry.
            for (DynamicObject d : payApplyBills) {
                String billStatus = d.getString("billstatus");
                if ("C".equals(billStatus)){
                    DynamicObject dynamicObject = dynamicObjectCollection.addNew();
                    dynamicObject.set("shkd_no",d.getString("billno"));
                    dynamicObject.set("shkd_e_buspayeeamount",d.getBigDecimal("cas_payapplyentry.e_payeeamount"));
                }
            }
        }
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control)evt.getSource();
        if ("btnok".equals(source.getKey())){
            EntryGrid entryGrid = this.getView().getControl("shkd_entryentity");
            int[] entry = entryGrid.getSelectRows();//所选择的行下标组合，从 0 开始
            // Both checks cancel the click, so click only runs when exactly one row is selected.
            if (entry.length == 0){
                this.getView().showTipNotification("请选择一行数据");
                evt.setCancel(true);
            }
            if (entry.length > 1){
                this.getView().showTipNotification("请选择一行数据");
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        if ("btnok".equals(source.getKey())){
            EntryGrid entryGrid = this.getView().getControl("shkd_entryentity");
            int[] entry = entryGrid.getSelectRows();

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("shkd_entryentity");
            // entry[0] depends on beforeClick's check. The selected row object itself is returned
            // to the opener, whose closed callback can read it through getReturnData.
            this.getView().returnDataToParent(entryEntity.get(entry[0]));
            this.getView().close();
        }
    }
}
