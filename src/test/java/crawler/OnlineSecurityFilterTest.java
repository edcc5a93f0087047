/*
 * Runs SharePoint Online security trimming end to end. It starts a SharePoint server, a TLS login
 * server, a proxy in front of it and an Active Directory server, all on free ports. It then crawls
 * the Online trimming datasource into a temporary Solr collection that keeps only id and acls_ss,
 * builds the query-time filter for one user, and queries with it. One injector and one
 * SolrClientFactory serve both the crawl and the filter, so the filter sees the user-group sidecar
 * the crawl wrote. Everything started before the try is stopped in its finally, and the JVM-wide
 * truststore property is cleared there as well.
 */
package crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Scopes;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.anda.SharepointSecurityFilter;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.control.CrawlController;
import crawler.fetch.Fetcher;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ldap.ActiveDirectoryServer;
import standin.online.LoginProxy;
import standin.online.LoginServer;
import standin.sharepoint.SharePointServer;

/** An Online trimming crawl, then the query-time filter for an Online user, as the host runs them. */
class OnlineSecurityFilterTest {
  @TempDir
  Path dir;

  @Test
  @SuppressWarnings("unchecked")
  void theFilterForAnOnlineUserAdmitsExactlyHerDocuments() throws Exception {
    // Both the SharePoint server and the login server read the same farm file; port 0 picks a free
    // port, which is read back later with port().
    Path farm = Paths.get("stubs/farm-online.json");
    SharePointServer online = new SharePointServer(farm, 0);
    LoginServer login = new LoginServer(farm, 0, dir.resolve("tls"));
    // The proxy forwards to the login server's port; its own port goes into f.proxyPort below, so
    // the fetcher reaches the login server through it.
    LoginProxy proxy = new LoginProxy(0, login.port());
    // the Online users' AD side is the on-premises directory
    ActiveDirectoryServer ad = new ActiveDirectoryServer(Paths.get("stubs/farm.json"), 0);
    // Solr data goes under the per-test temporary directory, so every run starts with no
    // collections.
    SolrClientFactory solr = new SolrClientFactory(dir.resolve("solr"));
    // The fetcher's config view and SharepointSecurityFilter both come from this injector; binding
    // as singletons gives them the same SearchClusterComponent and FusionClient.
    Injector injector = Guice.createInjector(binder -> {
      binder.bind(SolrClientFactory.class).toInstance(solr);
      binder.bind(SearchClusterComponent.class).in(Scopes.SINGLETON);
      binder.bind(FusionClient.class).in(Scopes.SINGLETON);
    });
    online.start();
    login.start();
    proxy.start();
    ad.start();
    // The truststore written under dir/tls lets HTTPS connections accept the login server's
    // certificate; this property is global to the JVM, which is why finally clears it.
    System.setProperty("javax.net.ssl.trustStore", LoginServer.trustStore(dir.resolve("tls")).toString());
    try {
      // The trailing slash matters, because every expected URL below is built by appending a
      // relative path to base.
      String base = "http://127.0.0.1:" + online.port() + "/";
      DataSource dataSource = DataSource.load(Paths.get("stubs/datasource-online-trimming.json"));
      Map<String, Object> properties = dataSource.getProperties();
      // The overrides point the datasource at this run's ports; the nested trimming object is
      // assumed to load as a mutable Map.
      properties.put("startLinks", List.of(base));
      properties.put("f.proxyPort", proxy.port());
      ((Map<String, Object>) properties.get("enable_security_trimming")).put("f.ldap_port", ad.port());
      // Merges the overrides with the schema defaults of the datasource's own type, so the view
      // below sees every key the fetcher reads.
      dataSource.setProperties(Crawler.crawlProperties(dataSource, Crawler.type(dataSource.getType())));

      // the crawl, breadth first; each content goes into the collection with its acls_ss
      CrawlConfig.View<Fetcher> view = new CrawlConfig(dataSource.getId(), dataSource.getProperties(), injector)
          .getFetcherView();
      // validateConfig must come before init, and the crawl status must be RUNNING before any
      // fetch.
      Fetcher fetcher = new SharepointFetcher();
      fetcher.validateConfig(view);
      fetcher.init(view);
      view.getCrawlStatus().setStatus(CrawlController.Status.RUNNING);
      // The collection named by the datasource must exist before documents can be added to it.
      solr.createCollection(dataSource.getCollection());
      SolrClient collection = solr.getSolrServer(dataSource.getCollection());
      Set<String> seen = new HashSet<>();
      // An empty db map means every URL is new; the error handler turns any fetch failure into a
      // test failure that names the URL.
      Crawler.fetchAll(fetcher, new String[] {base}, new HashMap<>(), (url, content) -> {
        seen.add(url);
        SolrInputDocument doc = new SolrInputDocument();
        doc.setField("id", url);
        // Only acls_ss is copied, because that is the only field the security filter matches
        // against.
        doc.setField("acls_ss", content.getFields().get("acls_ss"));
        collection.add(doc);
      }, (url, e) -> { throw new AssertionError(url, e); });
      // Without a commit the added documents are not visible to the query below.
      collection.commit();
      view.getCrawlStatus().setStatus(CrawlController.Status.FINISHED);
      fetcher.shutdown();

      // alice: as a user (budget), through her SharePoint group from the sidecar (the site), through an AD group
      // she is in by nesting (roadmap: engineers); not the sales site, shared with bob only
      String filter = injector.getInstance(SharepointSecurityFilter.class)
          .buildSecurityFilter(dataSource, new Subject("alice@contoso.example"), null).getFilter();
      Set<Object> admitted = new HashSet<>();
      // 100 rows is more than the nine documents, so every match comes back in one page.
      for (SolrDocument doc : collection.query(new SolrQuery("*:*").addFilterQuery(filter).setRows(100))
          .getResults()) {
        admitted.add(doc.getFirstValue("id"));
      }
      // Nine contents were crawled, but only the six listed below are admitted; the other three
      // are denied to this user.
      assertEquals(9, seen.size());
      // List URLs carry a literal space while document URLs keep %20, matching the ids the fetcher
      // emitted; the filter is passed as the failure message.
      assertEquals(Set.of(base, base + "Shared Documents/Forms/AllItems.aspx", base + "Lists/Events/AllItems.aspx",
          base + "Lists/Events/DispForm.aspx?ID=1", base + "Shared%20Documents/roadmap.txt",
          base + "Shared%20Documents/budget.txt"), admitted, filter);
    } finally {
      // Cleanup runs in reverse order of start, and runs even when an assertion fails.
      System.clearProperty("javax.net.ssl.trustStore");
      solr.close();
      ad.stop();
      proxy.stop();
      login.stop();
      online.stop();
    }
  }
}
