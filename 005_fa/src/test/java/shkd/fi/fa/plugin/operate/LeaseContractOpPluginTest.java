/*
 * Runs audit, unaudit and delete on a stored fa_lease_contract through OperationServiceHelper. It
 * checks the shkd_contractinfo ledger record those operations create, update and remove. The audit
 * writes a link into the bill's shkd_contractinfo field, and the assertions follow that link to
 * the ledger record. A second case shows the link is written even when the bill has no leaser.
 */
package shkd.fi.fa.plugin.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

public class LeaseContractOpPluginTest {

    /**
     * This is the current user for every operation, and the audit is expected to record it as
     * shkd_auditor.
     */
    private DynamicObject user;

    @Before
    public void setUp() {
        // An empty store per test means the emptiness check after delete sees only this test's
        // records.
        DataStore.clear();
        user = DataStore.put("bos_user", "name", "张三");
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
    }

    // 审核生成合同台账并回写，反审核标记 unaudit，删除移除台账
    @Test
    public void auditUnauditDeleteKeepLedgerInStep() {
        DynamicObject leaser = DataStore.put("bd_supplier", "name", "出租方甲");
        DynamicObject project = DataStore.put("bd_project", "name", "项目一");
        // On audit, the bill number becomes the ledger number, accumrent becomes the contract
        // amount, and the leaser's name becomes shkd_contparname.
        DynamicObject bill = DataStore.put("fa_lease_contract", "number", "ZL-01", "name", "办公楼租赁",
                "accumrent", new BigDecimal("1200.00"), "leaser", leaser, "shkd_project", project);
        Object[] ids = {bill.getPkValue()};

        run("audit", ids);
        DynamicObject link = DataStore.find("fa_lease_contract", bill.getPkValue()).getDynamicObject("shkd_contractinfo");
        DynamicObject info = DataStore.find("shkd_contractinfo", link.getPkValue());
        assertEquals(bill.getPkValue(), info.get("shkd_contractid"));
        assertEquals("fa_lease_contract", info.get("shkd_contracttype"));
        assertEquals("ZL-01", info.get("number"));
        assertEquals(new BigDecimal("1200.00"), info.get("shkd_contractamount"));
        assertEquals("出租方甲", info.get("shkd_contparname"));
        assertEquals(project.getPkValue(), info.getDynamicObject("shkd_project").getPkValue());
        assertEquals(user.getPkValue(), info.getDynamicObject("shkd_auditor").getPkValue());
        // The status is a text value: "audit" here and "unaudit" after unaudit.
        assertEquals("audit", info.get("shkd_contractstatus"));

        run("unaudit", ids);
        // Reloading by key checks the stored ledger record rather than the copy read before
        // unaudit.
        assertEquals("unaudit", DataStore.find("shkd_contractinfo", info.getPkValue()).get("shkd_contractstatus"));

        run("delete", ids);
        assertNull(DataStore.find("fa_lease_contract", bill.getPkValue()));
        // Delete removes the bill and every ledger record along with it.
        assertTrue(DataStore.all("shkd_contractinfo").isEmpty());
    }

    // 出租方为空：仍生成并回写
    @Test
    public void auditWithoutPartyStillLinks() {
        // Only a number is set, with no leaser, project or amount.
        DynamicObject bill = DataStore.put("fa_lease_contract", "number", "ZL-02");
        run("audit", new Object[]{bill.getPkValue()});
        assertNotNull(DataStore.find("fa_lease_contract", bill.getPkValue()).get("shkd_contractinfo"));
    }

    /**
     * The operation result is not checked, so outcomes are read back from the store.
     */
    private void run(String key, Object[] ids) {
        OperationServiceHelper.executeOperate(key, "fa_lease_contract", ids, OperateOption.create());
    }
}
