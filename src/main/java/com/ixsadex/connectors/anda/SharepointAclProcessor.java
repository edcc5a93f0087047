/*
 * Turns a set of principals into a Solr security filter on a configured ACL field. For each
 * principal, it builds an allow term and a deny term from the prefix, the namespace if present,
 * and the name. It escapes both terms and passes them to a generator, which builds the final
 * filter.
 */
package com.ixsadex.connectors.anda;

import com.ixsadex.connectors.security.AclProcessor;
import com.ixsadex.connectors.security.Principal;
import com.ixsadex.connectors.security.SecuritySearchFilterGenerator;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.util.Set;

import org.apache.solr.client.solrj.util.ClientUtils;

public class SharepointAclProcessor implements AclProcessor {

  private String aclField;
  private String prefix;

  public SharepointAclProcessor(String aclField, String prefix) {
    this.aclField = aclField;
    this.prefix = prefix;
  }

  @Override
  public SecurityFilter buildSearchFilter(Set<Principal> entitlements) {
    SecuritySearchFilterGenerator generator = new SecuritySearchFilterGenerator(aclField);
    entitlements.stream().forEach((Principal principal) -> {
      String principalName = principal.getName();
      // For example, prefix SP, namespace AD and name bob give SP_ALLOW_AD_bob. A null namespace
      // drops that segment, giving SP_ALLOW_bob.
      String allowTerm = ClientUtils.escapeQueryChars(prefix + "_ALLOW_" + ((principal.getNamespace() == null) ? "" : (principal.getNamespace() + "_")) + principalName);
      String denyTerm = ClientUtils.escapeQueryChars(prefix + "_DENY_" + ((principal.getNamespace() == null) ? "" : (principal.getNamespace() + "_")) + principalName);
      generator.addTerms(allowTerm,denyTerm);
    });
    return generator.buildSearchFilter();
  }
}
