/*
 * Runs audit, unaudit and delete on a loan contract bill through
 * OperationServiceHelper.executeOperate and checks the shkd_contractinfo record those operations
 * keep in DataStore. setUp empties DataStore and logs in a fresh bos_user before each test, so the
 * auditor asserted later is that user. Each test puts a bill, calls run with an operation key,
 * then re-reads the bill and the linked record by primary key.
 */
package shkd.tmc.cfm.plugin.operate;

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

public class LoanContractOpPluginTest {

    /**
     * The logged-in bos_user from setUp, expected later as the record's shkd_auditor.
     */
    private DynamicObject user;

    @Before
    public void setUp() {
        // Emptying DataStore first keeps records of an earlier test out of the final isEmpty
        // check.
        DataStore.clear();
        user = DataStore.put("bos_user", "name", "张三");
        // The cast needs put to have given the user a Long key.
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
    }

    // 审核生成合同事项单并回写（交易对手、业务项目），反审核标记 unaudit，删除移除事项单
    @Test
    public void auditUnauditDeleteKeepLedgerInStep() {
        DynamicObject party = DataStore.put("bd_customer", "name", "银行甲");
        DynamicObject project = DataStore.put("bd_project", "name", "项目一");
        DynamicObject bill = DataStore.put("cfm_loancontractbill", "contractno", "DK-01", "contractname", "流动资金贷款",
                "amount", new BigDecimal("5000.00"), "shkd_oppositeunit", party, "shkd_projectloan", project);
        // One id array serves all three operations, so each acts on the same bill.
        Object[] ids = {bill.getPkValue()};

        run("audit", ids);
        // The bill is re-read from DataStore because audit writes the link onto the stored bill,
        // not onto the local object.
        DynamicObject link = DataStore.find("cfm_loancontractbill", bill.getPkValue()).getDynamicObject("shkd_contractinfo");
        DynamicObject info = DataStore.find("shkd_contractinfo", link.getPkValue());
        assertEquals(bill.getPkValue(), info.get("shkd_contractid"));
        assertEquals("cfm_loancontractbill", info.get("shkd_contracttype"));
        assertEquals("DK-01", info.get("number"));
        assertEquals(new BigDecimal("5000.00"), info.get("shkd_contractamount"));
        // shkd_contparname holds the party's name as text, while shkd_contractparty holds the
        // party record itself.
        assertEquals("银行甲", info.get("shkd_contparname"));
        assertEquals(party.getPkValue(), info.getDynamicObject("shkd_contractparty").getPkValue());
        assertEquals(project.getPkValue(), info.getDynamicObject("shkd_project").getPkValue());
        assertEquals(user.getPkValue(), info.getDynamicObject("shkd_auditor").getPkValue());
        assertEquals("audit", info.get("shkd_contractstatus"));

        run("unaudit", ids);
        // The record is found by the same key, so unaudit changes the status in place and creates
        // no second record.
        assertEquals("unaudit", DataStore.find("shkd_contractinfo", info.getPkValue()).get("shkd_contractstatus"));

        run("delete", ids);
        assertNull(DataStore.find("cfm_loancontractbill", bill.getPkValue()));
        // Delete must also remove the record, and since setUp cleared DataStore, no
        // shkd_contractinfo record may remain at all.
        assertTrue(DataStore.all("shkd_contractinfo").isEmpty());
    }

    // 交易对手为空：仍生成并回写
    @Test
    public void auditWithoutPartyStillLinks() {
        // Only contractno is set, so party, project and amount are all absent.
        DynamicObject bill = DataStore.put("cfm_loancontractbill", "contractno", "DK-02");
        run("audit", new Object[]{bill.getPkValue()});
        assertNotNull(DataStore.find("cfm_loancontractbill", bill.getPkValue()).get("shkd_contractinfo"));
    }

    private void run(String key, Object[] ids) {
        OperationServiceHelper.executeOperate(key, "cfm_loancontractbill", ids, OperateOption.create());
    }
}
