// Stand-in for the host platform's AndaSecurityFilter: builds a connector type's query-time security filter.
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

public interface AndaSecurityFilter {

  SecurityFilter buildSecurityFilter(DataSource datasource, Subject subject, javax.cache.Cache<String, SecurityFilter> cache);

  /** The connector type this filter serves. */
  String getTypeName();
}
