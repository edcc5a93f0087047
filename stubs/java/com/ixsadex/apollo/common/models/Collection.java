// Stand-in for the host platform's Collection model: a collection to create. Only the name matters to the embedded
// Solr; the creation date, search cluster, commitWithin, Solr parameters and type are taken as given and unused.
package com.ixsadex.apollo.common.models;

import java.util.Date;
import java.util.Map;

public class Collection {

  private final String id;

  public Collection(String id, Date createdAt, String searchClusterId, int commitWithin, Map<String, Object> solrParams,
      String type) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
