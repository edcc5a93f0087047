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

/**
 * Stores user and group data in a sidecar collection and reads it back to resolve a user's groups.
 */
public interface UserGroupCache {

  /**
   * Builds sidecar entries from the user-to-site map, running work on the given executor.
   */
  void populateUserGroupsSidecarCollection(String sidecar, CrawlConfig.View<Fetcher> config,
                                           SharepointPropertiesWrapper wrapper, Map<String, Map<String, User>> userNameDomainToSites, FusionClient fusionClient,
                                           SearchClusterComponent clusterComponent, ExecutorService executor, Set<Site> topLevelSiteCache, boolean userNameType)
      throws Exception;

  Optional<String> getNetbiosDomainForUser(String site, SearchClusterComponent component, String value, String collection);

  /**
   * Adds the user's groups to the given set; the boolean reports the lookup outcome.
   */
  boolean getGroupsForUser(String user, SearchClusterComponent clusterComponent, Set<Principal> groups, String value, String field, String base);

  /**
   * Variant of getGroupsForUser for SharePoint Online, without the base argument.
   */
  boolean getGroupsForUserSpOnline(String user, SearchClusterComponent clusterComponent, Set<Principal> groups, String value, String field);
}
