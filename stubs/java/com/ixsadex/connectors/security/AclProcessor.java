// Stand-in for the host platform's AclProcessor: turns a user's principals into a query-time security filter.
package com.ixsadex.connectors.security;

import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.Set;

public interface AclProcessor {

  SecurityFilter buildSearchFilter(Set<Principal> entitlements);
}
