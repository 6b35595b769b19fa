/*
 * Builds master data in DataStore, logs a user in and saves a purchase contract whose single entry
 * row names a project. It then audits the contract and prints the ledger record linked on
 * shkd_contractinfo. Next it saves an audited purchase order whose row points at that project and
 * ledger. Finally it opens the contract ledger report and prints each row. The order of steps
 * matters: the ledger must exist before the order row can reference it, and the order must exist
 * before the report is queried.
 */
package shkd.example;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 示例：扮演平台，审核采购合同生成合同台账，再查询合同台账报表
 */
public class ContractLedgerExample {

    public static void main(String[] args) throws Throwable {
        DynamicObject org = DataStore.put("bos_org", "number", "1001", "name", "上海公司");
        DynamicObject user = DataStore.put("bos_user", "number", "zhangsan", "name", "张三", "mainorg", org);
        // The current user is set before any operation runs, and its mainorg is the organisation
        // the report defaults to.
        RequestContext.get().setCurrUserId(user.getLong("id"));
        DynamicObject group = DataStore.put("bd_projectkind", "number", "G01", "name", "工程项目", "longnumber", "G01",
                "level", 1, "isleaf", true, "enable", "1", "status", "C");
        DynamicObject project = DataStore.put("bd_project", "number", "P001", "name", "一号楼", "group", group);
        DynamicObject supplier = DataStore.put("bd_supplier", "number", "S001", "name", "建材供应商");

        // 采购合同，一行合同执行项目
        DynamicObject contract = new DynamicObject("conm_purcontract");
        contract.set("billno", "CG-2026-001");
        contract.set("billname", "一号楼钢材采购");
        // The contract is saved as B and only then audited, while the order below, described as
        // audited, is saved as C.
        contract.set("billstatus", "B");
        contract.set("org", org);
        contract.set("supplier", supplier);
        contract.set("totalamount", new BigDecimal("500000"));
        contract.set("creator", user);
        contract.getDynamicObjectCollection("billentry").addNew().set("project", project);
        // getPkValue below relies on save having given the contract its id.
        DataStore.save(contract);

        OperationServiceHelper.executeOperate("audit", "conm_purcontract", new Object[]{contract.getPkValue()}, OperateOption.create());
        // The link is read from the stored contract; if audit wrote none, ledger is null and the
        // print below fails.
        DynamicObject ledger = DataStore.find("conm_purcontract", contract.getPkValue()).getDynamicObject("shkd_contractinfo");
        System.out.println("合同台账：" + ledger.getString("number") + "，合同方：" + ledger.getString("shkd_contparname")
                + "，状态：" + ledger.getString("shkd_contractstatus"));

        // 已审核的采购订单，分录关联项目和合同台账
        DynamicObject order = new DynamicObject("pm_purorderbill");
        order.set("billno", "PO-001");
        order.set("billstatus", "C");
        order.set("org", org);
        order.set("bizdate", new Date());
        order.set("creator", user);
        DynamicObject row = order.getDynamicObjectCollection("billentry").addNew();
        row.set("project", project);
        // Linking the row to the ledger record ties the order's 120000 to the 500000 contract.
        row.set("shkd_contractinfo", ledger);
        row.set("amountandtax", new BigDecimal("120000"));
        DataStore.save(order);

        // 打开合同台账报表（默认当前用户组织、本月）并查询
        FormView report = FormView.open("shkd_contractbillrpt");
        for (DynamicObject line : report.query().getRows()) {
            StringBuilder text = new StringBuilder("报表行：");
            for (Map.Entry<String, Object> value : line.getValues().entrySet()) {
                // Null values and id are skipped, so each printed line shows only filled columns.
                if (value.getValue() != null && !"id".equals(value.getKey())) {
                    text.append(value.getKey()).append('=').append(value.getValue()).append(' ');
                }
            }
            // trim drops the space left after the last value.
            System.out.println(text.toString().trim());
        }
    }
}
