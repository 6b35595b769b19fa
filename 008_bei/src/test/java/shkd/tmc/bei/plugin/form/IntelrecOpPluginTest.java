/*
 * Checks the shkd_batchnoticeclaim scheduled task and the batchnoticeclaim operation on
 * bei_intelrec, which notify the users mapped to a receipt detail. The mapping comes from
 * shkd_claentryentity rows of an audited bd_bizpartner, matched on the detail's oppunit and
 * company. Results are read as bei_claimnotice records and, for the operation, as a JSON entry in
 * TmcAppCache keyed by detail id. Details already claimed, posted or with zero amount yield
 * nothing.
 */
package shkd.tmc.bei.plugin.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.druid.support.json.JSONUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.helper.TmcAppCache;

/** BatchNoticeClaimTask（定时任务）与 IntelrecOpPlugin（batchnoticeclaim 操作）。 */
public class IntelrecOpPluginTest {

    private DynamicObject orgA;
    private DynamicObject orgB;
    private DynamicObject u1;
    private DynamicObject u2;

    @Before
    public void setUp() {
        DataStore.clear();
        orgA = DataStore.put("bos_org", "name", "公司A");
        orgB = DataStore.put("bos_org", "name", "公司B");
        u1 = DataStore.put("bos_user", "name", "Zhang");
        u2 = DataStore.put("bos_user", "name", "Li");
        // u1 is both the current user and a mapped user, and it still receives notices.
        RequestContext.get().setCurrUserId((Long) u1.getPkValue());
        // 中间一行未填通知签收人：跳过
        partner("客商甲", "C", orgA, u1, null, u2);
    }

    @Test
    public void scheduleNotifiesMappedUsersOfUnclaimedDetails() {
        // An empty rule and notice number, receredtype "0" and a non-zero amount leave the detail
        // unclaimed.
        DynamicObject d = detail(orgA, "客商甲", "", "", "0", BigDecimal.TEN);
        AbstractTask.run("shkd_batchnoticeclaim");
        // One notice goes to each of u1 and u2, and the row with no user adds none.
        assertEquals(set(d, u1, d, u2), notices());
    }

    @Test
    public void operationNotifiesEveryMappedUserAndCachesTheClaim() {
        DynamicObject d1 = detail(orgA, "客商甲", "", "", "0", BigDecimal.TEN);
        DynamicObject d2 = detail(orgA, "客商甲", "", "", "0", BigDecimal.ONE);
        claim(d1, d2);
        // Two details times two users gives four notices.
        assertEquals(set(d1, u1, d1, u2, d2, u1, d2, u2), notices());
        Map<?, ?> cached = (Map<?, ?>) JSONUtils.parse(cached(d1));
        // The cached JSON lists names and ids in mapping-row order: Zhang, then Li.
        assertEquals(Arrays.asList("Zhang", "Li"), cached.get("usernames"));
        // The ids are compared as text, so the number type produced by the JSON parser does not
        // matter.
        assertEquals(Arrays.asList(u1.getPkValue(), u2.getPkValue()).toString(), String.valueOf(cached.get("userids")));
    }

    // 商务伙伴未映射该公司、或未审核（status != C）：跳过，不缓存不通知
    @Test
    public void detailsWithoutAuditedMappingForTheirCompanyAreSkipped() {
        // 客商乙 is mapped to orgA but has status A.
        partner("客商乙", "A", orgA, u1);
        // 客商甲 has rows only for orgA, so this orgB detail has no mapping.
        DynamicObject otherCompany = detail(orgB, "客商甲", "", "", "0", BigDecimal.TEN);
        DynamicObject notAudited = detail(orgA, "客商乙", "", "", "0", BigDecimal.TEN);
        claim(otherCompany, notAudited);
        assertTrue(notices().isEmpty());
        assertNull(cached(otherCompany));
        assertNull(cached(notAudited));
    }

    // 已认领（匹配规则、通知单号已有，已记账，金额 0）的明细：任务不调操作，操作也不选
    @Test
    public void claimedDetailsAreNotPickedAndTheTaskRunsNothing() {
        // Each detail is claimed in a different way: a rule name, a notice number, receredtype
        // "1", or a zero amount.
        DynamicObject[] claimed = {detail(orgA, "客商甲", "R1", "", "0", BigDecimal.TEN),
            detail(orgA, "客商甲", "", "N1", "0", BigDecimal.TEN),
            detail(orgA, "客商甲", "", "", "1", BigDecimal.TEN),
            detail(orgA, "客商甲", "", "", "0", BigDecimal.ZERO)};
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures standard output while the task runs and restores it in finally even if the task
        // throws.
        System.setOut(new PrintStream(log));
        try {
            AbstractTask.run("shkd_batchnoticeclaim");
        } finally {
            System.setOut(out);
        }
        assertFalse(log.toString().contains("IntelrecOpPlugin"));
        // Running the operation directly on the same details also produces no notices.
        claim(claimed);
        assertTrue(notices().isEmpty());
    }

    private void claim(DynamicObject... details) {
        // Collects the primary keys in argument order. The operation's result is ignored.
        Object[] ids = new Object[details.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = details[i].getPkValue();
        }
        OperationServiceHelper.executeOperate("batchnoticeclaim", "bei_intelrec", ids, OperateOption.create());
    }

    private DynamicObject detail(DynamicObject org, String oppunit, String rule, String noticeNo, String recered, BigDecimal amount) {
        return DataStore.put("bei_transdetail_cas", "company", org, "oppunit", oppunit, "rulename", rule,
                "claimnoticebillno", noticeNo, "receredtype", recered, "creditamount", amount);
    }

    private void partner(String name, String status, DynamicObject org, DynamicObject... users) {
        // Adds one entry row per user, all for the same org. A null user still adds a row.
        DynamicObject partner = DataStore.put("bd_bizpartner", "name", name, "status", status);
        for (DynamicObject user : users) {
            DynamicObject row = partner.getDynamicObjectCollection("shkd_claentryentity").addNew();
            row.set("shkd_org", org);
            row.set("shkd_user", user);
        }
        DataStore.save(partner);
    }

    private String cached(DynamicObject detail) {
        // Returns null when nothing was cached for the detail.
        return TmcAppCache.get("cas", "intelrec", "claim").get(String.valueOf(detail.getPkValue()), String.class);
    }

    private Set<String> notices() {
        Set<String> set = new HashSet<>();
        for (DynamicObject n : DataStore.all("bei_claimnotice")) {
            // Each notice is reduced to "billid:userid:type", so duplicates collapse and order is
            // ignored.
            set.add(n.get("billid") + ":" + n.get("userid") + ":" + n.get("type"));
        }
        return set;
    }

    private Set<String> set(DynamicObject... billsAndUsers) {
        Set<String> set = new HashSet<>();
        // Reads the arguments as (detail, user) pairs and expects type "notice". An odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < billsAndUsers.length; i += 2) {
            set.add(billsAndUsers[i].getPkValue() + ":" + billsAndUsers[i + 1].getPkValue() + ":notice");
        }
        return set;
    }
}
