package crawler.common.sharepoint.wrapper;

/**
 * A SharePoint principal (user or group) as read from the UserGroup service.
 */
public abstract class SharepointItem {
    public String id;
    public String name;
    public String loginName;
    /**
     * Part of the ACL key type() + ":" + nameInAcl that SiteDataService uses, so it must identify
     * the principal.
     */
    public String nameInAcl;
    public Boolean isSiteAdmin;

    public abstract String type();

    @Override
    public String toString() {
        return type() + "{" + "id='" + id + '\'' + ", name='" + name + '\'' + ", nameInAcl='" + nameInAcl + '\'' + ", loginName='" + loginName + '\'' + ", isSiteAdmin=" + isSiteAdmin + '}';
    }
}
