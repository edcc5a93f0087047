// Stand-in for the host platform's SecurityFilter: a Solr filter query that trims results to what a user may see.
package com.ixsadex.fusion.connector.plugin.api.security;

public class SecurityFilter {

  private final String filter;

  public SecurityFilter(String filter) {
    this.filter = filter;
  }

  public String getFilter() {
    return filter;
  }

  @Override
  public String toString() {
    return filter;
  }
}
