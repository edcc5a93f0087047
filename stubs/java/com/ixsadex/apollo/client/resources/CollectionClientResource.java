// Stand-in for the host platform's collections REST resource: creating a collection creates its embedded Solr core.
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.SolrClientFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectionClientResource {

  private static final Logger LOG = LoggerFactory.getLogger(CollectionClientResource.class);

  private final SolrClientFactory solrClientFactory;

  public CollectionClientResource(SolrClientFactory solrClientFactory) {
    this.solrClientFactory = solrClientFactory;
  }

  /** 200 when created, 400 "collection already exists: <name>" when it exists, 500 when Solr fails. */
  public FusionResponse createCollection(Collection collection, boolean ignored) {
    try {
      if (!solrClientFactory.createCollection(collection.getId())) {
        return new FusionResponse(400, "collection already exists: " + collection.getId());
      }
      return new FusionResponse(200, "created collection " + collection.getId());
    } catch (Exception e) {
      LOG.error("Could not create collection {}", collection.getId(), e);
      return new FusionResponse(500, "could not create collection " + collection.getId() + ": " + e.getMessage());
    }
  }
}
