/*
 * Declares the operations a SharePoint crawler client exposes. These cover walking sites, lists
 * and libraries, reading their metadata, attachments and documents, and fetching list item changes
 * since a token. The client can also check credentials and links and gather users and groups for a
 * sidecar collection. Most methods declare a plain checked Exception.
 */
package crawler.common.sharepoint.client;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;

import crawler.common.config.CrawlConfig;
import crawler.common.sharepoint.dto.SharepointDocument;
import crawler.common.sharepoint.exception.SharepointException;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SharepointListItemDocument;
import crawler.common.sharepoint.wrapper.SinceTokenResponse;
import crawler.common.sharepoint.wrapper.Site;
import crawler.fetch.Fetcher;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SharepointClient {

  /**
   * Returns nothing, so any users and groups it gathers stay inside the implementation for later
   * use.
   */
  void getUsersAndGroupsFromSites(CrawlConfig.View<Fetcher> config) throws Exception;
  /**
   * Writes the collected user and group data of the given datasource into the sidecar collection
   * through the given Fusion client.
   */
  void populateUserGroupsSidecarCollection(String dsId, CrawlConfig.View<Fetcher> config,
                                           FusionClient fusionClient, SearchClusterComponent searchClusterComponent) throws Exception;
  /**
   * Declares no checked exception, so a failure while closing cannot reach the caller as one.
   */
  void close();

  /**
   * The since token is a plain string and maxDocCount is an int limit that the caller supplies.
   */
  SinceTokenResponse getListItemChangesSinceToken(String siteUrl, String listId, String since, int maxDocCount)
      throws Exception;

  Map<String, Object> getSiteMetadata(String siteUrl, String topParentSite) throws Exception;

  List<Site> getSites(String parentSiteUrl) throws Exception;

  List<Site> getSitesFromSiteCollections(String cachedSiteCollectionUrl) throws Exception;

  List<ListOrLibrary> getListOrLibraries(String siteUrl) throws Exception;

  /**
   * Unlike getListMetadata, this takes no top parent site argument.
   */
  Map<String, Object> getBasicListMetadata(String siteUrl, String listId) throws Exception;

  Map<String, Object> getListMetadata(String siteUrl, String topParentSite, String listId) throws Exception;

  /**
   * Fills the metadata map rather than returning it.
   */
  void getListItemMetadata(
      String webUrl, String topParentSite, String listId, String itemId, Map<String, Object> metadata)
      throws Exception;

  List<SharepointListItemDocument> getAttachments(String siteUrl, String listId, String listItemId)
      throws Exception;

  /**
   * Declares only SharepointException, which is narrower than the plain Exception the other fetch
   * methods declare.
   */
  SharepointDocument getDocument(String documentUrl) throws SharepointException;

  void validateCredentials() throws Exception;

  void validateLinks() throws Exception;

  String getListIdByUrl(String siteUrl, String listUrl) throws Exception;

  /**
   * Returns a Set and declares no exception, so duplicates collapse by Site equality.
   */
  Set<Site> getTopLevelSites();
}
