/*
 * Pairs one receipt detail (company, detail id, counterparty unit) with the users to notify about
 * it, kept in two parallel lists of ids and names. Callers set the detail once and then append
 * users one by one.
 */
package shkd.tmc.bei.plugin.form;

import java.util.ArrayList;
import java.util.List;

/**
 * 收款入账人员映射信息：收款入账明细与商务伙伴配置的通知签收人
 */
public class PersonMappingInfo {

    private Long companyId;
    private Long transDetailId;
    private String oppunit;
    /**
     * The name at each index belongs to the id at the same index. Only setUser adds to these
     * lists, and it always adds to both.
     */
    private final List<Long> userIds = new ArrayList<>();
    private final List<String> userNames = new ArrayList<>();

    public void setTransDetail(Long companyId, Long transDetailId, String oppunit) {
        // Replaces all three detail values and leaves the user lists untouched.
        this.companyId = companyId;
        this.transDetailId = transDetailId;
        this.oppunit = oppunit;
    }

    public Long getTransDetailId() {
        return transDetailId;
    }

    public String getOppunit() {
        return oppunit;
    }

    /**
     * 同一商务伙伴、同一公司下的签收人逐个追加
     */
    public void setUser(Long userId, String userName) {
        // Nothing checks for duplicates, so adding a user twice lists it twice.
        userIds.add(userId);
        userNames.add(userName);
    }

    public List<Long> getUserIds() {
        // Returns the internal list itself, so a caller's changes land here and can break the
        // pairing with the names.
        return userIds;
    }

    public List<String> getUserNames() {
        return userNames;
    }
}
