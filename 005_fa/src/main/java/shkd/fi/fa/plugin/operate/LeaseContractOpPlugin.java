/*
 * Keeps a shkd_contractinfo ledger record in step with each lease contract bill when the bill is
 * audited, unaudited or deleted. afterExecuteOperationTransaction sends the bills to a handler
 * chosen by operation key, and these handlers read the bill fields that onPreparePropertys loads.
 * Audit builds a new record or reloads the linked one, fills it from the bill, saves the batch and
 * links new records back to their bills. Unaudit marks linked records unaudit, and delete unaudits
 * and then deletes them; a failed save or delete raises KDBizException.
 */
package shkd.fi.fa.plugin.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 租赁合同操作
 *
 */
public class LeaseContractOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("leasestartdate");
        e.getFieldKeys().add("leaseenddate");
        e.getFieldKeys().add("accumrent");//总租金
        e.getFieldKeys().add("shkd_contractinfo");
        e.getFieldKeys().add("leaser");//出租方
        e.getFieldKeys().add("shkd_project");//项目
        e.getFieldKeys().add("org");//组织
        e.getFieldKeys().add("creator");//创建人，业务人员/经办人
        e.getFieldKeys().add("auditor");//审核人
        e.getFieldKeys().add("shkd_project");//项目
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // Operation keys other than audit, unaudit and delete leave the ledger untouched.
        if("audit".equals(e.getOperationKey())){
            saveContractInfo(e.getDataEntities());
        }else if("unaudit".equals(e.getOperationKey())){
            changeContractInfo(e.getDataEntities());
        } else if("delete".equals(e.getOperationKey())){
            deleteContractInfo(e.getDataEntities());
        }
    }

    /**
     * Reloads or builds one ledger record per bill, copies the bill's values onto it and saves
     * them all in one save operation, then links only new records back to their bills. For
     * example, bill A with no link and bill B linked to record X give a new record for A and a
     * reload of X; both are saved, but only A is reloaded and linked.
     */
    private void saveContractInfo(DynamicObject[] dataEntities) {
        List<DynamicObject> contractInfoList = new ArrayList<>();
        Set<Object> ids = new HashSet<>();
        Map<String, DynamicObject> contractInfoMap = new HashMap<>();
        for(DynamicObject contractBill : dataEntities){
            DynamicObject contractInfo;
            // A bill without a link gets a new record, and its id goes into ids, so only such
            // bills are reloaded and linked afterwards.
            if(contractBill.getDynamicObject("shkd_contractinfo") == null){
                contractInfo = BusinessDataServiceHelper.newDynamicObject("shkd_contractinfo");
                contractInfo.set("shkd_contractid", contractBill.getPkValue());
                contractInfo.set("enable", "1");
                contractInfo.set("shkd_contracttype", "fa_lease_contract");
                contractInfo.set("shkd_autgeneration", "1");
                // Uses the bill's auditor as creator.
                contractInfo.set("creator", contractBill.getDynamicObject("auditor"));
                ids.add(contractBill.getPkValue());
            }else{
                DynamicObject conInfo = contractBill.getDynamicObject("shkd_contractinfo");
                // An existing link is reloaded by its key, so the save below writes the stored
                // record with the fields set here.
                contractInfo = BusinessDataServiceHelper.loadSingle(conInfo.getPkValue(), "shkd_contractinfo");
            }

            // These fields are set on new and existing records alike, so each audit overwrites
            // them from the current bill.
            contractInfo.set("status", "C");
            contractInfo.set("number", contractBill.getString("number"));
            contractInfo.set("name", contractBill.getString("name"));
            contractInfo.set("shkd_frameworkcontract", "0");
            contractInfo.set("shkd_contractamount", contractBill.getBigDecimal("accumrent"));
            contractInfo.set("shkd_begindate", contractBill.getDate("leasestartdate"));
            contractInfo.set("shkd_enddate", contractBill.getDate("leaseenddate"));
            contractInfo.set("createorg", contractBill.getDynamicObject("org"));
            contractInfo.set("shkd_contractstatus", "audit");//审批状态
            contractInfo.set("shkd_contype", "租赁合同");
            contractInfo.set("shkd_partytype", "bd_supplier");
            DynamicObject dynamicObject = contractBill.getDynamicObject("leaser");
            contractInfo.set("shkd_contractparty", dynamicObject);
            // A bill with no leaser gets a null party and a null party name.
            contractInfo.set("shkd_contparname", dynamicObject == null ? null : dynamicObject.getString("name"));
            contractInfo.set("shkd_businessuser", contractBill.getDynamicObject("creator"));
            contractInfo.set("shkd_operator", contractBill.getDynamicObject("creator"));
            contractInfo.set("shkd_auditor", contractBill.getDynamicObject("auditor"));
            contractInfo.set("shkd_project", contractBill.getDynamicObject("shkd_project"));
            contractInfoList.add(contractInfo);
            // The map is keyed by bill number; if two bills in the batch share a number, the later
            // bill's record replaces the earlier one.
            contractInfoMap.put(contractBill.getString("number"), contractInfo);
        }
        //合同信息保存
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "shkd_contractinfo", contractInfoList.toArray(new DynamicObject[contractInfoList.size()]), OperateOption.create());

        // Bills are reloaded with only the fields needed to set and save the link.
        DynamicObject[] contractBills = BusinessDataServiceHelper.load("fa_lease_contract", "id,number,shkd_contractinfo",
                new QFilter[]{new QFilter("id", "in", ids)});

        for(DynamicObject contractBill : contractBills){
            String number = contractBill.getString("number");
            // Only a record that the save stored is linked.
            if(contractInfoMap.containsKey(number) && saveResult.getSuccessPkIds().contains(contractInfoMap.get(number).getPkValue())){
                contractBill.set("shkd_contractinfo", contractInfoMap.get(number));
            }
        }
        // The links are saved before the success check, so records that did save keep their link
        // even when the batch reports errors and the method then throws.
        SaveServiceHelper.save(contractBills);
        if(!saveResult.isSuccess()){
            throw new KDBizException("合同台账保存失败：" + saveResult.getAllErrorOrValidateInfo());
        }
    }

    private void changeContractInfo(DynamicObject[] dataEntities) {
        // Collects the ids of linked ledger records; bills with no link are skipped.
        Set<Object> ids = new HashSet<>();
        for(DynamicObject contractBill : dataEntities){
            DynamicObject contractinfo = contractBill.getDynamicObject("shkd_contractinfo");
            if(contractinfo != null){
                ids.add(contractinfo.getPkValue());
            }
        }
        // Only the status field is loaded, and it is changed and saved directly through
        // SaveServiceHelper rather than through an operation.
        DynamicObject[] contractInfos = BusinessDataServiceHelper.load("shkd_contractinfo", "id,shkd_contractstatus",
                new QFilter[]{new QFilter("id", "in", ids)});

        for(DynamicObject contractInfo : contractInfos){
            contractInfo.set("shkd_contractstatus", "unaudit");
        }
        SaveServiceHelper.save(contractInfos);
    }

    private void deleteContractInfo(DynamicObject[] dataEntities) {
        Set<Object> ids = new HashSet<>();
        for(DynamicObject contractBill : dataEntities){
            DynamicObject contractinfo = contractBill.getDynamicObject("shkd_contractinfo");
            if(contractinfo != null){
                ids.add(contractinfo.getPkValue());
            }
        }
        // Unaudit runs first on the same ids and its result is not checked; only a failed delete
        // raises KDBizException with the collected error text.
        OperationServiceHelper.executeOperate("unaudit", "shkd_contractinfo", ids.toArray(new Object[ids.size()]), OperateOption.create());
        OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "shkd_contractinfo", ids.toArray(new Object[ids.size()]), OperateOption.create());
        if(!deleteResult.isSuccess()){
            throw new KDBizException("合同台账删除失败：" + deleteResult.getAllErrorOrValidateInfo());
        }
    }
}
