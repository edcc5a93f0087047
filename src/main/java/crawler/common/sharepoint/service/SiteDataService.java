/*
 * Every remote read goes through getContent or getListCollection. Each one starts an asynchronous
 * SOAP call inside call(), waits on the response wrapper, and returns the first content node as a
 * DOM Element. Each public get method fetches that Element and hands it to a process method, which
 * only parses a given Element. Site users, site groups, top-site admins and the nestedGroups cache
 * are supplied by the caller. processAcls reads all of them and fills nestedGroups, which persists
 * across calls. Failures in the public fetches are logged with the endpoint and rethrown
 * unchanged.
 */
package crawler.common.sharepoint.service;

import crawler.common.sharepoint.exception.SharepointHttpException;
import crawler.common.sharepoint.exception.SharepointNotFoundException;
import crawler.common.sharepoint.stubs.sitedata.GetContentResponse;
import crawler.common.sharepoint.stubs.sitedata.GetListCollectionResponse;
import crawler.common.sharepoint.stubs.sitedata.ObjectType;
import crawler.common.sharepoint.stubs.sitedata.SiteData;
import crawler.common.sharepoint.stubs.sitedata.SiteDataSoap;
import crawler.common.sharepoint.util.SharepointConstants;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SharepointItem;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SharepointResponseWrapper;
import crawler.common.sharepoint.wrapper.Site;
import crawler.common.sharepoint.wrapper.User;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Wraps the SiteData SOAP service: site collections, lists of a site, and the metadata and ACL of
 * a site, list or list item.
 */
public class SiteDataService extends BaseService<SiteDataSoap> {
  private static final Logger LOG = LoggerFactory.getLogger(SiteDataService.class);
  /**
   * processGetListsOrLibraries keeps a list only when its BaseType attribute equals one of these
   * four values exactly.
   */
  private static final List<String> LIST_TYPES = Arrays.asList(SharepointConstants.GENERIC_LIST,
      SharepointConstants.DOCUMENT_LIBRARY, SharepointConstants.SURVEY, SharepointConstants.ISSUE);
  /**
   * Only these Metadata attributes are copied. One that is absent is skipped rather than stored as
   * an empty string.
   */
  private static final List<String> SITE_METADATA = Arrays.asList(SharepointConstants.TITLE,
      SharepointConstants.LASTMODIFIED, "DefaultHomePage", "ID");
  /** The ViewListItems bit of a SharePoint permission mask. */
  private static final int VIEW_LIST_ITEMS_BIT = 0;

  /**
   * soap, endpoint, endpointAddress and sharepointPropertiesWrapper, used below, come from
   * BaseService, which is given the SiteData.asmx path and the port type here.
   */
  public SiteDataService(String endpoint, SharepointPropertiesWrapper sharepointPropertiesWrapper) {
    super(endpoint, SiteDataSoap.class, "_vti_bin/SiteData.asmx", SiteData.SERVICE, sharepointPropertiesWrapper);
  }

  /**
   * The arguments go to GetContent unchanged, and objectId, folderUrl and itemId may be null, as
   * the virtual-server call shows. An empty content list fails with IndexOutOfBoundsException, and
   * a first node that is not an element fails with ClassCastException.
   */
  private Element getContent(ObjectType objectType, String objectId, String folderUrl, String itemId,
                             boolean retrieveChildItems, boolean securityOnly) throws Exception {
    return call(() -> {
      SharepointResponseWrapper<GetContentResponse> sharepointResponseWrapper =
          new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
      Future<?> response = soap.getContentAsync(objectType, objectId, folderUrl, itemId, retrieveChildItems,
          securityOnly, sharepointResponseWrapper);
      // The wrapper is the async handler, so its response field is read only after waitForResponse
      // returns.
      waitForResponse(sharepointResponseWrapper, response);
      return (Element) sharepointResponseWrapper.response.getGetContentResult().getContent().get(0);
    });
  }

  /**
   * The site collections of the web application: its content databases, then the sites of each.
   */
  public List<Site> getSitesFromSiteCollections() throws Exception {
    try {
      List<Site> sites = new ArrayList<>();
      // The virtual-server content lists the content databases only. Sites come from one further
      // GetContent per database, so N databases cost N+1 requests.
      NodeList databases = getContent(ObjectType.VIRTUAL_SERVER, null, null, null, false, false)
          .getElementsByTagName("ContentDatabase");
      for (int i = 0; i < databases.getLength(); i++) {
        String databaseId = ((Element) databases.item(i)).getAttribute("ID");
        // retrieveChildItems is true so that the database content includes its Site elements. A
        // failure in any database aborts the whole result, and no partial list is returned.
        sites.addAll(processGetSites(getContent(ObjectType.CONTENT_DATABASE, databaseId, null, null, true, false)));
      }
      return sites;
    } catch (Exception e) {
      LOG.error("Error at getSitesFromSiteCollections for endpoint: " + endpointAddress);
      throw e;
    }
  }

  /**
   * getElementsByTagName searches at any depth in document order, so nested Site elements are
   * included too. Titles are not set here.
   */
  public List<Site> processGetSites(Element contentDatabase) {
    List<Site> sites = new ArrayList<>();
    NodeList nodeList = contentDatabase.getElementsByTagName(SharepointConstants.SITE);
    for (int i = 0; i < nodeList.getLength(); i++) {
      Site site = new Site();
      site.url = ((Element) nodeList.item(i)).getAttribute(SharepointConstants.URL);
      if (!site.url.endsWith("/")) {
        site.url += "/";
      }
      sites.add(site);
    }
    return sites;
  }

  /**
   * The site's lists as returned by GetListCollection ({@code <Lists><List .../></Lists>}).
   */
  public Element getListCollection() throws Exception {
    try {
      // This uses the same wait-then-read pattern as getContent, but for GetListCollection, which
      // takes no arguments and always covers this service's site.
      return call(() -> {
        SharepointResponseWrapper<GetListCollectionResponse> sharepointResponseWrapper =
            new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
        Future<?> response = soap.getListCollectionAsync(sharepointResponseWrapper);
        waitForResponse(sharepointResponseWrapper, response);
        return (Element) sharepointResponseWrapper.response.getGetListCollectionResult().getContent().get(0);
      });
    } catch (Exception e) {
      LOG.error("Error at getListCollection for endpoint: " + endpointAddress);
      throw e;
    }
  }

  /**
   * The site's lists and libraries of the base types the fetcher crawls.
   */
  public List<ListOrLibrary> getListsOrLibraries() throws Exception {
    return processGetListsOrLibraries(getListCollection());
  }

  /**
   * Document order is kept. relativeUrl holds the DefaultViewUrl, which is the URL of a view page
   * rather than the list's root folder.
   */
  public List<ListOrLibrary> processGetListsOrLibraries(Element lists) {
    List<ListOrLibrary> listsOrLibraries = new ArrayList<>();
    NodeList nodeList = lists.getElementsByTagName(SharepointConstants.NS1_LIST);
    for (int i = 0; i < nodeList.getLength(); i++) {
      Element list = (Element) nodeList.item(i);
      ListOrLibrary listOrLibrary = new ListOrLibrary();
      listOrLibrary.id = list.getAttribute("InternalName");
      listOrLibrary.type = list.getAttribute(SharepointConstants.BASE_TYPE);
      listOrLibrary.relativeUrl = list.getAttribute(SharepointConstants.DEFAULT_VIEW_URL);
      // A missing DefaultViewUrl reads as "" and excludes the list, just as an unlisted BaseType
      // does. Such lists are logged only in diagnostic mode.
      if (LIST_TYPES.contains(listOrLibrary.type) && !listOrLibrary.relativeUrl.isEmpty()) {
        listsOrLibraries.add(listOrLibrary);
      } else if (sharepointPropertiesWrapper.diagnosticMode) {
        LOG.info("Skipping list {} of type {}", list.getAttribute(SharepointConstants.TITLE), listOrLibrary.type);
      }
    }
    return listsOrLibraries;
  }

  /**
   * The ID of the list whose folder holds relativeUrl (a server-relative URL of one of its views or
   * pages).
   */
  public String getListIdByUrl(String relativeUrl) throws Exception {
    String id = processGetListIdByUrl(getListCollection(), relativeUrl);
    if (id == null) {
      throw new SharepointNotFoundException("No list found at " + relativeUrl + " of " + endpoint);
    }
    return id;
  }

  /**
   * The first list in document order whose folder contains relativeUrl wins, not the longest
   * match. Returns null when none matches.
   */
  public String processGetListIdByUrl(Element lists, String relativeUrl) {
    NodeList nodeList = lists.getElementsByTagName(SharepointConstants.NS1_LIST);
    for (int i = 0; i < nodeList.getLength(); i++) {
      Element list = (Element) nodeList.item(i);
      String viewUrl = list.getAttribute(SharepointConstants.DEFAULT_VIEW_URL);
      // a library's views are under <library>/Forms/, a list's directly under the list folder
      String folder = viewUrl.contains("/Forms/") ? viewUrl.substring(0, viewUrl.indexOf("/Forms/"))
          : viewUrl.substring(0, Math.max(viewUrl.lastIndexOf('/'), 0));
      // The empty folder is skipped, because "" + "/" would match every root-relative URL.
      // Appending "/" stops "/sites/a/Lists/Tasks" from matching "/sites/a/Lists/Tasks2/x.aspx".
      // Comparisons ignore case.
      if (!folder.isEmpty() && (relativeUrl.equalsIgnoreCase(folder)
          || StringUtils.startsWithIgnoreCase(relativeUrl, folder + "/"))) {
        return list.getAttribute("InternalName");
      }
    }
    return null;
  }

  /**
   * Reads a site's or list's content: its metadata into metadata (Title, LastModified,
   * DefaultHomePage, ID) unless it is null, and its ACL into acls unless it is null.
   */
  public void getContentBySiteOrList(UserGroupService userGroupService, ObjectType objectType, String objectId,
                                     String folderUrl, String itemId, boolean retrieveChildItems, boolean securityOnly,
                                     Map<String, Object> metadata, Map<String, Object> acls,
                                     Map<String, User> siteUsers, Map<String, Group> siteGroups,
                                     Map<String, Map<String, Object>> nestedGroups,
                                     Map<String, Set<SharepointItem>> siteAdmins) throws Exception {
    try {
      // One GetContent call serves both metadata and ACL. A null map skips its part, but the call
      // is still made.
      Element content = getContent(objectType, objectId, folderUrl, itemId, retrieveChildItems, securityOnly);
      if (metadata != null) {
        processSiteOrListMetadata(content, metadata);
      }
      if (acls != null) {
        processAcls(content, userGroupService, acls, siteUsers, siteGroups, nestedGroups, siteAdmins);
      }
    } catch (Exception e) {
      LOG.error("Error at getContentBySiteOrList for " + objectType + " " + objectId + " and endpoint: " + endpointAddress);
      throw e;
    }
  }

  /**
   * Reads a list item's content: its ows_ fields into metadata and its ACL into acls unless it is
   * null; an item that is gone fails with "z:row Element Not Found in Node List".
   */
  public void getContentByListItem(UserGroupService userGroupService, ObjectType objectType, String objectId,
                                   String folderUrl, String itemId, boolean retrieveChildItems, boolean securityOnly,
                                   Map<String, Object> metadata, Map<String, Object> acls,
                                   Map<String, User> siteUsers, Map<String, Group> siteGroups,
                                   Map<String, Map<String, Object>> nestedGroups,
                                   Map<String, Set<SharepointItem>> siteAdmins) throws Exception {
    try {
      Element content = getContent(objectType, objectId, folderUrl, itemId, retrieveChildItems, securityOnly);
      // This runs even when metadata is null, so a missing z:row throws before any ACL is read. It
      // acts as an existence check on the item.
      processListItemMetadata(content, metadata);
      if (acls != null) {
        processAcls(content, userGroupService, acls, siteUsers, siteGroups, nestedGroups, siteAdmins);
      }
    } catch (Exception e) {
      LOG.error("Error at getContentByListItem for list " + objectId + ", item " + itemId + " and endpoint: " + endpointAddress);
      throw e;
    }
  }

  /**
   * Only the first Metadata element is read, and values are stored as strings. Content without one
   * leaves the map unchanged.
   */
  public void processSiteOrListMetadata(Element content, Map<String, Object> metadata) {
    NodeList nodeList = content.getElementsByTagName("Metadata");
    if (nodeList.getLength() > 0) {
      Element element = (Element) nodeList.item(0);
      for (String name : SITE_METADATA) {
        if (element.hasAttribute(name)) {
          metadata.put(name, element.getAttribute(name));
        }
      }
    }
  }

  public void processListItemMetadata(Element content, Map<String, Object> metadata) throws SharepointHttpException {
    // Only the first row is used.
    NodeList rows = content.getElementsByTagName(SharepointConstants.Z_ROW);
    if (rows.getLength() == 0) {
      throw new SharepointHttpException("z:row Element Not Found in Node List");
    }
    if (metadata != null) {
      NamedNodeMap attributes = rows.item(0).getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
        // Names keep their prefix, so an attribute ows_Title is stored under "ows_Title".
        if (attributes.item(i).getNodeName().startsWith("ows_")) {
          metadata.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
      }
    }
  }

  /**
   * Adds every member of a permission that grants viewing (users, domain groups, SharePoint groups
   * with the AD groups nested in them) and the top-level site's admins to acls.
   */
  public void processAcls(Element content, UserGroupService userGroupService, Map<String, Object> acls,
                          Map<String, User> siteUsers, Map<String, Group> siteGroups,
                          Map<String, Map<String, Object>> nestedGroups, Map<String, Set<SharepointItem>> siteAdmins) {
    // The top site is found once per call and is used both for the nested-group cache key and for
    // the admins added at the end.
    String topSite = findTopSite(siteAdmins);
    NodeList permissions = content.getElementsByTagName("permission");
    for (int i = 0; i < permissions.getLength(); i++) {
      Element permission = (Element) permissions.item(i);
      String memberId = permission.getAttribute(SharepointConstants.MEMBER_ID);
      // A permission whose mask lacks the view bit is skipped before its member is even looked up.
      if (!canView(permission.getAttribute(SharepointConstants.MASK))) {
        continue;
      }
      // Users are checked before groups, so an ID present in both maps resolves to the user.
      // Either map may be null.
      SharepointItem member = siteUsers == null ? null : siteUsers.get(memberId);
      if (member == null && siteGroups != null) {
        member = siteGroups.get(memberId);
      }
      if (member == null) {
        if (sharepointPropertiesWrapper.diagnosticMode) {
          LOG.info("Unknown member {} in the ACL of {}", memberId, endpoint);
        }
        // An unknown member is dropped from the ACL rather than failing the whole item.
        continue;
      }
      addAcl(acls, member);
      if (member instanceof Group && ((Group) member).sharepointGroup) {
        String key = (topSite == null ? endpoint : topSite) + "|" + member.name;
        Map<String, Object> adGroups = nestedGroups.get(key);
        if (adGroups == null) {
          adGroups = new HashMap<>();
          // userGroupService is asked only on a cache miss. An empty result is cached as an empty
          // map, so it is not asked again for that key.
          for (Group adGroup : userGroupService.getNestedADGroupsFromSharepointGroup(member.name)) {
            addAcl(adGroups, adGroup);
          }
          nestedGroups.put(key, adGroups);
        }
        acls.putAll(adGroups);
      }
    }
    if (topSite != null) {
      // Admins of the top site are added whatever the permissions say, and only when a top site
      // was found.
      for (SharepointItem admin : siteAdmins.get(topSite)) {
        addAcl(acls, admin);
      }
    }
  }

  private static void addAcl(Map<String, Object> acls, SharepointItem item) {
    // Keys are type():nameInAcl, so a principal granted through several permissions or nested
    // groups is stored once, and the last item written wins.
    acls.put(item.type() + ":" + item.nameInAcl, item);
  }

  /** A mask (a signed or unsigned 64-bit number) grants viewing when it has ViewListItems. */
  private static boolean canView(String mask) {
    try {
      // BigInteger accepts both unsigned masks above Long.MAX_VALUE, such as 18446744073709551615,
      // and signed ones like -1. testBit works in two's complement, so "1" and "-1" give true and
      // "2" gives false. An empty or non-numeric mask, such as a missing Mask attribute, gives
      // false.
      return new BigInteger(mask.trim()).testBit(VIEW_LIST_ITEMS_BIT);
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /** The top-level site (a key of siteAdmins) this service's site is under: the longest prefix. */
  private String findTopSite(Map<String, Set<SharepointItem>> siteAdmins) {
    String topSite = null;
    if (siteAdmins != null) {
      for (String site : siteAdmins.keySet()) {
        // Each key is passed through fixServiceURL before the case-insensitive prefix test, but
        // the length compared is the raw key's. On equal lengths the key met first in iteration
        // order stays. A null map gives null.
        if (StringUtils.startsWithIgnoreCase(endpoint, SharepointUtil.fixServiceURL(site)) && (topSite == null || site.length() > topSite.length())) {
          topSite = site;
        }
      }
    }
    return topSite;
  }
}
