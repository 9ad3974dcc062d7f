// Stand-in for the form platform's request context; the runner sets the current user: a plain in-memory version, not the platform itself.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /** The address the user logged in from; the stand-in's user is on this machine. */
    public String getLoginIP() {
        return "127.0.0.1";
    }
}
