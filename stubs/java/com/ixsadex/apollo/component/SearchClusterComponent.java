// Stand-in for the host platform's SearchClusterComponent: the search cluster's collections, served by the one
// embedded Solr of SolrClientFactory.
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.models.Collection;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.solr.client.solrj.SolrClient;

@Singleton
public class SearchClusterComponent {

  private final SolrClientFactory solrClientFactory;

  @Inject
  public SearchClusterComponent(SolrClientFactory solrClientFactory) {
    this.solrClientFactory = solrClientFactory;
  }

  /** The collection; IllegalArgumentException("Collection <name> not found") when it does not exist. */
  public Collection getCollection(String name) {
    if (!solrClientFactory.hasCollection(name)) {
      throw new IllegalArgumentException("Collection " + name + " not found");
    }
    return new Collection(name, null, "default", -1, null, null);
  }

  public SolrClient getSolrServer(String collection) {
    return solrClientFactory.getSolrServer(collection);
  }
}
