package crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Scopes;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.control.CrawlController;
import crawler.fetch.Fetcher;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ldap.ActiveDirectoryServer;
import standin.sharepoint.SharePointServer;

/** Crawls of the sample trimming datasource against the SharePoint and AD stand-ins, as the host runs them. */
class SecurityTrimmingCrawlTest {
  private static final String G = "SP_ALLOW_GROUP_CORP\\";
  private static final String U = "SP_ALLOW_USER_CORP\\";
  @TempDir
  static Path dir;
  private static Path farm;
  private static SharePointServer sharepoint;
  private static ActiveDirectoryServer ad;
  private static Injector injector;
  private static String base;

  @BeforeAll
  static void start() throws Exception {
    farm = Files.copy(Paths.get("stubs/farm.json"), dir.resolve("farm.json"));
    sharepoint = new SharePointServer(farm, 0);
    sharepoint.start();
    ad = new ActiveDirectoryServer(farm, 0);
    ad.start();
    base = "http://127.0.0.1:" + sharepoint.port() + "/";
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

  @SuppressWarnings("unchecked")
  private static CrawlConfig.View<Fetcher> view(String id, int ldapPort) throws Exception {
    DataSource dataSource = DataSource.load(Paths.get("stubs/datasource-trimming.json"));
    dataSource.getProperties().put("startLinks", List.of(base));
    ((Map<String, Object>) dataSource.getProperties().get("enable_security_trimming")).put("f.ldap_port", ldapPort);
    return new CrawlConfig(id, Crawler.crawlProperties(dataSource, Crawler.type("sharepoint")), injector)
        .getFetcherView();
  }

  /** One crawl breadth first from the start link; each content's acls_ss by URL. */
  private static Map<String, Set<Object>> crawl(String id) throws Exception {
    CrawlConfig.View<Fetcher> view = view(id, ad.port());
    Fetcher fetcher = new SharepointFetcher();
    fetcher.validateConfig(view);
    fetcher.init(view);
    view.getCrawlStatus().setStatus(CrawlController.Status.RUNNING);
    Map<String, Set<Object>> acls = new HashMap<>();
    Deque<String[]> queue = new ArrayDeque<>(List.<String[]>of(new String[]{base, null}));
    while (!queue.isEmpty()) {
      String[] next = queue.poll();
      Content content = fetcher.fetch(next[0], 0L, next[1]);
      acls.put(next[0], new HashSet<>(content.getFields().getOrDefault("acls_ss", List.of())));
      content.getLinks().forEach((link, signature) -> {
        if (!acls.containsKey(link) && queue.stream().noneMatch(q -> q[0].equals(link))) {
          queue.add(new String[]{link, signature});
        }
      });
    }
    view.getCrawlStatus().setStatus(CrawlController.Status.FINISHED);
    fetcher.shutdown();
    return acls;
  }

  /** The datasource's sidecar documents: groups by login name. */
  private static Map<Object, Set<Object>> sidecar(String id) throws Exception {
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
    assertEquals(portal, acls.get(base));
    assertEquals(portal, acls.get(base + "Lists/Announcements/AllItems.aspx"));
    assertEquals(portal, acls.get(base + "Lists/Announcements/Attachments/1/floor-plan.txt"));
    // an item with its own permissions: an AD group and a user, plus the site admin
    assertEquals(Set.of(G + "ENGINEERS", U + "BOB", U + "SPADMIN"),
        acls.get(base + "Lists/Announcements/DispForm.aspx?ID=4"));
    // another site collection: an AD group added to the site directly, its own admin
    assertEquals(Set.of(U + "HRADMIN", G + "HR MEMBERS", G + "ENGINEERS", G + "HR-TEAM"), acls.get(base + "sites/hr/"));
    assertFalse(acls.containsValue(Set.of()), "content without acls_ss: " + acls);
  }

  @Test
  void sidecarHoldsEachUsersGroupsAndDropsRemovedUsers() throws Exception {
    String original = Files.readString(farm);
    try {
      crawl("users");
      Map<Object, Set<Object>> users = sidecar("users");
      assertEquals(Set.of("CORP\\DEVELOPERS", "CORP\\ENGINEERS", "CORP\\STAFF", "CORP\\HR-TEAM", "CORP\\DOMAIN USERS",
          "CORP\\PORTAL MEMBERS", "CORP\\HR MEMBERS"), users.get("I:0#.W|CORP\\ALICE"));
      assertEquals(Set.of("CORP\\STAFF", "CORP\\DOMAIN USERS", "CORP\\PORTAL VISITORS"), users.get("I:0#.W|CORP\\BOB"));
      assertEquals(5, users.size());
      // carol leaves the farm, bob leaves Portal Visitors
      Files.writeString(farm, original.replaceAll("(?m)^.*Carol Clark.*\n", "").replace("[\"CORP\\\\bob\"]", "[]"));
      Files.setLastModifiedTime(farm, FileTime.fromMillis(System.currentTimeMillis() + 5000));
      crawl("users");
      users = sidecar("users");
      assertEquals(Set.of("CORP\\STAFF", "CORP\\DOMAIN USERS"), users.get("I:0#.W|CORP\\BOB"));
      assertEquals(Set.of("I:0#.W|CORP\\ALICE", "I:0#.W|CORP\\BOB", "I:0#.W|CORP\\HRADMIN", "I:0#.W|CORP\\SPADMIN"),
          users.keySet());
    } finally {
      Files.writeString(farm, original);
      Files.setLastModifiedTime(farm, FileTime.fromMillis(System.currentTimeMillis() + 10000));
    }
  }

  @Test
  void validateConfigChecksTheLdapCredentials() throws Exception {
    // the AD account of the crawl user gets another password than the SharePoint one
    String account = "\"sAMAccountName\": \"spcrawl\", \"password\": ";
    Path other = Files.writeString(dir.resolve("other.json"),
        Files.readString(farm).replace(account + "\"Crawl-Pass-1\"", account + "\"Other-1\""));
    ActiveDirectoryServer otherAd = new ActiveDirectoryServer(other, 0);
    otherAd.start();
    try {
      CrawlConfigException e = assertThrows(CrawlConfigException.class,
          () -> new SharepointFetcher().validateConfig(view("bad", otherAd.port())));
      assertEquals("Authentication failed for LDAP", e.getCause().getMessage());
    } finally {
      otherAd.stop();
    }
  }
}
