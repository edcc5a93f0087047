/*
 * Answers Active Directory questions for a SharePoint crawler over one shared JNDI LdapContext:
 * which AD groups a user belongs to, which SharePoint groups a login or AD group belongs to, and
 * which groups and users sit under a given group. The context comes either from the two-argument
 * constructor or from init(), and every method that searches it returns an empty result, null or
 * nothing while it is still null. findAdGroups first locates the user by sAMAccountName, then
 * expands memberships by the strategy named in ldapReadGroupType (token groups, an in-chain
 * filter, or a recursive walk of memberOf), and finally turns the group names into
 * domain-qualified Group objects. SharePoint lookups go through a UserGroupService, which must be
 * set with setUserGroupService before it is needed. The private lookups log errors and return what
 * they collected, while getADGroupMembers, getGroupUsers, getNestedGroups and getDistinguishedName
 * let NamingException from the search propagate.
 */
package crawler.common.sharepoint.ldap;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import crawler.common.sharepoint.service.UserGroupService;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapService {
    private static transient Logger LOG = LoggerFactory.getLogger(LdapService.class);

    private SharepointPropertiesWrapper sharepointPropertiesWrapper;

    /**
     * Shared by every search method; it stays null when the one-argument constructor was used and
     * init() failed, which turns each lookup into an empty result.
     */
    private LdapContext context;

    private UserGroupService userGroupService;

    /**
     * Set to true only by a successful init() or by setInitialized; the two-argument constructor
     * supplies a context but leaves this false.
     */
    private boolean initialized = false;

    /**
     * Requested by getNestedGroups, which uses distinguishedName as the map key and sAMAccountName
     * as the value; cn is fetched but not read there.
     */
    private static String[] NESTED_GROUPS_ATTRIBUTES =  new String[]{"sAMAccountName", "cn", "distinguishedName"};

    /**
     * Only cn is fetched for member users, since getGroupUsers builds both the user name and its
     * ACL name from it.
     */
    private static String[] GROUP_USERS_ATTRIBUTES =  new String[]{"cn"};

    /**
     * Used by getDistinguishedName, which reads nothing but this attribute.
     */
    private static String[] DISTINGUISHED_NAME_ATTRIBUTES =  new String[]{"distinguishedName"};

    /**
     * Leaves the context null, so init() must succeed before any directory search returns data.
     */
    public LdapService(SharepointPropertiesWrapper sharepointPropertiesWrapper) {
        this.sharepointPropertiesWrapper = sharepointPropertiesWrapper;
    }

    /**
     * Uses the given context directly, so searches work without init(); isInitialized still
     * reports false until setInitialized(true) is called.
     */
    public LdapService(SharepointPropertiesWrapper sharepointPropertiesWrapper, LdapContext context) {
        this.sharepointPropertiesWrapper = sharepointPropertiesWrapper;
        this.context = context;
    }

    /**
     * Builds the connection environment from the properties and opens the shared context; a
     * NamingException is only logged and leaves context and initialized as they were, so callers
     * must check isInitialized instead of waiting for an exception.
     */
    public void init() {
            Hashtable<String, String> env = LdapUtil.buildLdapEnv(sharepointPropertiesWrapper);
            try {
                context = new InitialLdapContext(env, null);
                initialized = true;
            } catch (NamingException e) {
                LOG.error("Error on ldap init", e);
            }
    }

    // Checks whether the configured LDAP credentials can open a directory context.
    public boolean testAuth() {
        // Uses a throwaway context so the shared one is neither replaced nor closed; the finally
        // block closes it when it opened and skips closing when construction failed.
        InitialDirContext tmpContext = null;

        Hashtable<String, String> env = LdapUtil.buildLdapEnv(sharepointPropertiesWrapper);
        try {
            tmpContext = new InitialDirContext(env);
        } catch (NamingException e) {
            LOG.error("Authentication failed for LDAP", e);
            return false;
        } finally {
            if (tmpContext != null) {
                try {
                    tmpContext.close();
                } catch (NamingException e) {
                    LOG.error("Error on when closing tmp context during test ldap auth", e);
                }
            }
        }

        // Reached only when the context opened; a failure while closing it is logged but still
        // counts as a successful authentication.
        return true;
    }

    /**
     * Must be called before findAdGroups with doSharepointGroups true or before
     * findSharepointGroups, both of which call this service without a null check.
     */
    public void setUserGroupService(UserGroupService userGroupService) {
        this.userGroupService = userGroupService;
    }

    /**
     * Every search built here covers the whole subtree under the search base; calling it with no
     * attributes yields an empty array, which makes JNDI return entries without attributes, enough
     * for getPrimaryGroupByUser in TOKEN_GROUPS mode where only the entry's DN is read.
     */
    private static SearchControls makeSearchControls(String ... attributes) {
        SearchControls searchCtls = new SearchControls();
        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchCtls.setReturningAttributes(attributes);
        return searchCtls;
    }

    /*
     * The following method: ldapEscape handles escaping for values in LDAP search filter
     * RFC 2254 section 4. Search Filters
     *  ------------------------------------------------------------------------------------
     * | Character  |
     *  ------------------------------------------------------------------------------------
     * | ASCII value    |                                        Escape sequence   |
     * | 0x2A           |   *                                                   |   \2a          |
     * | 0x28           |   (                                                   |   \28          |
     * | 0x29           |   )                                                   |   \29          |
     * | 0x5C           |   \                                                   |   \5c          |
     * | 0x00           |  NUL                                                 |   \00          |
     * ------------------------------------------------------------------------------------
     *
     * Test case: username => AK47* will be escaped to (sAMAccountName=AK47\2a)
     *
     */
    private static String ldapEscape(String literal){
        // Each escaped character grows to three characters, so twice the length is only a starting
        // capacity and the builder grows further if needed.
        StringBuilder buffer = new StringBuilder(literal.length()*2);
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            // Besides the characters in the table, '/' is escaped too, so a/b becomes a\2fb.
            if ("\\*()\0/".indexOf(c) == -1) {
                buffer.append(c);
            } else {
                // toHexString gives a single digit below 0x10, so a zero is padded in: NUL gives
                // \00, while '(' (0x28) gives \28 and a backslash gives \5c.
                String escape = c < 0x10 ? "\\0" : "\\";
                buffer.append(escape).append(Integer.toHexString(c));
            }
        }
        return buffer.toString();

    }

    /**
     * Example: user name a(b yields (&(objectClass=user)(sAMAccountName=a\28b)), which
     * getPrimaryGroupByUser uses to find the user entry.
     */
    private String createSearchFilterForDirectGroups(String userName){
        StringBuffer filter = new StringBuffer().append("(&(objectClass=user)(sAMAccountName="+ ldapEscape(userName) +"))");
        return filter.toString();
    }

    /**
     * Overwrites the caller's sid array in place, so afterwards it holds the primary group's SID
     * rather than the user's. Example: primaryGroupId 1234 is 0x4D2, so the last four bytes become
     * D2 04 00 00, lowest byte first. A primaryGroupId that is not a decimal number throws
     * NumberFormatException, which propagates because the caller's handler only catches
     * NamingException around the search.
     */
    private String createSearchFilterForPrimaryGroup(byte [] sid, String primaryGroupId){

        // AD stores an object's SID in binary as: 1 byte revision, 1 byte number of sub-authorities,
        // 6 byte authority, then the sub-authorities as 4 byte little-endian integers, the last one
        // being the relative id (RID). The primary group's SID is the user's SID with the RID
        // replaced by the primaryGroupID.

        // read the primary group's rid
        long primaryGroup = Long.parseLong(primaryGroupId);

        // Replace the last four bytes (the RID) of the object's SID with the primary group's RID.
        sid[sid.length - 1] = (byte) ((primaryGroup >> 24) & 0xFF);
        sid[sid.length - 2] = (byte) ((primaryGroup >> 16) & 0xFF);
        sid[sid.length - 3] = (byte) ((primaryGroup >> 8) & 0xFF);
        sid[sid.length - 4] = (byte) ((primaryGroup) & 0xFF);

        // based on the modified sid, get the search filter.
        StringBuilder primaryGroupSid = new StringBuilder();
        primaryGroupSid.append("(objectSid=");
        for (int i = 0; i < sid.length; i++) {
            // Masking turns negative Java bytes such as -46 into 210 before formatting, and each
            // byte becomes a backslash plus two lower-case hex digits, so 0x04 gives \04 and 0xD2
            // gives \d2, matching the binary objectSid value byte for byte.
            int unsignedByte = sid[i] & 0xFF;
            if (unsignedByte < 0x10) {
                primaryGroupSid.append("\\0");
            } else {
                primaryGroupSid.append("\\");
            }
            primaryGroupSid.append(Integer.toHexString(unsignedByte));
        }
        primaryGroupSid.append(")");
        return primaryGroupSid.toString();
    }

    // Get the primary group for the search user.
    private String getPrimaryGroupForTheSearchUser(byte [] userSid, String primaryGroupId, boolean returnSamAccountName){

        // Either value missing means the user entry lacked objectSid or primaryGroupID, so there
        // is nothing to look up.
        if(userSid == null || primaryGroupId == null){
            return  null;
        }

        String primaryGroupDN = null;
        String samAccountName = null;

        if (context == null) {
            return samAccountName;
        }

        SearchControls searchCtls = makeSearchControls("sAMAccountName");
        // This call rewrites the RID inside userSid, so the array no longer holds the user's SID
        // once the filter is built.
        String searchFilter = createSearchFilterForPrimaryGroup(userSid, primaryGroupId);
        String searchBase = sharepointPropertiesWrapper.ldapSearchBase;
        NamingEnumeration<SearchResult> ldapResults = null;
        try {
            ldapResults = context.search(searchBase, searchFilter, searchCtls);
            // Only the first result is read; any further matches are ignored.
            if (ldapResults != null && ldapResults.hasMoreElements()) {
                SearchResult sr = ldapResults.next();
                primaryGroupDN = sr.getNameInNamespace();
                samAccountName = (String)sr.getAttributes().get("sAMAccountName").get();
            }
        } catch (NamingException ne) {
            LOG.error("Failed to retrieve primary group with SID: ["+searchFilter+"]", ne);
        } finally {
            try {
                if (null != ldapResults) {
                    ldapResults.close();
                }
            } catch (NamingException e) {
                LOG.error("Exception during clean up of ldap results.", e);
            }
        }

        // Both values stay null when nothing matched or the search failed, so the caller then adds
        // nothing to its set.
        String result = primaryGroupDN;
        if(returnSamAccountName){
            result = samAccountName;
        }

        return result;
    }

    /**
     * Looks up the user entry and reports back through two out-parameters: nameInNamespace
     * receives the user's DN and dnGroups receives the memberOf DNs plus, when found, the primary
     * group, which AD does not list in memberOf.
     */
    private void getPrimaryGroupByUser(String user, String readAdGroupsType, StringBuilder nameInNamespace, Set<String> dnGroups)   {

        if (context == null) {
            return;
        }

        SearchControls searchControls = null;
        List<String> searchControlsAttributes = new ArrayList<String>();

        // TOKEN_GROUPS needs only the DN, so SID and primary group id are fetched for the other
        // modes only; the ;binary option makes JNDI return objectSid as a byte array, which the
        // cast below depends on.
        if(!"TOKEN_GROUPS".equals(readAdGroupsType)){
            searchControlsAttributes.add("primaryGroupID");
            searchControlsAttributes.add("objectSid;binary");
        }

        // Only RECURSIVE asks for memberOf, so in the other modes dnGroups is left empty by this
        // search.
        if("RECURSIVE".equals(readAdGroupsType)){
            searchControlsAttributes.add("memberOf");
        }

        searchControls = makeSearchControls(searchControlsAttributes.toArray(new String[0]));
        String searchFilter = createSearchFilterForDirectGroups(user);
        NamingEnumeration<SearchResult> namingEnumeration = null;
        byte[]  userSid = null;
        String  primaryGroupId = null;
        try {
            namingEnumeration = context.search(sharepointPropertiesWrapper.ldapSearchBase, searchFilter, searchControls);
            // Only the first result is taken; with no result the DN builder stays empty and the
            // callers in findAdGroups skip the group expansion.
            if (namingEnumeration.hasMoreElements()) {
                SearchResult searchResult =  namingEnumeration.next();
								// Appended rather than set, so the caller's builder must start
								// empty for the DN to come out whole.
								nameInNamespace.append(searchResult.getNameInNamespace());
                Attributes attributes = searchResult.getAttributes();
                if (attributes != null) {
                    for (NamingEnumeration<? extends Attribute> ae = attributes.getAll(); ae.hasMore();) {
                        Attribute attr = ae.next();
                        if (attr.getID().equals("objectSid;binary")) {
                            userSid = (byte[]) attr.get(0);
                            continue;
                        }
                        if (attr.getID().equals("primaryGroupID")) {
                            primaryGroupId = (String) attr.get(0);
                            continue;
                        }
                        if(attr.getID().equals("memberOf")){
                            // Each memberOf value is a group DN; the set drops duplicates.
                            for(NamingEnumeration e = attr.getAll(); e.hasMore();){
                                dnGroups.add(e.next().toString());
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any error, including a failed cast, is logged so the caller still gets whatever DN
            // and groups were collected before it.
            LOG.error("Error when retrieving primary groups", t);
        } finally {
            if (namingEnumeration != null) {
                try {
                    namingEnumeration.close();
                } catch (Throwable t) {
                    LOG.error("Error when closing namingEnumeration", t);
                }
            }
        }

        // Returning here when no memberOf values were collected also skips the primary-group
        // lookup, so the primary group is only added alongside at least one other group.
        if(dnGroups.size() <= 0){
            return;
        }
				
        if(userSid == null || primaryGroupId == null){
            return;
        }

        String primaryGroupName = null;
        // IN_CHAIN asks for the primary group's sAMAccountName and RECURSIVE for its DN, matching
        // the kind of value each mode keeps; for TOKEN_GROUPS neither branch runs.
        if("IN_CHAIN".equals(readAdGroupsType)){
            primaryGroupName = getPrimaryGroupForTheSearchUser(userSid, primaryGroupId, true);
        }

        if("RECURSIVE".equals(readAdGroupsType)){
            primaryGroupName = getPrimaryGroupForTheSearchUser(userSid, primaryGroupId, false);
        }

        if(primaryGroupName != null){
            dnGroups.add(primaryGroupName);
        }
    }

    /**
     * Renders the binary SID as a dash-separated string starting with S and the first byte, then
     * reads each sub-authority from four bytes starting at offset 8, lowest byte first;
     * sub-authority bytes D2 04 00 00 become -1234. These strings are what
     * resolveGroupsSidsToSamAccountNames puts into its objectSid filter.
     */
    private String binarySidToStringSid(byte[] SID) {
        String strSID = "S";
        long version = SID[0];
        strSID = strSID + "-" + Long.toString(version);
        long authority = SID[4];
        for (int i = 0; i < 4; i++) {
            authority <<= 8;
            authority += SID[4 + i] & 0xFF;
        }
        strSID = strSID + "-" + Long.toString(authority);
        long count = SID[2];
        count <<= 8;
        count += SID[1] & 0xFF;
        for (int j = 0; j < count; j++) {
            long rid = SID[11 + j * 4] & 0xFF;
            for (int k = 1; k < 4; k++) {
                rid <<= 8;
                rid += SID[11 - k + j * 4] & 0xFF;
            }
            strSID = strSID + "-" + Long.toString(rid);
        }
        return strSID;
    }

    /**
     * Given a list of objectSids of groups, resolves each to its respective sAMAccountName and returns that list
     */
    private Set<String> resolveGroupsSidsToSamAccountNames(final Set<String> sids) {
        // Empty when the context is missing or nothing resolves; names found before a failed
        // search step are kept.
        Set<String> groups = new HashSet<String>();

        if (context == null) {
            return groups;
        }

        SearchControls searchCtls = new SearchControls();
		searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		searchCtls.setReturningAttributes(new String[]{"sAMAccountName"});

        String searchBase = sharepointPropertiesWrapper.ldapSearchBase;
        StringBuffer groupsSearchFilter = new StringBuffer();
        // All SIDs go into one OR filter so a single search resolves them, e.g. two SIDs give
        // (|(objectSid=S-...)(objectSid=S-...)); the strings are inserted without ldapEscape, and
        // binarySidToStringSid only produces S, digits and dashes.
        groupsSearchFilter.append("(|");
        for (String sid : sids) {
            groupsSearchFilter.append("(objectSid="+sid+")");
        }
        groupsSearchFilter.append(")");

        NamingEnumeration<SearchResult> ldapResults = null;
        try{
            ldapResults = context.search(searchBase, groupsSearchFilter.toString(), searchCtls);
            while (ldapResults.hasMoreElements()) {
                SearchResult sr = ldapResults.next();
                Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    Attribute attr = attrs.get("sAMAccountName");
                    if(attr != null) {
                        String samAccountName = (String)attr.get();
                        if (samAccountName != null) {
                            groups.add(samAccountName);
                        }
                    }
                }
            }
        } catch (NamingException e) {
            LOG.error("Failed to resolve objectSids to samAccountNames", e);
        } finally {
            try {
                if (null != ldapResults)
                    ldapResults.close();
            } catch (NamingException e) {
                LOG.error("Exception during clean up of ldap results", e);
            }
        }
        return groups;
    }

    /**
     * Reads tokenGroups from the user's own entry, which AD computes from all the user's group
     * memberships, nested and primary included, and then resolves those SIDs to names. AD returns
     * this computed attribute only for a base-object search, hence OBJECT_SCOPE with the user's DN
     * as search base.
     */
    private Set<String> getGroupsUsingTokenGroups(String dn) {
        SearchControls searchCtls = new SearchControls();
        searchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);
        searchCtls.setReturningAttributes(new String[]{"tokenGroups;binary"});

        NamingEnumeration<SearchResult> ldapResults = null;

        Set<String> sids =  new HashSet<String>();
        if (context == null) {
            return sids;
        }

        try {
            // The DN serves as the search base, so any '/' in it is escaped first; the filter only
            // confirms the entry is a user.
            ldapResults = context.search(escapeRemainingCharsFromDN(dn), "(objectClass=user)", searchCtls);
            while (ldapResults.hasMoreElements()) {
                SearchResult sr = ldapResults.next();
                Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    for (NamingEnumeration<? extends Attribute> ae = attrs.getAll(); ae.hasMore();) {
                        Attribute attr = ae.next();
                        // Every value of every returned attribute is cast to a binary SID, which
                        // holds because only tokenGroups;binary was requested.
                        for (NamingEnumeration<?> e = attr.getAll(); e.hasMore(); ) {
                            byte[] sid = (byte[]) e.next();
                            sids.add(binarySidToStringSid(sid));
                        }
                    }
                }
            }
        }
        catch(NamingException e){
            LOG.error("Failed to retrieve token groups for the user : ["+dn+"]", e);
        }finally {
            try {
                if (null != ldapResults)
                    ldapResults.close();
            } catch (NamingException e) {
                LOG.error("Exception during clean up of ldap results", e);
            }
        }

        // Resolution is a second search over the configured search base, not under the user's DN.
        return resolveGroupsSidsToSamAccountNames(sids);
    }

    // The '/' sign in the DN needs to be escaped before the DN is used as a search base.
    @VisibleForTesting
    String escapeRemainingCharsFromDN(String searchBase){
        // In the replacement string the four backslashes of the Java literal produce a single
        // backslash, so CN=A/B,DC=example becomes CN=A\/B,DC=example.
        searchBase = searchBase.replaceAll("/", "\\\\/");
        return searchBase;
    }

    private String createSearchFilterForInChainQuery(String dn){
        // The extensible match on member asks AD to follow member links transitively, so groups
        // reached through nesting match too; the DN is escaped as a filter value, e.g. a ( in it
        // becomes \28.
        StringBuffer filter = new StringBuffer().append("(member:1.2.840.113556.1.4.1941:="+ ldapEscape(dn) +")");
        return filter.toString();
    }

    /**
     * Returns sAMAccountNames of the groups that contain the user directly or through nesting,
     * without a domain prefix, which findAdGroups adds.
     */
    private Set<String> getGroupsUsingInChainQuery(String dn){

        SearchControls searchCtls = makeSearchControls("sAMAccountName");
        String searchFilter = createSearchFilterForInChainQuery(dn);
        String searchBase = sharepointPropertiesWrapper.ldapSearchBase;
        Set<String> result = new HashSet<String>();
        if (context == null) {
            return result;
        }

        NamingEnumeration<SearchResult> ldapResults = null;
        try {
            ldapResults = context.search(searchBase, searchFilter, searchCtls);
            while (ldapResults.hasMoreElements()) {
                SearchResult sr = ldapResults.next();
                Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    String samAccountName = (String)attrs.get("sAMAccountName").get();
                    if (samAccountName != null) {
                        result.add(samAccountName);
                    }
                }
            }
            //No need to map domain here. The caller will map the domain.
        } catch (NamingException ne) {
            LOG.error("Failed to retrieve all groups for the user name using IN_CHAIN rule: ["+dn+"]", ne);
        } finally {
            try {
                if (null != ldapResults) ldapResults.close();
            } catch (NamingException e) {
                LOG.error("Exception during clean up of ldap results", e);
            }
        }
        return result;
    }

    private String createSearchFilterForParentGroups(String groupName){
        StringBuffer filter = new StringBuffer().append("(&(objectClass=group)(distinguishedName="+ldapEscape(groupName)+"))");
        return filter.toString();
    }
    /**
     * Returns DNs of the groups this group is a direct member of, read from its memberOf values; a
     * DN with no matching group entry gives an empty set.
     */
    private Set<String> getAllParentGroupsForTheGroup(String groupName){
        Set<String> parentGroups = new HashSet<String>();

        if (context == null) {
            return parentGroups;
        }

        SearchControls searchCtls = makeSearchControls("memberOf");
        String searchFilter = createSearchFilterForParentGroups(groupName);
        String searchBase = sharepointPropertiesWrapper.ldapSearchBase;
        NamingEnumeration<SearchResult> ldapResults = null;
        try {
            ldapResults = context.search(searchBase, searchFilter, searchCtls);
            while (ldapResults.hasMoreElements()) {
                SearchResult sr = ldapResults.next();
                Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    try {
                        // A failure while reading one entry's values is logged and the loop moves
                        // on to the next result.
                        for (NamingEnumeration<? extends Attribute> ae = attrs.getAll(); ae.hasMore();) {
                            Attribute attr = ae.next();
                            for (NamingEnumeration<?> e = attr.getAll(); e.hasMore(); ) {
                                parentGroups.add(e.next().toString());
                            }
                        }
                    } catch (NamingException e) {
                        LOG.error("Exception while retrieving parent groups for the group ["+groupName+"]", e);
                    }
                }
            }
        }catch(NamingException ne){
            LOG.error("Failed to retrieve parent groups for the group name : ["+groupName+"]", ne);
        } finally {
            try {
                if(null != ldapResults) {
                    ldapResults.close();
                }
            } catch (NamingException e) {
                LOG.error("Exception during clean up of ldap results.", e);
            }
        }
        return parentGroups;
    }

    // Collects the group and all its ancestor groups recursively, skipping groups already visited.
    private void getAllParentGroups(String groupName, Set<String> parentGroupsInfo){

        // The group is recorded before its parents are fetched, so a cycle such as A member of B
        // member of A ends when B finds A already present; starting at A with parents {B}, the set
        // ends as {A, B}.
        if(groupName != null){
            parentGroupsInfo.add(groupName);
            Set<String> parentGroups = getAllParentGroupsForTheGroup(groupName);
            for(String group : parentGroups){
                if(!parentGroupsInfo.contains(group)){
                    getAllParentGroups(group,parentGroupsInfo);
                }
            }
        }
    }

    /**
     * Resolves group DNs to sAMAccountNames in one OR search, escaping each DN as a filter value.
     * Entries without the attribute are logged and left out, so the result can be smaller than the
     * input.
     */
    private Set<String> resolveDnsToSamAccountNames(Set<String> distinguishedNames){
        Set<String> result = new HashSet<String>();

        if (context == null) {
            return result;
        }

        SearchControls searchCtls = makeSearchControls("sAMAccountName");
        StringBuffer filter = new StringBuffer("(|");
        for(String dn:distinguishedNames){
            filter.append("(distinguishedName=").append(ldapEscape(dn)).append(")");
        }
        filter.append(")");

        String searchBase = sharepointPropertiesWrapper.ldapSearchBase;
        NamingEnumeration<SearchResult> ldapResults = null;
        try {
            ldapResults = context.search(searchBase, filter.toString(), searchCtls);
            while (ldapResults.hasMoreElements()) {
                SearchResult sr = ldapResults.next();
                Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    try {
                        Attribute sAMAccountName = attrs.get("sAMAccountName");
                        if (sAMAccountName != null && sAMAccountName.size() != 0) {
                            result.add(sAMAccountName.get(0).toString());
                        } else {
                            LOG.warn("Could not establish sAMAccountName for ["+sr.getNameInNamespace()+"]");
                        }
                    } catch (NamingException e) {
                        LOG.error("Exception while retrieving group names. Search filter ["+filter+"]", e);
                    }
                }
            }
        } catch (NamingException ne) {
            LOG.error("Exception while retrieving group names. Search filter ["+filter+"]", ne);
        } finally {
            try {
                if (null != ldapResults) {
                    ldapResults.close();
                }
            } catch (NamingException e) {
                LOG.error("Exception during clean up of ldap results.", e);
            }
        }
        return result;
    }

    /**
     * Returns AD groups as Group objects named DOMAIN\GROUP in upper case, each followed by its
     * SharePoint ancestors when doSharepointGroups is true; an unrecognized ldapReadGroupType
     * gives an empty list.
     */
    public List<Group> findAdGroups(String user, boolean doSharepointGroups) {
        if (context == null) {
            return Collections.emptyList();
        }
        Set<String> adGroups;
        // Switching on a String throws NullPointerException when ldapReadGroupType is null, so the
        // property must be set.
        switch (sharepointPropertiesWrapper.ldapReadGroupType) {
            case "TOKEN_GROUPS":
                final StringBuilder nameInNamespace = new StringBuilder();
                Set<String> dnGroups = new HashSet<String>();
                // Only the user's DN is used in this mode; if the user is not found the builder
                // stays empty and no groups are returned.
                getPrimaryGroupByUser(user, sharepointPropertiesWrapper.ldapReadGroupType, nameInNamespace, dnGroups);
                if (nameInNamespace.length() > 0) {
                    adGroups = getGroupsUsingTokenGroups(nameInNamespace.toString());
                } else {
                    adGroups = new HashSet<>();
                }
                break;
            case "IN_CHAIN":
                final StringBuilder nameInNamespaceInChain = new StringBuilder();
                Set<String> dnGroupsInChain = new HashSet<String>();
                // The groups come only from the transitive query on the user's DN; dnGroupsInChain
                // is filled but not read afterwards.
                getPrimaryGroupByUser(user, sharepointPropertiesWrapper.ldapReadGroupType, nameInNamespaceInChain, dnGroupsInChain);
                if (nameInNamespaceInChain.length() > 0) {
                    adGroups = getGroupsUsingInChainQuery(nameInNamespaceInChain.toString());
                } else {
                    adGroups = new HashSet<>();
                }
                break;
            case "RECURSIVE":
                final StringBuilder nameInNamespaceRecursive = new StringBuilder();
                Set<String> dnGroupsRecursive = new HashSet<String>();
                getPrimaryGroupByUser(user, sharepointPropertiesWrapper.ldapReadGroupType, nameInNamespaceRecursive, dnGroupsRecursive);
                //Retrieve the parent information in recursive way
                Set<String> resultGroupsDns = new HashSet<String>();
                // Each direct group DN is expanded upward; the shared set keeps each ancestor once
                // even when several direct groups lead to it.
                for (String groupName : dnGroupsRecursive) {
                    getAllParentGroups(groupName, resultGroupsDns);
                }
                //Retrieve the group names using resultGroupsDns
                adGroups = resolveDnsToSamAccountNames(resultGroupsDns);
                break;
            default:
                adGroups = new HashSet<String>();
                break;
        }

        // Iteration follows the HashSet, so groups come back in no fixed order, each AD group
        // directly followed by its SharePoint ancestors.
        List<Group> allGroups = new ArrayList<>();
        for (String adGroup : adGroups) {
            Group group = new Group();
            // Example: domain example and group Sales give EXAMPLE\SALES, used as name, login name
            // and ACL name alike.
            group.name = sharepointPropertiesWrapper.domain.toUpperCase() + "\\" + adGroup.toUpperCase();
            // all logon name and acl name should be the same for ad groups
            group.loginName = group.nameInAcl = group.name;
            group.sharepointGroup = false;
            allGroups.add(group);
            if (doSharepointGroups) {
                try {
                    // The flag passed here is true, unlike the false in findSharepointGroups; a
                    // failure is logged as a warning and only this group's ancestors are lost.
                    List<Group> sharepointAncestors = userGroupService.getGroupCollectionFromUser(group.loginName, true);
                    allGroups.addAll(sharepointAncestors);
                } catch (Exception e) {
                    LOG.warn(sharepointPropertiesWrapper.domain + "\\" + adGroup + " does not have sharepoint ancestors", e);
                }
            }
        }
        return allGroups;
    }

    /**
     * Adds the claims prefix the login lacks and asks SharePoint for the user's groups; any
     * exception yields an empty list, so callers cannot tell a failure from a user with no groups.
     */
    public List<Group> findSharepointGroups(boolean isSharepoint2010OrEarlier, String loginName) {
        String claimsPrefix = "";
        if(!sharepointPropertiesWrapper.sharepointOnline && !isSharepoint2010OrEarlier && !loginName.contains("i:0#.w|")) {
            claimsPrefix = "i:0#.w|";
        } else if (sharepointPropertiesWrapper.sharepointOnline && !loginName.contains("i:0#.f|membership|")){
            claimsPrefix = "i:0#.f|membership|";
        }

        try {
            return userGroupService.getGroupCollectionFromUser(claimsPrefix + loginName, false);
        } catch (Exception e) {
            // This error code is the case named below and is logged only in diagnostic mode; every
            // other error is always logged.
            if (StringUtils.contains(e.getMessage(), "0x80131600")) {
                // No profile in SharePoint
                if (sharepointPropertiesWrapper.diagnosticMode) {
                    LOG.info("Could not get SharePoint groups for loginName " + claimsPrefix + loginName + " because cannot find the user profile in SharePoint.");
                }
            } else {
                LOG.error("Error trying to get sharepoint groups for loginName {}", loginName, e);
            }

            return Lists.newArrayList();
        }
    }

    /**
     * Closes the shared context; the field is not set to null and initialized is not reset.
     */
    public void close() {
        try {
            if (context != null)
                context.close();
        } catch (NamingException e) {
            LOG.error("Could not close ldap context", e);
        }
    }

    /**
     * Walks down from a group through nested child groups depth first, appending one Group per
     * newly seen child to groupList. A null visited starts a fresh set, and the starting group is
     * marked before its children are fetched so a nesting cycle back to it stops.
     */
    public void getADGroupMembers(String groupDistinguishedName,
                                    List<User> usersList,
                                    List<Group> groupList,
                                    Set<String> visited) throws NamingException{
        if (visited == null) {
            visited = new HashSet<>();
        }

        visited.add(groupDistinguishedName);
        Map<String, String> nestedGroups = getNestedGroups(groupDistinguishedName);

        if (sharepointPropertiesWrapper.diagnosticMode) {
            LOG.info("Nested groups for " + groupDistinguishedName + "\n" + nestedGroups.toString());
        }

        for(String currentNestedGroup : nestedGroups.keySet()){

            // A child already visited, through a cycle or a second parent, is neither added again
            // nor descended into.
            if (!visited.contains(currentNestedGroup)) {
                // add group information to the groupList
                Group group = new Group();
                group.name = nestedGroups.get(currentNestedGroup);
                group.loginName =  group.name;
                // The domain is upper-cased but the group name keeps the case AD returned, e.g.
                // EXAMPLE\Sales.
                group.nameInAcl = sharepointPropertiesWrapper.domain.toUpperCase() + "\\" + nestedGroups.get(currentNestedGroup);
                groupList.add(group);

                // Recursive call to get the nested groups of this group
                getADGroupMembers(currentNestedGroup, usersList, groupList, visited);
            }
        }
    }

    /**
     * Returns the people whose memberOf holds this exact DN, that is direct members only;
     * getADGroupMembers is what reaches nested groups.
     */
    public List<User> getGroupUsers(String groupDistinguishedName) throws NamingException{
        List<User> response = new ArrayList<>();

        if (context == null) {
            return response;
        }

        SearchControls searchCtrls = new SearchControls();
        searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchCtrls.setReturningAttributes(GROUP_USERS_ATTRIBUTES);

        // String.valueOf turns a null DN into the text null rather than throwing.
        String filter = "(&(memberOf=" + ldapEscape(String.valueOf(groupDistinguishedName)) + ")(objectClass=person))";

        NamingEnumeration values = context.search(sharepointPropertiesWrapper.ldapSearchBase, filter, searchCtrls);

        while (values.hasMoreElements()) {
            SearchResult searchResult = (SearchResult) values.next();
            Attributes attrs = searchResult.getAttributes();
            if (null !=  attrs) {
                for(NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements();){
                    Attribute attribute = (Attribute) ae.next();
                    if (attribute.getID().equals("cn")) {
                        User user = new User();
                        user.name =  (String) attribute.get();
                        // Example: cn Reader in domain example gives the ACL name
                        // SP_ALLOW_USER_EXAMPLE\Reader, while the user name stays Reader.
                        user.nameInAcl = "SP_ALLOW_USER_" + sharepointPropertiesWrapper.domain.toUpperCase() + "\\" + attribute.get();
                        response.add(user);
                    }
                }
            }
        }

        return response;
    }

    /* This method will retrieve the sAMAccountName and distinguishedName of the nested groups (children) of groupDistinguishedName.
     * The distinguishedName will be used as key and the sAMAccountName as value in the response maps.
     * The  distinguishedName of groupDistinguishedName will not be in the response.
     */
    public Map<String, String> getNestedGroups(String groupDistinguishedName) throws NamingException{
        // Keys are DNs, so two child groups with the same sAMAccountName in different places stay
        // separate.
        Map<String, String> response = new HashMap<>();

        if (context == null) {
            return response;
        }

        SearchControls searchCtrls = new SearchControls();
        searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchCtrls.setReturningAttributes(NESTED_GROUPS_ATTRIBUTES);

        // Matches groups whose memberOf holds this DN, that is direct children only; recursion is
        // left to getADGroupMembers.
        String filter = "(&(memberOf=" + ldapEscape(String.valueOf(groupDistinguishedName)) + ")(objectClass=group))";

        NamingEnumeration values = context.search(sharepointPropertiesWrapper.ldapSearchBase, filter, searchCtrls);

        while (values.hasMoreElements()) {
            SearchResult sr = (SearchResult) values.next();
            Attributes attrs = sr.getAttributes();
            if (null !=  attrs) {
                String distinguishedName = null;
                String sAMAccountName = null;
                for(NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements();){
                    Attribute atr = (Attribute) ae.next();
                    String attributeID = atr.getID();
                    if (attributeID.equals("distinguishedName")) {
                        distinguishedName = (String) atr.get();
                    }

                    if (attributeID.equals("sAMAccountName")) {
                        sAMAccountName =  (String) atr.get();
                    }
                }

                // An entry lacking one of the two attributes is stored with a null key or null
                // value.
                response.put(distinguishedName, sAMAccountName);
            }
        }

        return response;
    }

    /*
     * The input groupName like DOMAIN\GROUP_NAME
     * Where DOMAIN represents the domain GROUP_NAME represents the name
     * This method will return the value of distinguishedName
     */
    public String getDistinguishedName(String groupName) throws NamingException {
        // Returns null without a context or when no group matches.
        if (context == null) {
            return null;
        }

        // Only the part after the first backslash is kept, so EXAMPLE\Sales becomes Sales; a name
        // without a backslash is searched as given.
        if(groupName.contains("\\")){
            //Remove the "domain\\" portion from the string
            int indexOf = groupName.indexOf("\\");
            groupName = groupName.substring(indexOf+1);
        }

        SearchControls searchCtrls = new SearchControls();
        searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchCtrls.setReturningAttributes(DISTINGUISHED_NAME_ATTRIBUTES);

        // Matches on the name attribute of group-category objects after escaping filter
        // characters.
        String filter = "(&(objectCategory=group)(name=" + ldapEscape(groupName) + "))";

        NamingEnumeration values = context.search(sharepointPropertiesWrapper.ldapSearchBase, filter, searchCtrls);
        String distinguishedName = null;
        while (values.hasMoreElements()) {
            SearchResult sr = (SearchResult) values.next();
            Attributes attrs = sr.getAttributes();
            if (null !=  attrs) {
                for(NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements();) {
                    Attribute atr = (Attribute) ae.next();
                    String attributeID = atr.getID();
                    if (attributeID.equals("distinguishedName")) {
                        distinguishedName = (String) atr.get();
                        // The first match is returned. Other groups with the same name are
                        // ignored, and the search is closed.
                        values.close();
                        return distinguishedName;
                    }
                }
            }
        }

        return distinguishedName;
    }
    
    /**
     * Logs each group changed at or after the given time together with its whenChanged value and
     * returns nothing; failures are logged, never thrown.
     */
    public void getLdapGroupChangesSince(final DateTime sinceUtc) {

        if (context == null) {
            return;
        }

        final SearchControls searchCtrls = new SearchControls();
        searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchCtrls.setReturningAttributes(new String[]{ "whenChanged" });

        // whenChanged is compared as generalized time, so the instant is printed as fourteen
        // digits followed by .0Z; the pattern prints in the DateTime's own zone, so the value must
        // already be in UTC for the Z suffix to hold.
        String searchFilter = String.format("(&(objectClass=group)(whenChanged>=%s.0Z))", DateTimeFormat.forPattern("yyyyMMddHHmmss").print(sinceUtc));

        NamingEnumeration<SearchResult> namingEnumeration = null;
        try {
            namingEnumeration = context.search(sharepointPropertiesWrapper.ldapSearchBase, searchFilter, searchCtrls);
            while (namingEnumeration.hasMoreElements()) {
                SearchResult searchResult = namingEnumeration.next();
                Attributes attributes = searchResult.getAttributes();
                if (attributes != null) {
                    for (NamingEnumeration<? extends Attribute> ae = attributes.getAll(); ae.hasMore();) {
                        Attribute attr = ae.next();
                        // One line is logged per returned attribute, with only whenChanged
                        // requested.
                        LOG.info("Group {} found with whenChanged={}", searchResult.getNameInNamespace(), attr.get(0));
                    }
                }
            }
        } catch(Throwable t) {
            LOG.error("Error when retrieving group changes", t);
        } finally {
            if (namingEnumeration != null) {
                try {
                    namingEnumeration.close();
                } catch (Throwable t) {
                    LOG.error("Error when closing namingEnumeration", t);
                }
            }
        }
    }

    /**
     * Reflects only init() and setInitialized, not whether the context is currently open.
     */
    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

}
