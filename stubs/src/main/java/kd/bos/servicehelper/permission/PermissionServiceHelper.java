// Stand-in for the platform's permission service: answers from the rights a run granted, kept in the
// store as perm_userright records (default: not super user, no right).
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {

    private static final String SUPER_USER = "*";

    public static boolean isSuperUser(long userId) {
        return hasViewPermission(userId, SUPER_USER, SUPER_USER);
    }

    public static boolean hasViewPermission(long userId, String appId, String entityNum) {
        return BusinessDataServiceHelper.loadSingle("perm_userright", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("appid", "=", appId), new QFilter("entitynum", "=", entityNum)}) != null;
    }

    /** Host side: grants the view right of a form in an app. */
    public static void grantViewPermission(long userId, String appId, String entityNum) {
        DynamicObject right = new DynamicObject("perm_userright");
        right.set("user", userId);
        right.set("appid", appId);
        right.set("entitynum", entityNum);
        DataStore.save(right);
    }

    /** Host side: makes the user a super user. */
    public static void grantSuperUser(long userId) {
        grantViewPermission(userId, SUPER_USER, SUPER_USER);
    }
}
