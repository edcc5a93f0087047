/*
 * Runs SiteDataService's parsers on hand-written XML: list enumeration, list-id lookup by URL,
 * site and item metadata, content-database site collections and ACL resolution. The ACL test wires
 * in a UserGroupService whose nested-group call is overridden to parse a fixed member list and
 * count its calls. That test fills the user, group and site-admin collections from site XML first.
 * processAcls then turns the item's permissions into ACL entries twice with one cache, which shows
 * the nested groups are fetched only once.
 */
package crawler.common.sharepoint.service;

import static crawler.common.sharepoint.service.ListsServiceTest.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import crawler.common.sharepoint.exception.SharepointHttpException;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SharepointItem;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.User;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class SiteDataServiceTest {
  /**
   * Four lists: one has an empty DefaultViewUrl and one is a DiscussionBoard, and the first test
   * expects both to be dropped.
   */
  private static final String LISTS = "<Lists>"
      + "<List InternalName=\"{H1}\" BaseType=\"GenericList\" DefaultViewUrl=\"\"/>"
      + "<List InternalName=\"{D1}\" BaseType=\"DocumentLibrary\" DefaultViewUrl=\"/sites/team/Shared Documents/Forms/AllItems.aspx\"/>"
      + "<List InternalName=\"{L1}\" BaseType=\"GenericList\" DefaultViewUrl=\"/sites/team/Lists/Tasks/AllItems.aspx\"/>"
      + "<List InternalName=\"{B1}\" BaseType=\"DiscussionBoard\" DefaultViewUrl=\"/sites/team/Lists/Talk/AllItems.aspx\"/>"
      + "</Lists>";

  private final SharepointPropertiesWrapper wrapper = new SharepointPropertiesWrapper();
  private final SiteDataService service = new SiteDataService("http://sp/sites/team/sub/", wrapper);

  @Test
  void listsOfCrawledBaseTypesWithADefaultViewAndTheListIdOfAUrl() throws Exception {
    List<ListOrLibrary> lists = service.processGetListsOrLibraries(xml(LISTS));
    // Only the document library and the generic list with a view URL remain, in document order.
    assertEquals(List.of("{D1}:DocumentLibrary", "{L1}:GenericList"),
        lists.stream().map(list -> list.id + ":" + list.type).collect(Collectors.toList()));
    assertEquals("/sites/team/Shared Documents/Forms/AllItems.aspx", lists.get(0).relativeUrl);

    Element collection = xml(LISTS);
    // The lookup ignores case and the page name: a lower-case path ending in Mine.aspx still finds
    // {D1}.
    assertEquals("{D1}", service.processGetListIdByUrl(collection, "/sites/team/shared documents/Forms/Mine.aspx"));
    assertEquals("{L1}", service.processGetListIdByUrl(collection, "/sites/team/Lists/Tasks/AllItems.aspx"));
    // Tasks2 does not match the Tasks list even though it shares the prefix, so the result is
    // null.
    assertNull(service.processGetListIdByUrl(collection, "/sites/team/Lists/Tasks2/AllItems.aspx"));
  }

  @Test
  void siteAndListItemMetadataAndAGoneItem() throws Exception {
    Map<String, Object> site = new HashMap<>();
    // Every Metadata attribute except URL ends up in the map, and the ACL element adds nothing.
    service.processSiteOrListMetadata(xml("<Web><Metadata URL=\"http://sp/sites/team/sub\" Title=\"Sub\""
        + " LastModified=\"2024-03-01 10:00:00Z\" DefaultHomePage=\"SitePages/Home.aspx\" ID=\"{W1}\"/><ACL/></Web>"), site);
    assertEquals(Map.of("Title", "Sub", "LastModified", "2024-03-01 10:00:00Z",
        "DefaultHomePage", "SitePages/Home.aspx", "ID", "{W1}"), site);

    Map<String, Object> item = new HashMap<>();
    // Item metadata is read from the z:row attributes and keeps their ows_ prefix.
    service.processListItemMetadata(xml("<Item><Metadata><scope id=\"{X}\"><z:row xmlns:z=\"#RowsetSchema\""
        + " ows_ID=\"1\" ows_Title=\"Plan\" ows_Modified=\"2024-03-01T10:00:00Z\"/></scope></Metadata></Item>"), item);
    assertEquals(Map.of("ows_ID", "1", "ows_Title", "Plan", "ows_Modified", "2024-03-01T10:00:00Z"), item);

    // Without a z:row the call throws SharepointHttpException before it uses the map, so passing
    // null for the map is enough.
    SharepointHttpException gone = assertThrows(SharepointHttpException.class, () -> service.processListItemMetadata(
        xml("<Item><Metadata><scope id=\"{X}\"/></Metadata><ACL/></Item>"), null));
    assertEquals("z:row Element Not Found in Node List", gone.getMessage());
  }

  @Test
  void siteCollectionsOfAContentDatabaseEndWithASlash() throws Exception {
    assertEquals(List.of("http://sp/", "http://sp/sites/team/"), service.processGetSites(xml(
        "<ContentDatabase><Sites><Site URL=\"http://sp\"/><Site URL=\"http://sp/sites/team/\"/></Sites></ContentDatabase>"))
        .stream().map(s -> s.url).collect(Collectors.toList()));
  }

  @Test
  void aclHoldsViewersWithNestedAdGroupsAndTheTopSiteAdmins() throws Exception {
    // The domain is lower case, yet the expected ACL terms below come out in upper case.
    wrapper.domain = "corp";
    Element members = xml("<GetUserCollectionFromGroup><Users>"
        + "<User ID=\"7\" Name=\"CORP\\engineers\" LoginName=\"CORP\\engineers\" IsDomainGroup=\"True\"/>"
        + "<User ID=\"8\" Name=\"Dave\" LoginName=\"CORP\\dave\"/></Users></GetUserCollectionFromGroup>");
    // An array lets the anonymous subclass increment a counter captured from the test method.
    int[] nestedCalls = {0};
    UserGroupService userGroups = new UserGroupService("http://sp/sites/team/sub/", wrapper) {
      @Override
      public List<Group> getNestedADGroupsFromSharepointGroup(String groupName) {
        // Parses the fixed members element in place of a web-service call and counts each call.
        nestedCalls[0]++;
        return processGetNestedADGroupsFromSharepointGroup(members, groupName);
      }
    };
    Map<String, User> users = new HashMap<>();
    Map<String, Group> groups = new HashMap<>();
    Set<SharepointItem> teamAdmins = new HashSet<>();
    // Fills users and groups from the site's members, and puts the IsSiteAdmin entries, the claims
    // login for alice and OTHER\admins, into teamAdmins.
    userGroups.processGetUsersAndAdGroupsCollectionFromSite(xml("<GetUserCollectionFromSite><Users>"
        + "<User ID=\"1\" Name=\"Bob\" LoginName=\"bob\"/>"
        + "<User ID=\"2\" Name=\"Alice\" LoginName=\"i:0#.w|corp\\alice\" IsSiteAdmin=\"True\"/>"
        + "<User ID=\"3\" Name=\"Carol\" LoginName=\"CORP\\carol\"/>"
        + "<User ID=\"4\" Name=\"sales\" LoginName=\"c:0+.w|s-1-5-21-4\" IsDomainGroup=\"True\"/>"
        + "<User ID=\"6\" Name=\"OTHER\\admins\" LoginName=\"OTHER\\admins\" IsDomainGroup=\"True\" IsSiteAdmin=\"True\"/>"
        + "</Users></GetUserCollectionFromSite>"), users, groups, teamAdmins, null);
    userGroups.processGetGroupCollectionFromSite(xml("<GetGroupCollectionFromSite><Groups>"
        + "<Group ID=\"5\" Name=\"Team Members\" OwnerID=\"2\"/></Groups></GetGroupCollectionFromSite>"), groups, null);
    User rootAdmin = new User();
    rootAdmin.nameInAcl = "CORP\\root";
    // Admins are held per site collection URL. Only the collection containing the service URL is
    // expected to apply, so CORP\root is absent from the results.
    Map<String, Set<SharepointItem>> siteAdmins =
        Map.of("http://sp/", Set.of(rootAdmin), "http://sp/sites/team/", teamAdmins);
    // Cache of nested AD groups per SharePoint group, keyed as site collection URL, a bar, then
    // the group name.
    Map<String, Map<String, Object>> nestedGroups = new HashMap<>();
    // read (viewing), limited access (no viewing), full control, contribute, an unknown member
    Element item = xml("<Item><ACL><permissions><permission memberid=\"1\" mask=\"138612833\"/>"
        + "<permission memberid=\"3\" mask=\"134287360\"/><permission memberid=\"4\" mask=\"-1\"/>"
        + "<permission memberid=\"5\" mask=\"1011028719\"/><permission memberid=\"99\" mask=\"-1\"/></permissions></ACL></Item>");

    // Two passes over the same cache must give the same set without fetching the nested groups
    // again.
    for (int i = 0; i < 2; i++) {
      Map<String, Object> acls = new HashMap<>();
      service.processAcls(item, userGroups, acls, users, groups, nestedGroups, siteAdmins);
      // bob gets the domain added, and the SID-login group appears by its Name, sales. Team
      // Members brings in its domain group engineers, but not the user dave. alice and
      // OTHER\admins come from the site admins. carol's mask and the unknown member 99 add
      // nothing.
      assertEquals(Set.of("SP_ALLOW_USER_CORP\\BOB", "SP_ALLOW_GROUP_CORP\\SALES", "SP_ALLOW_GROUP_CORP\\TEAM MEMBERS",
          "SP_ALLOW_GROUP_CORP\\ENGINEERS", "SP_ALLOW_USER_CORP\\ALICE", "SP_ALLOW_GROUP_OTHER\\ADMINS"),
          new HashSet<>(SharepointUtil.aclsToMetadata(acls)));
    }
    // One fetch across both passes: the second pass is served from nestedGroups.
    assertEquals(1, nestedCalls[0]);
    assertEquals(Set.of("http://sp/sites/team/|Team Members"), nestedGroups.keySet());
  }
}
