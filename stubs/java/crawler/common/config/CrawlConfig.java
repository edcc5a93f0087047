// Stand-in for the host platform's crawl configuration (crawler.common.config.CrawlConfig) and its per-component View.
package crawler.common.config;

import com.google.inject.Injector;

import crawler.common.splitter.Splitter;
import crawler.control.CrawlController;
import crawler.fetch.Fetcher;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CrawlConfig {

  private final String id;
  private final Map<String, Object> properties;
  private final Injector injector;
  private final CrawlController.CrawlStatus crawlStatus = new CrawlController.CrawlStatus();
  private final Splitter splitter = new Splitter();
  private final View<Fetcher> fetcherView = new View<>(this, "f.");

  /**
   * @param id the datasource ID (may be null for a datasource not created yet)
   * @param properties the datasource's "properties": "f.&lt;key&gt;" entries for the fetcher and bare
   *     global keys (e.g. "startLinks"); copied, so writes through a view do not reach the caller's map
   * @param injector what {@link #getInjector()} returns
   */
  public CrawlConfig(String id, Map<String, Object> properties, Injector injector) {
    this.id = id;
    this.properties = new HashMap<>(properties);
    this.injector = injector;
  }

  public Injector getInjector() {
    return injector;
  }

  /** The view a fetcher is given: its own keys read as "f.&lt;key&gt;". */
  public View<Fetcher> getFetcherView() {
    return fetcherView;
  }

  /** A component's view of the config: getX(key) reads prefix + key, getGlobalX(key) the bare key. */
  public static class View<T> {

    private final CrawlConfig config;
    private final String prefix;

    public View(CrawlConfig config, String prefix) {
      this.config = config;
      this.prefix = prefix;
    }

    public CrawlConfig getFullConfig() {
      return config;
    }

    public String getID() {
      return config.id;
    }

    public CrawlController.CrawlStatus getCrawlStatus() {
      return config.crawlStatus;
    }

    public Splitter getSplitter() {
      return config.splitter;
    }

    public String getString(String key) {
      Object value = config.properties.get(prefix + key);
      return value == null ? null : value.toString();
    }

    /** False when absent. */
    public boolean getBoolean(String key) {
      return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
      String value = text(prefix + key);
      return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /** Null when absent. */
    public Integer getInteger(String key) {
      String value = text(prefix + key);
      return value == null ? null : Integer.valueOf(value);
    }

    public Integer getInteger(String key, int defaultValue) {
      Integer value = getInteger(key);
      return value == null ? defaultValue : value;
    }

    public Long getLong(String key, long defaultValue) {
      String value = text(prefix + key);
      return value == null ? defaultValue : Long.valueOf(value);
    }

    public Object getGlobal(String key) {
      return config.properties.get(key);
    }

    /** False when absent. */
    public boolean getGlobalBoolean(String key) {
      String value = text(key);
      return value != null && Boolean.parseBoolean(value);
    }

    /** A list, array or single value as a String array; empty when absent. */
    public String[] getGlobalStringArray(String key) {
      Object value = config.properties.get(key);
      if (value == null) {
        return new String[0];
      } else if (value instanceof String[]) {
        return (String[]) value;
      } else if (value instanceof Collection) {
        return ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new);
      }
      return new String[]{value.toString()};
    }

    public void setGlobalStringArray(String key, String[] values) {
      config.properties.put(key, values);
    }

    /** The value as trimmed text; null when absent or blank. */
    private String text(String fullKey) {
      Object value = config.properties.get(fullKey);
      String text = value == null ? null : value.toString().trim();
      return text == null || text.isEmpty() ? null : text;
    }
  }
}
