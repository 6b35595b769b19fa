// Stand-in for the platform's claim notice sender: keeps one notice per record and user in the store
// (bei_claimnotice: billid, userid, type) and logs it; no message is really sent.
package kd.tmc.bei.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RecClaimHelper {

    private static final Log logger = LogFactory.getLog(RecClaimHelper.class);

    public static void sendClaimNoticeMessage(Map<Object, Map<String, List<Object>>> claimTypeMap, String type) {
        for (Map.Entry<Object, Map<String, List<Object>>> claim : claimTypeMap.entrySet()) {
            List<Object> userIds = claim.getValue().get("userids");
            if (userIds == null) {
                continue;
            }
            for (Object userId : userIds) {
                QFilter[] filters = {new QFilter("billid", "=", claim.getKey()), new QFilter("userid", "=", userId)};
                if (BusinessDataServiceHelper.loadSingle("bei_claimnotice", filters) == null) {
                    DynamicObject notice = new DynamicObject("bei_claimnotice");
                    notice.set("billid", Long.valueOf(String.valueOf(claim.getKey())));
                    notice.set("userid", ((Number) userId).longValue());
                    notice.set("type", type);
                    DataStore.save(notice);
                    logger.info("认领通知：单据{}，用户{}，类型{}", claim.getKey(), userId, type);
                }
            }
        }
    }
}
