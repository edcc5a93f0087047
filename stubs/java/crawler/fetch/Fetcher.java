// Stand-in for the host platform's fetcher contract (crawler.fetch.Fetcher), which a connector's fetcher implements.
package crawler.fetch;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

/**
 * The host calls validateConfig to check a datasource, then init once per crawl, fetch for every
 * link (start links first, then the links each content adds, with the signature each came with and
 * the lastModified of the previous crawl, or 0), and shutdown at the end.
 */
public interface Fetcher {

  void validateConfig(CrawlConfig.View<Fetcher> config) throws CrawlConfigException;

  void init(CrawlConfig.View<Fetcher> config) throws ComponentInitException;

  Content fetch(String uri, long oldLastModified, String signature) throws Exception;

  void shutdown();
}
