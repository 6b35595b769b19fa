/*
 * Fills in a claim-bill entry row from a receivable bill. When the core-bill row number on an
 * entry row changes and the row's core bill type is "ar_finarbill", it looks up that bill by
 * number and entry sequence. It then copies the material, project and contract references found
 * there onto the same row and refreshes the entry grid.
 */
package shkd.fi.cas.plugin.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 认领单
 */
public class CasClaimBillPlugin extends AbstractBillPlugIn implements Plugin {

    /**
     * 核心单据分录行号变更时，从财务应收单对应分录带出物料、项目和合同信息
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is used, so its row index picks the row that is filled
        // in.
        ChangeData changeData = e.getChangeSet()[0];
        if("e_corebillentryseq".equals(name)){
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            DynamicObject dynamicObject = entryEntity.get(changeData.getRowIndex());
            String billType = dynamicObject.getString("e_corebilltype");
            if(billType != null){
                if("ar_finarbill".equals(billType)){
                    Object eCorebillno = dynamicObject.get("e_corebillno");
                    // Filtering on both bill number and "entry.seq" equal to the new row number
                    // narrows the result to one entry line, e.g. bill X row 3.
                    DynamicObject queryOne = QueryServiceHelper.queryOne("ar_finarbill", "entry.e_material,entry.project,entry.shkd_contractinfo",
                            new QFilter[]{new QFilter("billno", "=", eCorebillno),new QFilter("entry.seq","=",changeData.getNewValue())});
                    if(queryOne != null){
                        // An id of zero means the source line has no material, so the row keeps
                        // its current value rather than being cleared.
                        if(queryOne.getLong("entry.e_material") != 0L){
                            DynamicObject material = BusinessDataServiceHelper.loadSingle(queryOne.get("entry.e_material"),"bd_material");
                            dynamicObject.set("e_material",material);
                        }
                        if(queryOne.getLong("entry.project") != 0L){
                            DynamicObject project = BusinessDataServiceHelper.loadSingle(queryOne.get("entry.project"),"bd_project");
                            dynamicObject.set("e_project",project);
                        }
                        if(queryOne.getLong("entry.shkd_contractinfo") != 0L){
                            DynamicObject contractinfo = BusinessDataServiceHelper.loadSingle(queryOne.get("entry.shkd_contractinfo"),"shkd_contractinfo");
                            dynamicObject.set("shkd_contractinfo",contractinfo);
                        }
                    }
                }
            }
            // The grid is refreshed whenever the row number changes, even if no field was set.
            this.getView().updateView("entryentity");

        }
    }
}
