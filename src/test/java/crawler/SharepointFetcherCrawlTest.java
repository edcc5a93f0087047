/*
 * Drives SharepointFetcher without security trimming against SharePointServer serving copies of
 * the sample farm. Each fetcher goes through the same validate, init, fetch cycle that the host
 * runner uses. The tests cover validation, crawl output and fields, a recrawl with an incremental
 * db, direct fetches, size limits, missing sites and retries. A retry test puts an HTTP front
 * answering 503 ahead of the server. A client test checks that the connection is released after a
 * failed GET. Every initialised fetcher and every server started is recorded in a static list and
 * closed after all tests. Passing the same db map to a later crawl makes it a recrawl.
 */
package crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.connectors.models.DataSource;
import com.sun.net.httpserver.HttpServer;

import crawler.common.Content;
import crawler.common.Content.Kind;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.sharepoint.client.impl.SharepointClientImpl;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.fetch.Fetcher;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.sharepoint.SharePointServer;

/** Validate, crawl and recrawl through SharepointFetcher as the host runner drives it, against the SharePoint stand-in. */
class SharepointFetcherCrawlTest {
  // Without security trimming init only asks for these two; instances with no Solr behind them keep the test quick.
  private static final Injector INJECTOR = Guice.createInjector(binder -> {
    binder.bind(SearchClusterComponent.class).toInstance(new SearchClusterComponent(null));
    binder.bind(FusionClient.class).toInstance(new FusionClient(null));
  });
  /**
   * Servers started by start(); stopped in stop() after all tests.
   */
  private static final List<SharePointServer> SERVERS = new ArrayList<>();
  /**
   * Fetchers that passed validation; each is shut down in stop().
   */
  private static final List<SharepointFetcher> FETCHERS = new ArrayList<>();

  @TempDir
  static Path dir;
  private static String base;

  @BeforeAll
  static void startStandIn() throws Exception {
    // The base URL has no trailing slash, so the tests append paths that begin with "/".
    base = start(dir.resolve("farm.json"));
  }

  @AfterAll
  static void stop() {
    FETCHERS.forEach(SharepointFetcher::shutdown);
    SERVERS.forEach(SharePointServer::stop);
  }

  /** Starts a stand-in on a free port serving a copy of the sample farm; its base URL. */
  private static String start(Path farm) throws Exception {
    // Files.copy fails if the target already exists, so every call needs a farm path that has not
    // been used before.
    Files.copy(Paths.get("stubs/farm.json"), farm);
    SharePointServer server = new SharePointServer(farm, 0);
    server.start();
    SERVERS.add(server);
    return "http://127.0.0.1:" + server.port();
  }

  /** A fetcher of the sample datasource with these properties, validated and initialised as the host runner does. */
  private static SharepointFetcher fetcher(Map<String, Object> properties, String... startLinks) throws Exception {
    DataSource dataSource = new DataSource();
    dataSource.setId("test");
    dataSource.setType("sharepoint");
    // Credentials and domain come first and properties are put over them, so a test can replace
    // any of them, for example f.password; LinkedHashMap is used because Map.of is immutable.
    Map<String, Object> all = new LinkedHashMap<>(Map.of("startLinks", List.of(startLinks), "f.username", "spcrawl",
        "f.password", "Crawl-Pass-1", "f.domain", "CORP"));
    all.putAll(properties);
    dataSource.setProperties(all);
    // Schema defaults for the "sharepoint" type are merged in before the view is built.
    CrawlConfig.View<Fetcher> view = new CrawlConfig("test", Crawler.crawlProperties(dataSource, Crawler.type("sharepoint")),
        INJECTOR).getFetcherView();
    SharepointFetcher fetcher = new SharepointFetcher();
    // A fetcher is recorded only after validateConfig succeeds, so rejected fetchers are never
    // shut down; init comes after validation.
    fetcher.validateConfig(view);
    FETCHERS.add(fetcher);
    fetcher.init(view);
    return fetcher;
  }

  /** The host runner's crawl from the start link; db (URL to lastModified and signature) is updated. */
  private static Map<String, Content> crawl(Map<String, Map<String, Object>> db, String startLink,
      Map<String, Object> properties) throws Exception {
    Map<String, Content> fetched = new LinkedHashMap<>();
    // The fetcher's own start link is the same single link the crawl starts from; a URL fetched
    // twice keeps only its last content.
    Crawler.fetchAll(fetcher(properties, startLink), new String[] {startLink}, db, fetched::put,
        (url, e) -> { throw new AssertionError(url, e); });
    return fetched;
  }

  private static String text(Content content) {
    // Decodes document bytes as UTF-8 for comparison with the farm's text.
    return new String(content.getBytes(), StandardCharsets.UTF_8);
  }

  @Test
  void validateAcceptsTheSampleAndRejectsAWrongPasswordAndNestedStartLinks() throws Exception {
    // The sample settings pass; a wrong password fails; and a start link nested inside another
    // start link fails.
    fetcher(Map.of(), base + "/");
    assertThrows(CrawlConfigException.class, () -> fetcher(Map.of("f.password", "wrong"), base + "/"));
    assertThrows(CrawlConfigException.class, () -> fetcher(Map.of(), base + "/", base + "/team/"));
    // bulk start links are start links too
    assertThrows(CrawlConfigException.class, () -> fetcher(Map.of("f.bulkStartLinks", base + "/team/"), base + "/"));
  }

  @Test
  void crawlFetchesEverySiteListItemFolderDocumentAndAttachment() throws Exception {
    Map<String, Content> fetched = crawl(new HashMap<>(), base + "/", Map.of());
    // Nineteen contents in total; the three sites are containers rather than documents.
    assertEquals(19, fetched.size());
    for (String site : new String[] {"/", "/team/", "/sites/hr/"}) {
      assertEquals(Kind.CONTAINER, fetched.get(base + site).getKind(), site);
    }
    // A list or library view URL keeps a literal space, while document URLs keep %20.
    assertEquals(List.of("Documents"), fetched.get(base + "/Shared Documents/Forms/AllItems.aspx").getFields().get("title_s"));
    assertEquals(List.of("Tasks"), fetched.get(base + "/team/Lists/Tasks/AllItems.aspx").getFields().get("title_s"));
    Content item = fetched.get(base + "/Lists/Announcements/DispForm.aspx?ID=1");
    // Item columns appear as lower-cased ows_ fields with a type suffix, _s for text and _l for
    // numbers such as the folder's id.
    assertEquals(List.of("Office move"), item.getFields().get("ows_title_s"));
    assertEquals(List.of("High"), item.getFields().get("ows_priority_s"));
    assertEquals(List.of("3"), fetched.get(base + "/Lists/Announcements/Archive").getFields().get("ows_id_l"));
    assertEquals("Chapter 1: working hours. Chapter 2: travel. Chapter 3: equipment.",
        text(fetched.get(base + "/Shared%20Documents/handbook.txt")));
    assertEquals("Every employee has 25 days of paid leave a year.",
        text(fetched.get(base + "/sites/hr/Policies/leave-policy.txt")));
    assertEquals("Floor 1: reception. Floor 2: engineering. Floor 3: HR.",
        text(fetched.get(base + "/Lists/Announcements/Attachments/1/floor-plan.txt")));
    // The zip's entries come back as embedded content, in archive order.
    List<Content> entries = fetched.get(base + "/Shared%20Documents/templates.zip").getEmbeddedContent();
    assertEquals(List.of("Dear customer, ...", "MEMO - to: from: subject:"), List.of(text(entries.get(0)), text(entries.get(1))));
  }

  @Test
  void recrawlReportsUnmodifiedThenTheChangedItemAndTheRemovedDocument() throws Exception {
    // A separate farm copy and server, so the edits below do not change what the other tests
    // crawl.
    Path farm = dir.resolve("recrawl-farm.json");
    String root = start(farm) + "/";
    Map<String, Map<String, Object>> db = new HashMap<>();
    crawl(db, root, Map.of());
    // The second crawl shares the db, so every one of the 19 URLs must be reported as unmodified.
    Map<String, Content> second = crawl(db, root, Map.of());
    assertEquals(19, second.size());
    second.forEach((url, content) -> assertEquals(Kind.UNMODIFIED, content.getKind(), url));

    ObjectMapper mapper = new ObjectMapper();
    ObjectNode json = (ObjectNode) mapper.readTree(farm.toFile());
    // The edits change the title and modified time of the first list's second item, and remove the
    // first item of the second list, which holds handbook.txt.
    ArrayNode lists = (ArrayNode) json.at("/siteCollections/0/lists");
    ((ObjectNode) lists.at("/0/items/1")).put("title", "Holiday closures").put("modified", "2024-04-01T10:00:00Z");
    ((ArrayNode) lists.at("/1/items")).remove(0);
    mapper.writeValue(farm.toFile(), json);
    Map<String, Content> third = crawl(db, root, Map.of());
    // Only the edited item is refetched with new data; the removed document is reported as
    // DELETED, and an untouched item as UNMODIFIED.
    Content changed = third.get(root + "Lists/Announcements/DispForm.aspx?ID=2");
    assertEquals(List.of("Holiday closures"), changed.getFields().get("ows_title_s"));
    assertEquals(Kind.DELETED, third.get(root + "Shared%20Documents/handbook.txt").getKind());
    assertEquals(Kind.UNMODIFIED, third.get(root + "Lists/Announcements/DispForm.aspx?ID=1").getKind());
  }

  @Test
  void withoutASignatureListAndLibraryUrlsAreFetchedAsListsAndOtherUrlsAsSites() throws Exception {
    SharepointFetcher fetcher = fetcher(Map.of(), base + "/");
    // With lastModified 0 and no signature, the URL shape decides: an AllItems.aspx view is
    // fetched as a list or library, with its server template number, and any other URL as a site.
    Content list = fetcher.fetch(base + "/team/Lists/Tasks/AllItems.aspx", 0, null);
    assertEquals(List.of("100"), list.getFields().get("servertemplate_l"));
    // The Tasks list view yields two links.
    assertEquals(2, list.getLinks().size());
    Content library = fetcher.fetch(base + "/sites/hr/Policies/Forms/AllItems.aspx", 0, null);
    assertEquals(List.of("101"), library.getFields().get("servertemplate_l"));
    Content site = fetcher.fetch(base + "/sites/hr", 0, null);
    assertEquals(List.of("Human Resources"), site.getFields().get("title_s"));
    // A signature of type Calendar makes fetch return null.
    assertNull(fetcher.fetch(base + "/", 0, "{\"type\":\"Calendar\"}"));
  }

  @Test
  void sizeLimitsDiscardDocumentsAndAttachments() throws Exception {
    // A 200-byte maximum and a 60-byte minimum: the zip is too large, two small text files are too
    // small, and the handbook is kept as a document.
    Map<String, Content> fetched = crawl(new HashMap<>(), base + "/", Map.of("f.maxSizeBytes", 200, "f.minSizeBytes", 60));
    assertEquals("Too large", fetched.get(base + "/Shared%20Documents/templates.zip").getDiscardReason());
    assertEquals("Too small", fetched.get(base + "/sites/hr/Policies/leave-policy.txt").getDiscardReason());
    assertEquals("Too small", fetched.get(base + "/Lists/Announcements/Attachments/1/floor-plan.txt").getDiscardReason());
    assertEquals(Kind.DOCUMENT, fetched.get(base + "/Shared%20Documents/handbook.txt").getKind());
  }

  @Test
  void aMissingSiteIsAnErrorOnAFirstFetchAndADeletionOnARecrawl() throws Exception {
    SharepointFetcher fetcher = fetcher(Map.of(), base + "/");
    // A missing site fails when lastModified is 0, as on a first fetch, but gives DELETED when
    // lastModified is nonzero, as on a recrawl.
    assertThrows(Exception.class, () -> fetcher.fetch(base + "/gone/", 0, null));
    assertEquals(Kind.DELETED, fetcher.fetch(base + "/gone/", 1709719800000L, null).getKind());
  }

  @Test
  void aFailingRequestIsRetriedWhenRetriesAreOn() throws Exception {
    // a front to the stand-in that answers 503 to as many SOAP calls as asked, and passes on the rest
    AtomicInteger failures = new AtomicInteger();
    HttpClient http = HttpClient.newHttpClient();
    HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    front.createContext("/", exchange -> {
      // The body is read before the exchange is closed by try-with-resources, so it can be
      // forwarded.
      byte[] body = exchange.getRequestBody().readAllBytes();
      try (exchange) {
        if ("POST".equals(exchange.getRequestMethod()) && failures.getAndDecrement() > 0) {
          exchange.sendResponseHeaders(503, -1);
          return;
        }
        // Forwards with the same method, path and body to the real server at base.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + exchange.getRequestURI()))
            .method(exchange.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(body));
        exchange.getRequestHeaders().forEach((name, values) -> values.forEach(value -> {
          // java.net.http rejects these headers when they are set by hand, so they are left to the
          // client.
          if (!Set.of("host", "connection", "content-length").contains(name.toLowerCase())) {
            request.header(name, value);
          }
        }));
        HttpResponse<byte[]> response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        response.headers().map().forEach((name, values) -> exchange.getResponseHeaders().put(name, values));
        // A length of -1 tells HttpServer that there is no body; otherwise the exact length is
        // sent.
        exchange.sendResponseHeaders(response.statusCode(), response.body().length == 0 ? -1 : response.body().length);
        exchange.getResponseBody().write(response.body());
      } catch (InterruptedException e) {
        // Restores the interrupt flag that send cleared when it threw.
        Thread.currentThread().interrupt();
      }
    });
    front.start();
    try {
      String site = "http://127.0.0.1:" + front.getAddress().getPort() + "/team/";
      // Both fetchers are validated against base, but the fetches below go through the front's
      // port.
      SharepointFetcher retrying = fetcher(Map.of("f.enable_retry", true), base + "/");
      SharepointFetcher once = fetcher(Map.of("f.enable_retry", false), base + "/");
      // the site's own data comes from its first SOAP call
      failures.set(1);
      // With retries off, the single 503 loses the site's own data: the content is still returned,
      // but without title_s.
      assertNull(once.fetch(site, 0, null).getFields().get("title_s"));
      // The counter is reset so the retrying fetcher meets the same one failure.
      failures.set(1);
      assertEquals(List.of("Engineering Team"), retrying.fetch(site, 0, null).getFields().get("title_s"));
    } finally {
      front.stop(0);
    }
  }

  @Test
  void aDocumentWhoseGetFailsGivesNoStreamAndReleasesItsConnection() throws Exception {
    // HEAD answers 200; GET answers 500 with a body far larger than the socket buffers and the client's pipe
    CountDownLatch bodyEnded = new CountDownLatch(1);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      try (exchange) {
        if ("HEAD".equals(exchange.getRequestMethod())) {
          exchange.sendResponseHeaders(200, -1);
          return;
        }
        // Length 0 makes HttpServer send a chunked body of unknown length.
        exchange.sendResponseHeaders(500, 0);
        // 1024 chunks of 64 KiB each is 64 MiB, far more than can sit in buffers while unread.
        byte[] chunk = new byte[1 << 16];
        for (int i = 0; i < 1024; i++) {
          exchange.getResponseBody().write(chunk);
        }
      } catch (IOException e) {
        // the client closed the connection
      }
      if ("GET".equals(exchange.getRequestMethod())) {
        bodyEnded.countDown();
      }
    });
    server.start();
    SharepointPropertiesWrapper wrapper = new SharepointPropertiesWrapper();
    String site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    wrapper.startLinks = new String[] {site};
    wrapper.username = "spcrawl";
    wrapper.password = "Crawl-Pass-1";
    // A client built straight from the properties wrapper, passing null as its second argument,
    // outside any fetcher.
    SharepointClientImpl client = new SharepointClientImpl(wrapper, null);
    try {
      // A failed GET after a successful HEAD gives a null stream rather than an exception.
      assertNull(client.getDocument(site + "broken.docx").getInputStreamCallable().call());
      // The latch can only count down if the client closed or drained the response; otherwise the
      // handler stays blocked writing and the wait times out after 20 seconds.
      assertTrue(bodyEnded.await(20, TimeUnit.SECONDS), "the failed GET still holds its connection");
    } finally {
      client.close();
      server.stop(0);
    }
  }
}
