/*
 * Keeps a companion contract item record in step with each loan contract bill as the bill is
 * audited, unaudited or deleted. After the bill's own operation transaction, the plugin picks a
 * handler by operation key. On audit it creates or reloads an item for each bill, copies the
 * bill's fields onto it, and saves all items in one save operation. It then links newly created
 * items back to their bills by contract number. On unaudit it only marks linked items as
 * unaudited, and on delete it unaudits and then deletes them. Fields the handlers read are
 * declared in onPreparePropertys, and failed item saves or deletes end in a business exception.
 */
package shkd.tmc.cfm.plugin.operate;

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
import shkd.tmc.cfm.common.AppflgConstant;

/**
 * 贷款合同操作插件.
 */
public class LoanContractOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Lists the bill fields the handlers below read, such as contract number, amount,
     * counterparty, creator and auditor, so the entities passed to
     * afterExecuteOperationTransaction carry them. A field read later but not listed here may not
     * be loaded.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 指定操作用到的字段
        e.getFieldKeys().add("contractno"); // 合同编号
        e.getFieldKeys().add("contractname"); // 合同名称
        e.getFieldKeys().add("startdate"); // 开始日期
        e.getFieldKeys().add("enddate"); // 结束日期
        e.getFieldKeys().add("amount"); // 合同金额
        e.getFieldKeys().add("shkd_projectloan"); // 项目
        e.getFieldKeys().add("shkd_contractinfo"); // 合同事项单
        e.getFieldKeys().add("org"); // 组织
        e.getFieldKeys().add("loantype"); // 贷款类型
        e.getFieldKeys().add("shkd_projectloan"); // 业务项目
        e.getFieldKeys().add("creator"); // 创建人
        e.getFieldKeys().add("auditor"); // 审核人
        e.getFieldKeys().add("shkd_oppositeunit"); // 交易对手
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Only audit, unaudit and delete are handled; any other operation key leaves the contract
        // items untouched.
        if ("audit".equals(e.getOperationKey())) {
            saveContractInfo(e.getDataEntities());
        } else if ("unaudit".equals(e.getOperationKey())) {
            changeContractInfo(e.getDataEntities());
        } else if ("delete".equals(e.getOperationKey())) {
            deleteContractInfo(e.getDataEntities());
        }
    }

    /**
     * 合同审核时，同时保存合同事项单
     * @param dataEntities
     */
    private void saveContractInfo(DynamicObject[] dataEntities) {
        // contractInfoList feeds one batch save. ids collects only bills that had no item yet, so
        // the back-write reloads just those. contractInfoMap keys each item by contract number for
        // that back-write.
        List<DynamicObject> contractInfoList = new ArrayList<>();
        Set<Object> ids = new HashSet<>();
        Map<String, DynamicObject> contractInfoMap = new HashMap<>();
        for (DynamicObject contractBill : dataEntities) {
            DynamicObject contractInfo;
            //新增合同事项单
            if (contractBill.getDynamicObject("shkd_contractinfo") == null) {
                contractInfo = BusinessDataServiceHelper.newDynamicObject(AppflgConstant.ENTRY_SHKD_CONTRACTINFO);
                contractInfo.set("shkd_contractid", contractBill.getPkValue());
                contractInfo.set("enable", "1");
                contractInfo.set("shkd_contracttype", AppflgConstant.ENTRY_CFM_LOANCONTRACT);
                contractInfo.set("shkd_autgeneration", "1");
                contractInfo.set("creator", contractBill.getDynamicObject("auditor"));
                ids.add(contractBill.getPkValue());
            } else {
                DynamicObject conInfo = contractBill.getDynamicObject("shkd_contractinfo");
                contractInfo = BusinessDataServiceHelper.loadSingle(conInfo.getPkValue(), AppflgConstant.ENTRY_SHKD_CONTRACTINFO);
            }
            //合同状态-已审核
            contractInfo.set("status", "C");
            contractInfo.set("number", contractBill.getString("contractno"));
            contractInfo.set("name", contractBill.getString("contractname"));
            contractInfo.set("shkd_frameworkcontract", "0");
            contractInfo.set("shkd_contractamount", contractBill.getBigDecimal("amount"));
            contractInfo.set("shkd_begindate", contractBill.getDate("startdate"));
            contractInfo.set("shkd_enddate", contractBill.getDate("enddate"));
            contractInfo.set("createorg", contractBill.getDynamicObject("org"));
            contractInfo.set("shkd_contractstatus", "audit");   //审批流状态-审核状态
            contractInfo.set("shkd_contype", "借款合同");
            contractInfo.set("shkd_partytype", "bd_customer");  //交易对手类型
            DynamicObject dynamicObject = contractBill.getDynamicObject("shkd_oppositeunit");
            contractInfo.set("shkd_contractparty", dynamicObject); //合同乙方
            // The counterparty may be empty; its name is then stored as null instead of calling
            // getString on null.
            contractInfo.set("shkd_contparname", dynamicObject == null ? null : dynamicObject.getString("name"));
            contractInfo.set("shkd_businessuser", contractBill.getDynamicObject("creator"));//业务员
            contractInfo.set("shkd_operator", contractBill.getDynamicObject("creator"));
            contractInfo.set("shkd_auditor", contractBill.getDynamicObject("auditor"));
            contractInfo.set("shkd_project", contractBill.getDynamicObject("shkd_projectloan"));
            contractInfoList.add(contractInfo);
            contractInfoMap.put(contractBill.getString("contractno"), contractInfo);
        }
        // All items go through one save operation, so the item form's own validations apply, and
        // the result reports which primary keys were stored.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", AppflgConstant.ENTRY_SHKD_CONTRACTINFO, contractInfoList.toArray(new DynamicObject[contractInfoList.size()]), OperateOption.create());
        //保存合同事项单后，回写新建贷款合同上的合同事项单
        DynamicObject[] contractBills = BusinessDataServiceHelper.load(AppflgConstant.ENTRY_CFM_LOANCONTRACT, "id,contractno,shkd_contractinfo", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject contractBill : contractBills) {
            String contractCode = contractBill.getString("contractno");
            // Matching is by contract number, so two audited contracts sharing a number would both
            // receive the last contract item stored under it; only a stored item is linked.
            if (contractInfoMap.containsKey(contractCode) && saveResult.getSuccessPkIds().contains(contractInfoMap.get(contractCode).getPkValue())) {
                contractBill.set("shkd_contractinfo", contractInfoMap.get(contractCode));
            }
        }
        // Bills are saved before the failure check, so links to items that did store are written
        // even when another item in the batch fails. After that, the exception reports every
        // error.
        SaveServiceHelper.save(contractBills);
        if (!saveResult.isSuccess()) {
            throw new KDBizException("合同事项单保存失败：" + saveResult.getAllErrorOrValidateInfo());
        }
    }


    /**
     * 合同消审时，同时更新合同事项单
     * @param dataEntities
     */
    private void changeContractInfo(DynamicObject[] dataEntities) {
        // Collects each linked item's primary key once; bills without an item are skipped.
        Set<Object> ids = new HashSet<>();
        for (DynamicObject contractBill : dataEntities) {
            DynamicObject contractinfo = contractBill.getDynamicObject("shkd_contractinfo");
            if (contractinfo != null) {
                ids.add(contractinfo.getPkValue());
            }
        }
        // Only the workflow status is loaded and changed; status C and the copied fields stay as
        // the last audit left them. No save failure is checked here.
        DynamicObject[] contractInfos = BusinessDataServiceHelper.load(AppflgConstant.ENTRY_SHKD_CONTRACTINFO, "id,shkd_contractstatus", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject contractInfo : contractInfos) {
            contractInfo.set("shkd_contractstatus", "unaudit");   //审批流状态-消审状态
        }
        SaveServiceHelper.save(contractInfos);
    }

    /**
     * 合同删除时，同时删除合同事项单
     * @param dataEntities
     */
    private void deleteContractInfo(DynamicObject[] dataEntities) {
        // Gathers linked item keys the same way as the unaudit handler: unlinked bills are skipped
        // and repeated keys collapse.
        Set<Object> ids = new HashSet<>();
        for (DynamicObject contractBill : dataEntities) {
            DynamicObject contractinfo = contractBill.getDynamicObject("shkd_contractinfo");
            if (contractinfo != null) {
                ids.add(contractinfo.getPkValue());
            }
        }
        // The unaudit operation runs on the same keys before the delete. Its result is not read,
        // so only the delete result decides whether an exception is thrown.
        OperationServiceHelper.executeOperate("unaudit",
                AppflgConstant.ENTRY_SHKD_CONTRACTINFO,
                ids.toArray(new Object[ids.size()]),
                OperateOption.create());
        OperationResult deleteResult = OperationServiceHelper.executeOperate("delete",
                AppflgConstant.ENTRY_SHKD_CONTRACTINFO,
                ids.toArray(new Object[ids.size()]),
                OperateOption.create());
        if (!deleteResult.isSuccess()) {
            throw new KDBizException("合同事项单删除失败：" + deleteResult.getAllErrorOrValidateInfo());
        }
    }
}
