// Stand-in for the platform's request context: holds the current user.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** Host side: logs a user in. */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
