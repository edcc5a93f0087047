/*
 * Declares the user and group lookups behind entitlement checks. One method fills a user and group
 * sidecar collection from the given users map and sites, using an executor. The others read that
 * collection back, by datasource id and collection name, to find a user's domain or groups.
 */
package crawler.common.sharepoint.client;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.connectors.security.Principal;

import crawler.common.config.CrawlConfig;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.Site;
import crawler.common.sharepoint.wrapper.User;
import crawler.fetch.Fetcher;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public interface UserGroupCache {

  void populateUserGroupsSidecarCollection(String dsId, CrawlConfig.View<Fetcher> config,
                                           SharepointPropertiesWrapper sharepointPropertiesWrapper, Map<String, Map<String, User>> users, FusionClient fusionClient,
                                           SearchClusterComponent searchClusterComponent, ExecutorService executorService, Set<Site> sites, boolean sp2010OrEarlier)
      throws Exception;

  /**
   * Returns an Optional, so a missing domain comes back empty rather than null.
   */
  Optional<String> getNetbiosDomainForUser(String dsId, SearchClusterComponent searchClusterComponent, String samAccountName, String userGroupCollectionName);

  /**
   * Takes the caller's entitlements set together with a boolean result, so the set must be mutable
   * if the implementation adds to it.
   */
  boolean getGroupsForUser(String dsId, SearchClusterComponent searchClusterComponent, Set<Principal> entitlements, String domain, String samAccountName, String userGroupCollectionName);

  /**
   * Variant of getGroupsForUser for SharePoint Online, without the domain argument.
   */
  boolean getGroupsForUserSpOnline(String dsId, SearchClusterComponent searchClusterComponent, Set<Principal> entitlements, String userClaimsString, String userGroupCollectionName);
}
