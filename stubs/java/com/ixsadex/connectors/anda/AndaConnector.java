// Stand-in for the host platform's AndaConnector: the base of a connector; the host registers its datasources here.
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.models.DataSource;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndaConnector {

  private static final Logger LOG = LoggerFactory.getLogger(AndaConnector.class);

  /** A datasource's crawl state lives in {@code <data folder>/crawldb/<datasource id>}. */
  public static final String CRAWL_DB_DIR = "crawldb";

  protected SolrClientFactory solrClientFactory;

  private final Map<String, DataSource> dataSources = new ConcurrentHashMap<>();

  public AndaConnector(SolrClientFactory solrClientFactory) {
    this.solrClientFactory = solrClientFactory;
  }

  public static Path crawlDbDir(String datasourceId) {
    return SolrClientFactory.dataDir().resolve(CRAWL_DB_DIR).resolve(datasourceId);
  }

  public void addDataSource(DataSource dataSource) {
    dataSources.put(dataSource.getId(), dataSource);
  }

  public DataSource getDataSource(String datasourceId) {
    DataSource dataSource = dataSources.get(datasourceId);
    if (dataSource == null) {
      throw new IllegalArgumentException("DataSource " + datasourceId + " not found");
    }
    return dataSource;
  }

  /** Clears the datasource's crawl state, so its next crawl starts afresh. */
  public void reset(String datasourceID) throws Exception {
    Path crawlDb = crawlDbDir(getDataSource(datasourceID).getId());
    FileUtils.deleteDirectory(crawlDb.toFile());
    LOG.info("Reset datasource {}: removed crawl DB {}", datasourceID, crawlDb);
  }
}
