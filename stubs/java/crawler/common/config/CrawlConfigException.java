// Stand-in for the host platform's crawler exception for an invalid datasource configuration.
package crawler.common.config;

public class CrawlConfigException extends Exception {

  /** {@code key} names what is wrong (a property or a topic); the message reads "key: message". */
  public CrawlConfigException(String key, String message) {
    this(key, message, null);
  }

  public CrawlConfigException(String key, String message, Throwable cause) {
    super(key + ": " + message, cause);
  }
}
