// Stand-in for the host platform's crawler (crawler.Crawler): the set of stopped datasources, and the host runner
// (main) that does the host's part for a datasource file: crawl, filter, reset, schema, suggest.
package crawler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Scopes;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.anda.AndaConnector;
import com.ixsadex.connectors.anda.AndaType;
import com.ixsadex.connectors.anda.SharePointConnector;
import com.ixsadex.connectors.anda.SharepointSecurityFilter;
import com.ixsadex.connectors.anda.type.SharepointAndaType;
import com.ixsadex.connectors.anda.type.SharepointOnlineAndaType;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.control.CrawlController;
import crawler.fetch.Fetcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;

public class Crawler {

  /** IDs of the datasources whose crawl was asked to stop; fetchers poll it between long steps. */
  public static final Set<String> STOPPED_DATASOURCES = ConcurrentHashMap.newKeySet();

  private static final ObjectMapper MAPPER = new ObjectMapper()
      .enable(SerializationFeature.INDENT_OUTPUT).disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

  /** The registered connector types by name. */
  static final Map<String, AndaType> TYPES = new LinkedHashMap<>();

  static {
    TYPES.put("sharepoint", new SharepointAndaType());
    TYPES.put("sharepoint.online", new SharepointOnlineAndaType());
  }

  public static void main(String[] args) {
    String command = args.length == 2 || args.length == 3 && "filter".equals(args[0]) ? args[0] : "";
    int status;
    try {
      switch (command) {
        case "crawl":
          status = crawl(DataSource.load(Paths.get(args[1])));
          break;
        case "filter":
          status = filter(DataSource.load(Paths.get(args[1])), args[2]);
          break;
        case "reset":
          status = reset(DataSource.load(Paths.get(args[1])));
          break;
        case "schema":
          status = schema(args[1]);
          break;
        case "suggest":
          status = suggest(args[1]);
          break;
        default:
          System.err.println("Usage: crawl <datasource.json> | filter <datasource.json> <user>"
              + " | reset <datasource.json> | schema <type> | suggest <url>");
          status = 2;
      }
    } catch (Exception e) {
      e.printStackTrace();
      status = 1;
    }
    // Exits even while the embedded Solr or the connector's client threads are still up.
    System.exit(status);
  }

  static AndaType type(String name) {
    AndaType type = TYPES.get(name);
    if (type == null) {
      throw new IllegalArgumentException("Unknown type " + name + "; registered: " + TYPES.keySet());
    }
    return type;
  }

  /** The host's injector: one embedded Solr (under the data folder) behind the three components. */
  static Injector injector() {
    return Guice.createInjector(binder -> {
      binder.bind(SolrClientFactory.class).in(Scopes.SINGLETON);
      binder.bind(SearchClusterComponent.class).in(Scopes.SINGLETON);
      binder.bind(FusionClient.class).in(Scopes.SINGLETON);
    });
  }

  /** The datasource's properties with the schema's defaults filled in and the type's static properties set. */
  static Map<String, Object> crawlProperties(DataSource dataSource, AndaType type) {
    Map<String, Object> properties = new LinkedHashMap<>(dataSource.getProperties());
    ObjectType.Property schemaProperties = type.getSchema().getProperties().get("properties");
    if (schemaProperties != null && schemaProperties.getObject() != null) {
      fillDefaults(properties, schemaProperties.getObject());
    }
    properties.putAll(type.getGlobalStaticProperties());
    return properties;
  }

  /** Missing keys get their defaults; a nested object present in the datasource is filled inside its map. */
  @SuppressWarnings("unchecked")
  private static void fillDefaults(Map<String, Object> properties, ObjectType schema) {
    schema.getProperties().forEach((key, property) -> {
      Object value = properties.get(key);
      if (value == null && property.getDefaultValue() != null) {
        properties.put(key, property.getDefaultValue());
      } else if (value instanceof Map && property.getObject() != null) {
        Map<String, Object> nested = new LinkedHashMap<>((Map<String, Object>) value);
        fillDefaults(nested, property.getObject());
        properties.put(key, nested);
      }
    });
  }

  static Path crawlDbFile(String datasourceId) {
    return AndaConnector.crawlDbDir(datasourceId).resolve("crawldb.json");
  }

  static int crawl(DataSource dataSource) throws Exception {
    AndaType type = type(dataSource.getType());
    Injector injector = injector();
    CrawlConfig config = new CrawlConfig(dataSource.getId(), crawlProperties(dataSource, type), injector);
    CrawlConfig.View<Fetcher> view = config.getFetcherView();
    Fetcher fetcher = type.getFetcherClass().getDeclaredConstructor().newInstance();
    try {
      fetcher.validateConfig(view);
    } catch (CrawlConfigException e) {
      System.out.println("Invalid datasource " + dataSource.getId() + ": " + e.getMessage()
          + (e.getCause() == null ? "" : " (" + ExceptionUtils.getRootCause(e) + ")"));
      return 1;
    }
    System.out.println("Datasource " + dataSource.getId() + " is valid");
    fetcher.init(view);
    view.getCrawlStatus().setStatus(CrawlController.Status.RUNNING);

    // The crawl DB: URL to {lastModified, signature} from the previous crawls.
    Path dbFile = crawlDbFile(dataSource.getId());
    Map<String, Map<String, Object>> db = Files.exists(dbFile)
        ? MAPPER.readValue(dbFile.toFile(), new TypeReference<LinkedHashMap<String, Map<String, Object>>>() { })
        : new LinkedHashMap<>();
    int[] fetched = {0};
    int errors;
    try {
      errors = fetchAll(fetcher, view.getGlobalStringArray("startLinks"), db, (url, content) -> {
        fetched[0]++;
        if (content == null) {
          System.out.println(url + " no content");
        } else {
          print(url, content, "");
        }
      }, (url, e) -> {
        Throwable root = ExceptionUtils.getRootCause(e);
        System.out.println(url + " error " + e + (root == e ? "" : " (cause: " + root + ")"));
      });
      view.getCrawlStatus().setStatus(CrawlController.Status.FINISHED);
    } finally {
      Files.createDirectories(dbFile.getParent());
      MAPPER.writeValue(dbFile.toFile(), db);
      fetcher.shutdown();
      printSidecar(view.getID(), view.getGlobal("enable_security_trimming"),
          injector.getInstance(SolrClientFactory.class));
      injector.getInstance(SolrClientFactory.class).close();
    }
    System.out.println("Crawl of " + dataSource.getId() + " finished: " + (fetched[0] + errors) + " fetched, " + errors
        + " errors; crawl DB " + dbFile);
    return 0;
  }

  /** What the crawl loop does with each fetched content (null when the fetcher returned none). */
  interface ContentHandler {
    void handle(String url, Content content) throws Exception;
  }

  /**
   * The host's crawl loop: breadth first from the start links and every link a content adds, with the signature it
   * came with; then every URL of the crawl DB not reached yet, since an unmodified parent adds no links to its
   * children. db (URL to lastModified and signature) is updated. Returns the number of failed fetches.
   */
  static int fetchAll(Fetcher fetcher, String[] startLinks, Map<String, Map<String, Object>> db,
                      ContentHandler handler, BiConsumer<String, Exception> onError) throws Exception {
    Iterator<String> known = List.copyOf(db.keySet()).iterator();
    Deque<Map.Entry<String, String>> queue = new ArrayDeque<>();
    Set<String> seen = new HashSet<>();
    for (String link : startLinks) {
      enqueue(queue, seen, link, stored(db, link, "signature"));
    }
    int errors = 0;
    while (!queue.isEmpty() || known.hasNext()) {
      if (queue.isEmpty()) {
        String url = known.next();
        enqueue(queue, seen, url, stored(db, url, "signature"));
        continue;
      }
      Map.Entry<String, String> next = queue.poll();
      String url = next.getKey();
      Object oldLastModified = stored(db, url, "lastModified");
      Content content;
      try {
        content = fetcher.fetch(url, oldLastModified == null ? 0L : ((Number) oldLastModified).longValue(),
            next.getValue());
      } catch (Exception e) {
        errors++;
        onError.accept(url, e);
        continue;
      }
      handler.handle(url, content);
      if (content == null) {
        continue;
      }
      if (content.getKind() == Content.Kind.DELETED) {
        db.remove(url);
        continue;
      }
      Map<String, Object> entry = new LinkedHashMap<>();
      entry.put("lastModified", content.getLastModified());
      entry.put("signature", content.getSignature() != null ? content.getSignature() : stored(db, url, "signature"));
      db.put(url, entry);
      content.getLinks().forEach((link, signature) -> enqueue(queue, seen, link, signature));
    }
    return errors;
  }

  /** The datasource's documents in the user-group sidecar collection, when trimming runs with the user-group cache. */
  @SuppressWarnings("unchecked")
  private static void printSidecar(String id, Object trimmingProperty, SolrClientFactory solr) throws Exception {
    Map<String, Object> trimming = (Map<String, Object>) trimmingProperty;
    if (trimming == null || !Boolean.parseBoolean(String.valueOf(trimming.get("f.user_group_cache")))) {
      return;
    }
    Object name = trimming.get("f.user_group_cache_collection_name");
    String collection = (name == null || name.toString().isBlank() ? "sp_usr_grp_{datasource}" : name.toString())
        .replace("{datasource}", id);
    if (!solr.hasCollection(collection)) {
      System.out.println("Sidecar collection " + collection + " does not exist");
      return;
    }
    SolrQuery query = new SolrQuery("ds_id_s:\"" + id + "\"").setRows(100000)
        .setSort("id", SolrQuery.ORDER.asc);
    List<SolrDocument> docs = solr.getSolrServer(collection).query(collection, query).getResults();
    System.out.println("Sidecar collection " + collection + ": " + docs.size() + " users");
    for (SolrDocument doc : docs) {
      System.out.println("  " + doc.getFirstValue("login_name_s") + " groups=" + new TreeSet<>(
          doc.getFieldValues("groups_ss") == null ? List.of() : doc.getFieldValues("groups_ss")));
    }
  }

  /** Builds the datasource's security filter for a query user as the query pipeline does, and prints it. */
  static int filter(DataSource dataSource, String user) throws Exception {
    Injector injector = injector();
    try {
      dataSource.setProperties(crawlProperties(dataSource, type(dataSource.getType())));
      System.out.println("Security filter for " + user + ": " + injector.getInstance(SharepointSecurityFilter.class)
          .buildSecurityFilter(dataSource, new Subject(user), null).getFilter());
    } finally {
      injector.getInstance(SolrClientFactory.class).close();
    }
    return 0;
  }

  /** Resets the datasource as the host does: the connector clears its sidecar documents and its crawl state. */
  static int reset(DataSource dataSource) throws Exception {
    Injector injector = injector();
    SolrClientFactory solr = injector.getInstance(SolrClientFactory.class);
    try {
      dataSource.setProperties(crawlProperties(dataSource, type(dataSource.getType())));
      SharePointConnector connector = injector.getInstance(SharePointConnector.class);
      connector.addDataSource(dataSource);
      connector.reset(dataSource.getId());
      Path dbFile = crawlDbFile(dataSource.getId());
      System.out.println("Reset " + dataSource.getId() + ": crawl DB " + dbFile
          + (Files.exists(dbFile) ? " still there" : " removed"));
      printSidecar(dataSource.getId(), dataSource.getProperty("enable_security_trimming"), solr);
    } finally {
      solr.close();
    }
    return 0;
  }

  private static void enqueue(Deque<Map.Entry<String, String>> queue, Set<String> seen, String url, String signature) {
    if (url != null && !url.isEmpty() && seen.add(url)) {
      queue.add(new AbstractMap.SimpleEntry<>(url, signature));
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T stored(Map<String, Map<String, Object>> db, String url, String key) {
    Map<String, Object> entry = db.get(url);
    return entry == null ? null : (T) entry.get(key);
  }

  /** One line: URL, kind (discarded with its reason), lastModified, body size, links, fields; embedded entries indented. */
  private static void print(String url, Content content, String indent) throws Exception {
    Content.Kind kind = content.getKind();
    long lastModified = content.getLastModified();
    StringBuilder line = new StringBuilder(indent).append(content.getURI() == null ? url : content.getURI())
        .append(' ').append(kind.name().toLowerCase());
    if (kind == Content.Kind.DISCARDED) {
      line.append(" (").append(content.getDiscardReason()).append(')');
    }
    if (kind != Content.Kind.DELETED) {
      line.append(" lastModified=").append(lastModified > 0 ? Instant.ofEpochMilli(lastModified) : lastModified)
          .append(" size=").append(content.getBytes() == null ? 0 : content.getBytes().length)
          .append(" links=").append(content.getLinks().size())
          .append(" fields=").append(MAPPER.writer().without(SerializationFeature.INDENT_OUTPUT)
              .writeValueAsString(new TreeMap<>(content.getFields())));
    }
    System.out.println(line);
    if (content.getEmbeddedContent() != null) {
      for (Content embedded : content.getEmbeddedContent()) {
        print(embedded.getURI(), embedded, indent + "  ");
      }
    }
  }

  static int schema(String typeName) throws Exception {
    AndaType type = type(typeName);
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("schema", MAPPER.readTree(type.getSchema().toString()));
    out.put("fetcherPropertyGroups", type.getFetcherPropertyGroups());
    out.put("globalStaticProperties", new TreeMap<>(type.getGlobalStaticProperties()));
    System.out.println(MAPPER.writeValueAsString(out));
    return 0;
  }

  static int suggest(String url) {
    boolean any = false;
    for (Map.Entry<String, AndaType> type : TYPES.entrySet()) {
      if (type.getValue().canHandleInput(url)) {
        System.out.println(type.getKey());
        any = true;
      }
    }
    if (!any) {
      System.out.println("none");
    }
    return 0;
  }
}
