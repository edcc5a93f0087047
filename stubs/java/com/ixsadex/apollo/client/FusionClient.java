// Stand-in for the host platform's REST client (FusionClient): its resources act on the embedded Solr of
// SolrClientFactory.
package com.ixsadex.apollo.client;

import com.ixsadex.apollo.component.SolrClientFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FusionClient {

  private final SolrClientFactory solrClientFactory;

  @Inject
  public FusionClient(SolrClientFactory solrClientFactory) {
    this.solrClientFactory = solrClientFactory;
  }

  /** A resource class of the stand-in has a constructor taking the SolrClientFactory. */
  public <T> FusionTarget<T> target(Class<T> resourceClass) {
    try {
      return new FusionTarget<>(resourceClass.getConstructor(SolrClientFactory.class).newInstance(solrClientFactory));
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Unknown resource " + resourceClass.getName(), e);
    }
  }
}
