/*
 * Runs on-premises security-trimming crawls against one SharePointServer and one
 * ActiveDirectoryServer. For the whole class both servers serve a single temporary copy of the
 * sample farm. Each test uses its own datasource id, so its sidecar collection sp_usr_grp_<id> and
 * its cached filters stay apart. The tests cover acls_ss on crawled content, the sidecar across a
 * recrawl, LDAP credential validation, the query-time filter against a real collection, the local
 * and global filter caches, the version-dependent authenticated-users group, and the reset
 * command. Tests that edit the farm restore it in finally. Each write sets a later modification
 * time than any write before it.
 */
package crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Scopes;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.anda.AndaConnector;
import com.ixsadex.connectors.anda.SharepointSecurityFilter;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.control.CrawlController;
import crawler.fetch.Fetcher;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ldap.ActiveDirectoryServer;
import standin.sharepoint.SharePointServer;

/** Crawls of the sample trimming datasource against the SharePoint and AD stand-ins, as the host runs them. */
class SecurityTrimmingCrawlTest {
  /**
   * Allow-term prefixes found in acls_ss values; expected values are a prefix followed by the
   * upper-cased group or user name.
   */
  private static final String G = "SP_ALLOW_GROUP_CORP\\";
  private static final String U = "SP_ALLOW_USER_CORP\\";
  /**
   * Static, so all tests share one temporary directory and the farm copy and Solr data inside it.
   */
  @TempDir
  static Path dir;
  private static Path farm;
  private static SharePointServer sharepoint;
  private static ActiveDirectoryServer ad;
  private static Injector injector;
  private static String base;

  @BeforeAll
  static void start() throws Exception {
    // The copy lets tests rewrite the farm without touching stubs/farm.json; both servers read
    // this same copy.
    farm = Files.copy(Paths.get("stubs/farm.json"), dir.resolve("farm.json"));
    sharepoint = new SharePointServer(farm, 0);
    sharepoint.start();
    ad = new ActiveDirectoryServer(farm, 0);
    ad.start();
    base = "http://127.0.0.1:" + sharepoint.port() + "/";
    // Bound as an instance, so later getInstance calls, including the one in stop(), return this
    // same factory.
    SolrClientFactory solr = new SolrClientFactory(dir.resolve("solr"));
    injector = Guice.createInjector(binder -> {
      binder.bind(SolrClientFactory.class).toInstance(solr);
      binder.bind(SearchClusterComponent.class).in(Scopes.SINGLETON);
      binder.bind(FusionClient.class).in(Scopes.SINGLETON);
    });
  }

  @AfterAll
  static void stop() {
    sharepoint.stop();
    ad.stop();
    injector.getInstance(SolrClientFactory.class).close();
  }

  /** The sample trimming datasource on the stand-ins, with trimming overrides and the schema defaults filled in. */
  @SuppressWarnings("unchecked")
  private static DataSource dataSource(String id, int ldapPort, Map<String, Object> trimming) throws Exception {
    // Reloaded on every call, so changes made to one test's datasource never leak into another.
    DataSource dataSource = DataSource.load(Paths.get("stubs/datasource-trimming.json"));
    dataSource.setId(id);
    dataSource.getProperties().put("startLinks", List.of(base));
    // The LDAP port is set before the overrides are applied, so a caller's trimming map can
    // replace any nested key, including the port.
    Map<String, Object> container = (Map<String, Object>) dataSource.getProperties().get("enable_security_trimming");
    container.put("f.ldap_port", ldapPort);
    container.putAll(trimming);
    // The type is fixed as "sharepoint"; its schema defaults fill every key the loaded file leaves
    // out.
    dataSource.setProperties(Crawler.crawlProperties(dataSource, Crawler.type("sharepoint")));
    return dataSource;
  }

  /**
   * Takes the LDAP port as a parameter so that validation can be pointed at a different directory
   * server.
   */
  private static CrawlConfig.View<Fetcher> view(String id, int ldapPort) throws Exception {
    return new CrawlConfig(id, dataSource(id, ldapPort, Map.of()).getProperties(), injector).getFetcherView();
  }

  /** One crawl from the start link, as the host runner's; each content's acls_ss by URL. */
  private static Map<String, Set<Object>> crawl(String id) throws Exception {
    CrawlConfig.View<Fetcher> view = view(id, ad.port());
    Fetcher fetcher = new SharepointFetcher();
    fetcher.validateConfig(view);
    fetcher.init(view);
    view.getCrawlStatus().setStatus(CrawlController.Status.RUNNING);
    Map<String, Set<Object>> acls = new HashMap<>();
    Crawler.fetchAll(fetcher, new String[] {base}, new HashMap<>(),
        (url, content) -> acls.put(url, new HashSet<>(content.getFields().getOrDefault("acls_ss", List.of()))),
        (url, e) -> { throw new AssertionError(url, e); });
    view.getCrawlStatus().setStatus(CrawlController.Status.FINISHED);
    fetcher.shutdown();
    return acls;
  }

  /** The datasource's sidecar documents: groups by login name. */
  private static Map<Object, Set<Object>> sidecar(String id) throws Exception {
    // Reads the sidecar collection sp_usr_grp_<id> filtered by ds_id_s, at most 100 users; if a
    // login_name_s repeats, the later document wins.
    Map<Object, Set<Object>> users = new HashMap<>();
    for (SolrDocument doc : injector.getInstance(SolrClientFactory.class).getSolrServer("sp_usr_grp_" + id)
        .query(new SolrQuery("ds_id_s:" + id).setRows(100)).getResults()) {
      users.put(doc.getFirstValue("login_name_s"), new HashSet<>(doc.getFieldValues("groups_ss")));
    }
    return users;
  }

  @Test
  void crawledContentCarriesTheFarmPermissions() throws Exception {
    Map<String, Set<Object>> acls = crawl("acls");
    // SharePoint groups, the AD group inside Portal Members, the site admin
    Set<Object> portal = Set.of(G + "PORTAL OWNERS", G + "PORTAL MEMBERS", G + "PORTAL VISITORS", G + "ENGINEERS",
        U + "SPADMIN");
    // The site, its list view and an attachment inherit the site's permissions, so all three carry
    // the same set.
    assertEquals(portal, acls.get(base));
    assertEquals(portal, acls.get(base + "Lists/Announcements/AllItems.aspx"));
    assertEquals(portal, acls.get(base + "Lists/Announcements/Attachments/1/floor-plan.txt"));
    // an item with its own permissions: an AD group and a user, plus the site admin
    assertEquals(Set.of(G + "ENGINEERS", U + "BOB", U + "SPADMIN"),
        acls.get(base + "Lists/Announcements/DispForm.aspx?ID=4"));
    // another site collection: an AD group added to the site directly, its own admin
    assertEquals(Set.of(U + "HRADMIN", G + "HR MEMBERS", G + "ENGINEERS", G + "HR-TEAM"), acls.get(base + "sites/hr/"));
    // Every crawled URL must carry at least one allow term.
    assertFalse(acls.containsValue(Set.of()), "content without acls_ss: " + acls);
  }

  @Test
  void sidecarHoldsEachUsersGroupsAndDropsRemovedUsers() throws Exception {
    // Kept so that finally can put the farm back even if an assertion fails in between.
    String original = Files.readString(farm);
    try {
      crawl("users");
      Map<Object, Set<Object>> users = sidecar("users");
      // Group names in the sidecar are domain-qualified and upper-cased; they include nested AD
      // groups and SharePoint groups alike. Logins are in claims form.
      assertEquals(Set.of("CORP\\DEVELOPERS", "CORP\\ENGINEERS", "CORP\\STAFF", "CORP\\HR-TEAM", "CORP\\DOMAIN USERS",
          "CORP\\PORTAL MEMBERS", "CORP\\HR MEMBERS"), users.get("I:0#.W|CORP\\ALICE"));
      assertEquals(Set.of("CORP\\STAFF", "CORP\\DOMAIN USERS", "CORP\\PORTAL VISITORS"), users.get("I:0#.W|CORP\\BOB"));
      // Five users are expected after the first crawl.
      assertEquals(5, users.size());
      // carol leaves the farm, bob leaves Portal Visitors
      Files.writeString(farm, original.replaceAll("(?m)^.*Carol Clark.*\n", "").replace("[\"CORP\\\\bob\"]", "[]"));
      // The modification time is pushed five seconds ahead so the rewritten file is newer than the
      // one the first crawl saw.
      Files.setLastModifiedTime(farm, FileTime.fromMillis(System.currentTimeMillis() + 5000));
      crawl("users");
      users = sidecar("users");
      // The recrawl must replace stale entries, not only add: bob loses Portal Visitors, and the
      // removed user drops out, leaving four logins.
      assertEquals(Set.of("CORP\\STAFF", "CORP\\DOMAIN USERS"), users.get("I:0#.W|CORP\\BOB"));
      assertEquals(Set.of("I:0#.W|CORP\\ALICE", "I:0#.W|CORP\\BOB", "I:0#.W|CORP\\HRADMIN", "I:0#.W|CORP\\SPADMIN"),
          users.keySet());
    } finally {
      Files.writeString(farm, original);
      // Restored with a later timestamp than the edit above, so the restored content is newer
      // again.
      Files.setLastModifiedTime(farm, FileTime.fromMillis(System.currentTimeMillis() + 10000));
    }
  }

  @Test
  void validateConfigChecksTheLdapCredentials() throws Exception {
    // the AD account of the crawl user gets another password than the SharePoint one
    String account = "\"sAMAccountName\": \"spcrawl\", \"password\": ";
    // The replace needs the exact spacing of the farm JSON; only the directory account's password
    // changes, and the farm copy that SharePoint serves keeps the original.
    Path other = Files.writeString(dir.resolve("other.json"),
        Files.readString(farm).replace(account + "\"Crawl-Pass-1\"", account + "\"Other-1\""));
    ActiveDirectoryServer otherAd = new ActiveDirectoryServer(other, 0);
    otherAd.start();
    try {
      // Validation must fail, with the LDAP bind failure as the cause, before any crawl starts.
      CrawlConfigException e = assertThrows(CrawlConfigException.class,
          () -> new SharepointFetcher().validateConfig(view("bad", otherAd.port())));
      assertEquals("Authentication failed for LDAP", e.getCause().getMessage());
    } finally {
      otherAd.stop();
    }
  }

  /**
   * Result of the one crawl of datasource "filter"; null until the first filterCrawl() call.
   */
  private static Map<String, Set<Object>> filterCrawl;

  /** The crawl of datasource "filter" (contents' acls_ss and its sidecar), made once for the filter tests. */
  private static synchronized Map<String, Set<Object>> filterCrawl() throws Exception {
    // Synchronized lazy initialisation; if the crawl throws, the field stays null and the next
    // caller crawls again.
    return filterCrawl != null ? filterCrawl : (filterCrawl = crawl("filter"));
  }

  /** The query user's filter, built as the query pipeline does. */
  private static SecurityFilter build(SharepointSecurityFilter filter, String id, String user,
      Map<String, Object> trimming) throws Exception {
    // Builds a fresh datasource with these trimming overrides on every call, so the filter's
    // settings come only from the arguments.
    return filter.buildSecurityFilter(dataSource(id, ad.port(), trimming), new Subject(user), null);
  }

  private static String build(String id, String user, Map<String, Object> trimming) throws Exception {
    return build(injector.getInstance(SharepointSecurityFilter.class), id, user, trimming).getFilter();
  }

  /** The filter's allow terms, unescaped: the acls_ss values it admits. */
  private static Set<String> allow(String filter) {
    // Takes the text between the first '(' and the first ')', splits it on " OR ", then drops each
    // backslash escape. For example, (SP_ALLOW_GROUP_CORP\\HR\ MEMBERS OR x) gives
    // SP_ALLOW_GROUP_CORP\HR MEMBERS and x.
    return Arrays.stream(filter.substring(filter.indexOf('(') + 1, filter.indexOf(')')).split(" OR "))
        .map(term -> term.replaceAll("\\\\(.)", "$1")).collect(Collectors.toSet());
  }

  @Test
  void filterAdmitsExactlyEachUsersDocuments() throws Exception {
    Map<String, Set<Object>> acls = filterCrawl();
    SolrClientFactory solr = injector.getInstance(SolrClientFactory.class);
    // Each crawled URL becomes a document with only id and acls_ss, which is all the filter needs.
    solr.createCollection("contents");
    SolrClient contents = solr.getSolrServer("contents");
    for (Map.Entry<String, Set<Object>> content : acls.entrySet()) {
      SolrInputDocument doc = new SolrInputDocument();
      doc.setField("id", content.getKey());
      doc.setField("acls_ss", content.getValue());
      contents.add(doc);
    }
    contents.commit();
    // from the farm: HR is its own site collection; design.txt is for owners and engineers; item 4 adds bob
    Set<String> hr = acls.keySet().stream().filter(url -> url.startsWith(base + "sites/hr/")).collect(Collectors.toSet());
    Set<String> portal = new HashSet<>(acls.keySet());
    portal.removeAll(hr);
    Set<String> bob = new HashSet<>(portal);
    bob.remove(base + "Shared%20Documents/Specs/design.txt");
    // Three spellings of bob's login, qualified, bare and claims-style, must all admit the same
    // set, and alice must see every URL.
    Map<String, Set<String>> expected = Map.of("CORP\\alice", acls.keySet(), "hradmin", hr, "CORP\\spadmin", portal,
        "CORP\\bob", bob, "bob", bob, "i:0#.w|corp\\bob;;;bob", bob);
    for (Map.Entry<String, Set<String>> user : expected.entrySet()) {
      String filter = build("filter", user.getKey(), Map.of());
      Set<String> admitted = new HashSet<>();
      contents.query(new SolrQuery("*:*").addFilterQuery(filter).setRows(100)).getResults()
          .forEach(doc -> admitted.add((String) doc.getFirstValue("id")));
      // The filter text is in the message, so a mismatch shows the terms that caused it.
      assertEquals(user.getValue(), admitted, user.getKey() + ": " + filter);
    }
  }

  @Test
  void groupsComeFromTheSidecarOrFromLdapAndSharePoint() throws Exception {
    filterCrawl();
    // The space inside a group name is escaped with a backslash in the filter, as is the domain
    // separator.
    String sidecar = build("filter", "CORP\\alice", Map.of());
    assertTrue(sidecar.contains("SP_ALLOW_GROUP_CORP\\\\HR\\ MEMBERS"), sidecar);
    // no domain given: the sidecar's login name gives CORP, not the datasource's domain
    DataSource other = dataSource("filter", ad.port(), Map.of());
    // A bare login with f.domain set to OTHER must give the identical filter, which shows that the
    // domain comes from the sidecar's login name.
    other.getProperties().put("f.domain", "OTHER");
    assertEquals(sidecar, injector.getInstance(SharepointSecurityFilter.class)
        .buildSecurityFilter(other, new Subject("alice"), null).getFilter());
    // without the user-group cache, datasource "ldap" (never crawled) gets the same groups from AD and SharePoint
    assertEquals(sidecar, build("ldap", "CORP\\alice", Map.of("f.user_group_cache", false)));
    // with it, a failure (no sidecar collection) gives the filter that matches nothing
    assertEquals("-*:*", build("ldap", "CORP\\alice", Map.of()));
  }

  @Test
  void localAndGlobalFilterCaches() throws Exception {
    filterCrawl();
    SharepointSecurityFilter filter = injector.getInstance(SharepointSecurityFilter.class);
    Map<String, Object> local = Map.of("f.security_filter_cache", true);
    SecurityFilter cached = build(filter, "filter", "bob", local);
    // With the local cache on, a second identical request returns the very same object.
    assertSame(cached, build(filter, "filter", "bob", local));
    // the local cache is per datasource: "none" has no sidecar
    assertEquals("-*:*", build(filter, "none", "bob", local).getFilter());
    // Uncached calls return equal text but a new object each time.
    SecurityFilter uncached = build(filter, "filter", "bob", Map.of());
    assertEquals(cached.getFilter(), uncached.getFilter());
    assertNotSame(uncached, build(filter, "filter", "bob", Map.of()));
    // After uncached calls, turning the cache back on yields a new object, so the uncached request
    // dropped the cached entry.
    assertNotSame(cached, build(filter, "filter", "bob", local), "turning the cache off dropped it");
    // the global cache's key has the collection, not the datasource
    filter = injector.getInstance(SharepointSecurityFilter.class);
    Map<String, Object> global = Map.of("f.security_filter_cache", true, "f.global_security_filter_cache", true);
    SecurityFilter shared = build(filter, "filter", "bob", global);
    // Both datasources load the same file and so share a collection; because the global cache keys
    // on the collection, "none" gets bob's cached filter despite having no sidecar.
    assertSame(shared, build(filter, "none", "bob", global));
  }

  @Test
  void sharePoint2010UsersAreAuthenticatedUsersLaterOnesEveryone() throws Exception {
    // Live LDAP and SharePoint lookups make the filter follow the farm's current version without a
    // recrawl.
    Map<String, Object> ldap = Map.of("f.user_group_cache", false);
    Set<String> later = allow(build("v14", "CORP\\alice", ldap));
    // remove returning true proves that EVERYONE was present for the version starting with 15.
    assertTrue(later.remove(G + "EVERYONE"), later.toString());
    String original = Files.readString(farm);
    try {
      // Switching the farm to a version starting with 14 must swap EVERYONE for AUTHENTICATED
      // USERS and leave every other term unchanged.
      Files.writeString(farm, original.replace("\"15.0.0.4420\"", "\"14.0.0.7015\""));
      Files.setLastModifiedTime(farm, FileTime.fromMillis(System.currentTimeMillis() + 20000));
      later.add("SP_ALLOW_GROUP_NT AUTHORITY\\AUTHENTICATED USERS");
      assertEquals(later, allow(build("v14", "CORP\\alice", ldap)));
    } finally {
      Files.writeString(farm, original);
      Files.setLastModifiedTime(farm, FileTime.fromMillis(System.currentTimeMillis() + 30000));
    }
  }

  /** Runs a host runner command; what it printed. */
  private static String run(Callable<Integer> command) throws Exception {
    // Captures stdout in UTF-8 and requires exit code 0; System.out is restored in finally even
    // when the command throws.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream out = System.out;
    System.setOut(new PrintStream(bytes, true, "UTF-8"));
    try {
      assertEquals(0, command.call());
    } finally {
      System.setOut(out);
    }
    return bytes.toString("UTF-8");
  }

  @Test
  void resetClearsTheSidecarAndTheCrawlDb() throws Exception {
    // Points the host commands at a data directory under the temporary folder; cleared afterwards
    // so other tests keep the default.
    System.setProperty(SolrClientFactory.DATA_DIR_PROPERTY, dir.resolve("data").toString());
    try {
      DataSource dataSource = dataSource("reset", ad.port(), Map.of());
      // The first crawl indexes five users. The second sees nothing changed. Reset empties the
      // sidecar and deletes the crawl db directory, so the next crawl fetches everything again.
      assertTrue(run(() -> Crawler.crawl(dataSource)).contains("sp_usr_grp_reset: 5 users"));
      assertTrue(run(() -> Crawler.crawl(dataSource)).contains(" unmodified "));
      String reset = run(() -> Crawler.reset(dataSource));
      assertTrue(reset.contains("sp_usr_grp_reset: 0 users"), reset);
      assertFalse(Files.exists(AndaConnector.crawlDbDir("reset")));
      String again = run(() -> Crawler.crawl(dataSource));
      assertFalse(again.contains(" unmodified "), again);
      assertTrue(again.contains("sp_usr_grp_reset: 5 users"), again);
    } finally {
      System.clearProperty(SolrClientFactory.DATA_DIR_PROPERTY);
    }
  }
}
