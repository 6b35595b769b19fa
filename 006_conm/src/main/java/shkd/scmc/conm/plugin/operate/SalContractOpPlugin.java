/*
 * Makes a contract ledger record follow sales contracts through audit, unaudit and delete.
 * onPreparePropertys ensures the bill fields read later are loaded, and
 * afterExecuteOperationTransaction routes the finished operation's bills by key to one of three
 * private methods. On audit each bill's ledger is created or reloaded, filled from the bill with
 * the customer as party, saved in one batch and linked back to newly ledgered bills by bill
 * number. Unaudit sets linked ledgers' status to unaudit; delete unaudits and then deletes them.
 */
package shkd.scmc.conm.plugin.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * conm_salcontract:销售合同 操作插件
 */
public class SalContractOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Fields not registered here may be absent from the data entities, and saveContractInfo reads
     * all of them, including the customer and billentry.project.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 合同编码
        e.getFieldKeys().add("billno");
        // 合同名称
        e.getFieldKeys().add("billname");
        // 业务归属公司
        e.getFieldKeys().add("org");
        // 合同类型
        e.getFieldKeys().add("type");
        // 开始日期
        e.getFieldKeys().add("biztimebegin");
        // 结束日期
        e.getFieldKeys().add("biztimeend");
        // 合同原币总金额
        e.getFieldKeys().add("totalamount");
        // 合同台账
        e.getFieldKeys().add("shkd_contractinfo");
        // 合同类型
        e.getFieldKeys().add("type");
        // 我方/客户
        e.getFieldKeys().add("customer");
        // 业务员
        e.getFieldKeys().add("creator");
        // 审核人
        e.getFieldKeys().add("auditor");
        //销售合同-项目
        e.getFieldKeys().add("billentry.project");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if("audit".equals(e.getOperationKey())){
            saveContractInfo(e.getDataEntities());
        }else if("unaudit".equals(e.getOperationKey())){
            changeContractInfo(e.getDataEntities());
        }else if("delete".equals(e.getOperationKey())){
            deleteContractInfo(e.getDataEntities());
        }
    }



    /**
     * 审核 保存合同台账
     * @param dataEntities
     */
    private void saveContractInfo(DynamicObject[] dataEntities) {

        // ids collects primary keys of bills whose ledger is new, and contractInfoMap indexes
        // ledgers by bill number, so two bills sharing a number leave only the last.
        List<DynamicObject> contractInfoList = new ArrayList<>();
        Set<Object> ids = new HashSet<>();
        Map<String, DynamicObject> contractInfoMap = new HashMap<>();

        for(DynamicObject contractBill : dataEntities){

            DynamicObject contractInfo;

            // A new ledger gets its source bill id, number, name, entity key and the auditor as
            // creator once; these are not refreshed for an existing ledger.
            if(contractBill.getDynamicObject("shkd_contractinfo") == null){
                //新增
                contractInfo = BusinessDataServiceHelper.newDynamicObject("shkd_contractinfo");
                contractInfo.set("shkd_contractid",contractBill.getPkValue());
                contractInfo.set("number",contractBill.getString("billno"));
                contractInfo.set("name",contractBill.getString("billname"));
                contractInfo.set("enable","1");
                contractInfo.set("shkd_contracttype","conm_salcontract");
                contractInfo.set("shkd_autgeneration","1");
                contractInfo.set("status","C");
                contractInfo.set("creator",contractBill.getDynamicObject("auditor"));
                // Only bills given a new ledger are reloaded below to store the link; the rest
                // already reference theirs.
                ids.add(contractBill.getPkValue());
            }else {
                //已有合同台账，更新
                DynamicObject conInfo = contractBill.getDynamicObject("shkd_contractinfo");
                // The linked ledger is loaded in full by primary key, so the later save writes
                // back a complete record.
                contractInfo = BusinessDataServiceHelper.loadSingle(conInfo.getPkValue(), "shkd_contractinfo");
            }
            //更新字段
            contractInfo.set("shkd_contractamount",contractBill.getBigDecimal("totalamount"));
            contractInfo.set("shkd_begindate",contractBill.getDate("biztimebegin"));
            contractInfo.set("shkd_enddate",contractBill.getDate("biztimeend"));
            contractInfo.set("createorg",contractBill.getDynamicObject("org"));
            contractInfo.set("shkd_contractstatus","audit");
            contractInfo.set("shkd_partytype","bd_customer");
            DynamicObject dynamicObject = contractBill.getDynamicObject("customer");
            contractInfo.set("shkd_contractparty",dynamicObject);
            // A missing customer sets both party and party name to null rather than failing on the
            // name read.
            contractInfo.set("shkd_contparname",dynamicObject == null ? null : dynamicObject.getString("name"));
            DynamicObject conType = contractBill.getDynamicObject("type");
            // With no type, shkd_contype and shkd_frameworkcontract keep prior values; e.g.
            // conmprop "A" sets "1", while "B" or null sets "0".
            if(conType != null){
                contractInfo.set("shkd_contype",conType.getString("name"));
                String conmprop = conType.getString("conmprop");
                contractInfo.set("shkd_frameworkcontract","A".equals(conmprop) ? "1" : "0");
            }
            contractInfo.set("shkd_businessuser",contractBill.getDynamicObject("creator"));
            contractInfo.set("shkd_operator",contractBill.getDynamicObject("creator"));
            contractInfo.set("shkd_auditor",contractBill.getDynamicObject("auditor"));
            DynamicObjectCollection billEntries = contractBill.getDynamicObjectCollection("billentry");
            // Just the first entry row supplies the project; with zero rows the ledger's project
            // is left unchanged.
            if(billEntries.size()>0){
                DynamicObject object = billEntries.get(0);
                contractInfo.set("shkd_project",object.getDynamicObject("project"));
            }
            contractInfoList.add(contractInfo);
            contractInfoMap.put(contractBill.getString("billno"),contractInfo);
        }
        //保存合同台账
        OperationResult saveResult = OperationServiceHelper.executeOperate("save","shkd_contractinfo",contractInfoList.toArray(new
                DynamicObject[contractInfoList.size()]), OperateOption.create());

        //重新查找一下要操作的数据,把合同台账赋值给合同
        DynamicObject[] contractBills = BusinessDataServiceHelper.load("conm_salcontract", "id,billno,shkd_contractinfo",
                new QFilter[]{new QFilter("id", "in",ids)});

        // The reload fetches only id, number and ledger reference, and a bill is matched to its
        // ledger by number.
        for(DynamicObject contractBill :contractBills){
            String contractCode = contractBill.getString("billno");
            // Only a ledger that the save stored is linked.
            if(contractInfoMap.containsKey(contractCode) && saveResult.getSuccessPkIds().contains(contractInfoMap.get(contractCode).getPkValue())){
                contractBill.set("shkd_contractinfo",contractInfoMap.get(contractCode));
            }
        }

        // Saving the bills comes before the failure check, so ledgers that saved stay linked even
        // when the exception below is raised for others in the batch.
        SaveServiceHelper.save(contractBills);
        // On any failed ledger the method ends with a business exception carrying all error and
        // validation messages.
        if(!saveResult.isSuccess()){
            throw new KDBizException("合同台账保存失败："+saveResult.getAllErrorOrValidateInfo());
        }

    }

    /**
     * 变更合同台账
     * @param dataEntities
     */
    private void changeContractInfo(DynamicObject[] dataEntities) {

        Set<Object> ids = new HashSet<>();
        for(DynamicObject contractBill : dataEntities){
            DynamicObject contractinfo = contractBill.getDynamicObject("shkd_contractinfo");
            if(contractinfo != null){
                ids.add(contractinfo.getPkValue());
            }
        }
        // Just id and status are loaded because only the status changes, and the direct
        // SaveServiceHelper save leaves other ledger fields as the last audit set them.
        DynamicObject[] contractInfos = BusinessDataServiceHelper.load("shkd_contractinfo", "id,shkd_contractstatus",
                new QFilter[]{new QFilter("id","in",ids)});

        for(DynamicObject contractInfo : contractInfos){
            contractInfo.set("shkd_contractstatus","unaudit");
        }
        SaveServiceHelper.save(contractInfos);
    }

    /**
     * 删除数据时，删除合同台账
     * @param dataEntities
     */
    private void deleteContractInfo(DynamicObject[] dataEntities) {
        // Keys go into a set, so a ledger referenced by several deleted bills is unaudited and
        // deleted once.
        Set<Object> ids = new HashSet<>();
        for(DynamicObject contractBill : dataEntities){
            DynamicObject contractinfo = contractBill.getDynamicObject("shkd_contractinfo");
            if(contractinfo != null){
                ids.add(contractinfo.getPkValue());
            }
        }
        //先反审核
        OperationServiceHelper.executeOperate("unaudit","shkd_contractinfo",
                ids.toArray(new Object[ids.size()]),OperateOption.create());
        //再删除关联合同台账
        OperationResult deleteResult = OperationServiceHelper.executeOperate("delete","shkd_contractinfo",
                ids.toArray(new Object[ids.size()]),OperateOption.create());
        // The unaudit result is ignored; only a failed delete raises a business exception listing
        // every error and validation message.
        if(!deleteResult.isSuccess()){
            throw new KDBizException("合同台账删除失败："+deleteResult.getAllErrorOrValidateInfo());
        }
    }


}
