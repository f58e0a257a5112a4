// Stand-in of the host platform's request context: the current user and org, set by the shell.
package kd.bos.context;

public class RequestContext {
    public enum Lang { zh_CN }

    private static final RequestContext CURRENT = new RequestContext();
    private long userId;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setCurrUserId(long userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }
}
