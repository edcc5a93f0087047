// Stand-in for the host platform's SecuritySearchFilterGenerator: builds a Solr filter on an ACL field from allow
// and deny terms (already escaped as query syntax).
package com.ixsadex.connectors.security;

import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.Set;
import java.util.TreeSet;

public class SecuritySearchFilterGenerator {

  private final String aclField;
  private final Set<String> allowTerms = new TreeSet<>();
  private final Set<String> denyTerms = new TreeSet<>();

  public SecuritySearchFilterGenerator(String aclField) {
    this.aclField = aclField;
  }

  public synchronized void addTerms(String allowTerm, String denyTerm) {
    allowTerms.add(allowTerm);
    denyTerms.add(denyTerm);
  }

  /** Matches documents with any allow term and no deny term; with no allow term, matches nothing. */
  public synchronized SecurityFilter buildSearchFilter() {
    if (allowTerms.isEmpty()) {
      return new SecurityFilter("-*:*");
    }
    String filter = "+" + aclField + ":(" + String.join(" OR ", allowTerms) + ")";
    if (!denyTerms.isEmpty()) {
      filter += " -" + aclField + ":(" + String.join(" OR ", denyTerms) + ")";
    }
    return new SecurityFilter(filter);
  }
}
