/*
 * Drives audit, unaudit and delete through OperationServiceHelper on purchase (conm_purcontract)
 * and sales (conm_salcontract) contracts. It checks the shkd_contractinfo ledger record kept in
 * step with each contract. Both entities share one scenario that differs only in the party field
 * and the party entity. The stored contract's shkd_contractinfo link leads to its ledger record.
 * Further cases show that a second audit updates the same ledger record and that a missing party
 * still gets a linked ledger.
 */
package shkd.scmc.conm.plugin.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** PurContractOpPlugin（采购合同）与 SalContractOpPlugin（销售合同）同步合同台账。 */
public class ContractOpPluginTest {

    @Before
    public void setUp() {
        // Each test starts from an empty store, so ledger counts see only its own records. The new
        // user becomes the current user.
        DataStore.clear();
        RequestContext.get().setCurrUserId((Long) DataStore.put("bos_user", "name", "张三").getPkValue());
    }

    @Test
    public void purchaseContractKeepsLedgerInStep() {
        // The purchase contract's party is in supplier and is a bd_supplier record. For the sales
        // contract it is in customer and is a bd_customer record.
        ledgerFollowsContract("conm_purcontract", "supplier", "bd_supplier");
    }

    @Test
    public void salesContractKeepsLedgerInStep() {
        ledgerFollowsContract("conm_salcontract", "customer", "bd_customer");
    }

    // 再次审核：更新同一台账（不新增），金额与框架标识（非 A 为 0）随合同刷新
    @Test
    public void reauditUpdatesTheSameLedgerInPlace() {
        DynamicObject bill = contract("conm_purcontract", "supplier", DataStore.put("bd_supplier", "name", "甲"));
        Object[] ids = {bill.getPkValue()};
        run("audit", "conm_purcontract", ids);
        // Audit, then unaudit, then edit amount and type before auditing again. The second audit
        // has to reuse the first ledger record.
        run("unaudit", "conm_purcontract", ids);
        DynamicObject changed = DataStore.find("conm_purcontract", bill.getPkValue());
        changed.set("totalamount", new BigDecimal("950"));
        // The new type has conmprop B, replacing the framework type A.
        changed.set("type", DataStore.put("conm_type", "name", "单次合同", "conmprop", "B"));
        DataStore.save(changed);

        run("audit", "conm_purcontract", ids);
        // After two audits there is still exactly one ledger record.
        assertEquals(1, DataStore.all("shkd_contractinfo").size());
        DynamicObject info = ledger("conm_purcontract", bill);
        assertEquals(new BigDecimal("950"), info.get("shkd_contractamount"));
        // The framework flag is the string "0" for conmprop B and "1" for A, as in the shared
        // scenario.
        assertEquals("0", info.get("shkd_frameworkcontract"));
        assertEquals("audit", info.get("shkd_contractstatus"));
    }

    // 对方为空：仍生成台账并回写
    @Test
    public void auditWithoutPartyStillLinksLedger() {
        for (String entity : new String[]{"conm_purcontract", "conm_salcontract"}) {
            // The party goes into supplier even for the sales contract, which is left without a
            // customer. With no party, shkd_contparname stays null.
            DynamicObject bill = contract(entity, "supplier", null);
            run("audit", entity, new Object[]{bill.getPkValue()});
            assertNull(ledger(entity, bill).get("shkd_contparname"));
        }
    }

    // 审核生成台账（对方、框架标识、首行项目）并回写，反审核标记 unaudit，删除移除台账
    private void ledgerFollowsContract(String entity, String partyKey, String partyEntity) {
        DynamicObject party = DataStore.put(partyEntity, "name", "对方甲");
        DynamicObject p1 = DataStore.put("bd_project", "name", "项目一");
        // There are two entry rows, and the ledger takes the project of the first one, p1.
        DynamicObject bill = contract(entity, partyKey, party, p1, DataStore.put("bd_project", "name", "项目二"));
        Object[] ids = {bill.getPkValue()};

        run("audit", entity, ids);
        DynamicObject info = ledger(entity, bill);
        assertEquals(bill.getPkValue(), info.get("shkd_contractid"));
        assertEquals(entity, info.get("shkd_contracttype"));
        assertEquals("HT-01", info.get("number"));
        assertEquals(new BigDecimal("800"), info.get("shkd_contractamount"));
        // The ledger stores the party's entity name in shkd_partytype alongside a reference to the
        // party.
        assertEquals(partyEntity, info.get("shkd_partytype"));
        assertEquals(party.getPkValue(), info.getDynamicObject("shkd_contractparty").getPkValue());
        assertEquals("1", info.get("shkd_frameworkcontract"));
        assertEquals(p1.getPkValue(), info.getDynamicObject("shkd_project").getPkValue());
        assertEquals("audit", info.get("shkd_contractstatus"));

        run("unaudit", entity, ids);
        assertEquals("unaudit", DataStore.find("shkd_contractinfo", info.getPkValue()).get("shkd_contractstatus"));

        run("delete", entity, ids);
        assertNull(DataStore.find(entity, bill.getPkValue()));
        // Delete removes the contract and its ledger record.
        assertTrue(DataStore.all("shkd_contractinfo").isEmpty());
    }

    /** 框架合同（conmprop A），金额 800，每个项目一行 billentry。 */
    private DynamicObject contract(String entity, String partyKey, DynamicObject party, DynamicObject... projects) {
        // Each call stores a new conm_type with conmprop A. billno HT-01 and totalamount 800 are
        // fixed, and partyKey names the field that receives party.
        DynamicObject type = DataStore.put("conm_type", "name", "框架合同", "conmprop", "A");
        DynamicObject bill = DataStore.put(entity, "billno", "HT-01", "billname", "合同", "totalamount",
                new BigDecimal("800"), partyKey, party, "type", type);
        // Adds one billentry row per project, in the order given. No projects means no rows.
        for (DynamicObject project : projects) {
            bill.getDynamicObjectCollection("billentry").addNew().set("project", project);
        }
        DataStore.save(bill);
        return bill;
    }

    private DynamicObject ledger(String entity, DynamicObject bill) {
        // Reloads the contract to read the link the operation wrote. If no link was written, this
        // throws NullPointerException.
        DynamicObject link = DataStore.find(entity, bill.getPkValue()).getDynamicObject("shkd_contractinfo");
        return DataStore.find("shkd_contractinfo", link.getPkValue());
    }

    private void run(String key, String entity, Object[] ids) {
        OperationServiceHelper.executeOperate(key, entity, ids, OperateOption.create());
    }
}
