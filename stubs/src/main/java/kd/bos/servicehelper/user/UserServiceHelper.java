// Stand-in for the platform's user service: the current user, and the main org on the user's record (bos_user.mainorg).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static long getUserMainOrgId(long userId) {
        DynamicObject user = DataStore.find("bos_user", userId);
        return user == null ? 0L : user.getLong("mainorg");
    }
}
