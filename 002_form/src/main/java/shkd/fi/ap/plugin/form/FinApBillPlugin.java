/*
 * Adds a payment action to the bill's entry grid. When a user clicks the shkd_payment toolbar
 * item, beforeItemClick first checks that exactly one row of the "entry" grid is selected.
 * itemClick then reads that row's project and opens the shkd_apply_pay form as a modal. It passes
 * the row index and the project number as custom parameters. The close callback is tagged with the
 * same shkd_payment id, so closedCallBack can tell it apart from other forms.
 */
package shkd.fi.ap.plugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.sdk.plugin.Plugin;

public class FinApBillPlugin extends AbstractBillPlugIn implements Plugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The toolbar has to be registered here, otherwise neither beforeItemClick nor itemClick
        // fires for its items.
        Toolbar toolbar = this.getView().getControl("advcontoolbarap2");
        toolbar.addItemClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("shkd_payment".equals(itemKey)){
            EntryGrid entryGrid = this.getView().getControl("entry");
            // 获取选中行号
            int[] entries = entryGrid.getSelectRows();
            // An empty selection and a multi-row selection both cancel the click, so itemClick
            // only runs when exactly one row is selected.
            if (entries.length == 0){
                evt.setCancel(true);
                this.getView().showTipNotification("未选中分录");
            }
            if(entries.length > 1){
                evt.setCancel(true);
                this.getView().showTipNotification("请选择一行分录");
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.click(evt);
        // 获取当前工具栏标识
        String itemKey = evt.getItemKey();
        if ("shkd_payment".equals(itemKey)){
            EntryGrid entryGrid = this.getView().getControl("entry");
            // 获取选中行号
            int[] entry = entryGrid.getSelectRows();

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry");
            // Indexing entry[0] relies on beforeItemClick having cancelled any other selection.
            // The grid's selected index is used directly as the index into the entry collection.
            DynamicObject dynamicObject = entryEntity.get(entry[0]);
            DynamicObject project = dynamicObject.getDynamicObject("project");

            // Without a project there is no number to filter the popup's queries by, so the form
            // is not opened.
            if (project == null){
                this.getView().showTipNotification("分录行项目为空");
                return;
            }
            String projectNumber = project.getString("number");
            FormShowParameter formShowParameter = new FormShowParameter();

            //设置打开方式。
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // "row" is the zero-based grid index, for example 2 for the third row, and "no"
            // carries the project's number.
            formShowParameter.setCustomParam("row", entry[0]);
            formShowParameter.setCustomParam("no", projectNumber);
            //设置弹出页面标识。
            formShowParameter.setFormId("shkd_apply_pay");

            // This action id must match the string checked in closedCallBack so the returned data
            // is routed to this action.
            CloseCallBack closeCallBack = new CloseCallBack(this, "shkd_payment");
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("shkd_payment".equals(actionId)){
            closedCallBackEvent.getReturnData();
        }
    }
}
