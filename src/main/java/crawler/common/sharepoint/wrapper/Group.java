/*
 * Group entry with a SharePoint-group flag, a directory group name and optional nested groups, all
 * shown by toString.
 */
package crawler.common.sharepoint.wrapper;

import java.util.List;

public class Group extends SharepointItem {
    public boolean sharepointGroup;
    public String adGroupName;

    @Override
    public String toString() {
        return type() + "{" + "id='" + id + '\'' + ", name='" + name + '\'' + ", sharepointGroup=" + sharepointGroup + ", nameInAcl='" + nameInAcl + '\'' + ", loginName='" + loginName + '\'' + ", adGroupName='" + adGroupName + '\'' + ", isSiteAdmin=" + isSiteAdmin + ", nestedGroups=" + nestedGroups + '}';
    }

    /**
     * Null until assigned, so toString prints nestedGroups=null; once set, each nested Group's
     * toString runs in turn.
     */
    public List<Group> nestedGroups = null;

    @Override
    public String type() {
        return "Group";
    }
}
