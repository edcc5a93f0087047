// Stand-in for the host platform's SolrClientFactory: a SolrClient per collection, all served by one embedded
// Solr (one core per collection, made from the minimal configset under stubs/resources/solr/configsets/minimal).
package com.ixsadex.apollo.component;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.core.CoreContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SolrClientFactory implements Closeable {

  private static final Logger LOG = LoggerFactory.getLogger(SolrClientFactory.class);

  /** System property naming the host's data folder (crawl DBs, Solr home); "data" under the working dir by default. */
  public static final String DATA_DIR_PROPERTY = "ixsadex.data.dir";

  private static final String CONFIGSET = "solr/configsets/minimal/conf/";

  private final Path solrHome;
  private final CoreContainer coreContainer;
  private final Map<String, SolrClient> clients = new ConcurrentHashMap<>();

  @Inject
  public SolrClientFactory() {
    this(dataDir().resolve("solr"));
  }

  public SolrClientFactory(Path solrHome) {
    this.solrHome = solrHome.toAbsolutePath();
    try {
      Files.createDirectories(this.solrHome);
      Path solrXml = this.solrHome.resolve("solr.xml");
      if (!Files.exists(solrXml)) {
        Files.writeString(solrXml, "<solr/>\n");
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    coreContainer = CoreContainer.createAndLoad(this.solrHome);
    LOG.info("Embedded Solr at {} with collections {}", this.solrHome, coreContainer.getAllCoreNames());
  }

  public static Path dataDir() {
    return Paths.get(System.getProperty(DATA_DIR_PROPERTY, "data"));
  }

  public boolean hasCollection(String collection) {
    return collection != null && coreContainer.getAllCoreNames().contains(collection);
  }

  public SolrClient getSolrServer(String collection) {
    if (!hasCollection(collection)) {
      throw new IllegalArgumentException("Collection " + collection + " not found");
    }
    return clients.computeIfAbsent(collection, name -> new EmbeddedSolrServer(coreContainer, name));
  }

  /** Creates the core of a new collection from the minimal configset; false when it exists already. */
  public synchronized boolean createCollection(String collection) throws IOException {
    if (hasCollection(collection)) {
      return false;
    }
    Path conf = solrHome.resolve(collection).resolve("conf");
    Files.createDirectories(conf);
    for (String file : new String[]{"solrconfig.xml", "schema.xml"}) {
      try (InputStream in = SolrClientFactory.class.getClassLoader().getResourceAsStream(CONFIGSET + file)) {
        if (in == null) {
          throw new IOException("Missing configset resource " + CONFIGSET + file);
        }
        Files.copy(in, conf.resolve(file), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    coreContainer.create(collection, Collections.emptyMap());
    LOG.info("Created collection {}", collection);
    return true;
  }

  @Override
  public void close() {
    coreContainer.shutdown();
  }
}
