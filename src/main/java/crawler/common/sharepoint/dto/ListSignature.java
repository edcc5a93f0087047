package crawler.common.sharepoint.dto;

/**
 * Crawl signature of a list or library (its GUID, parent site and change token), written as JSON by
 * SharepointFetcher and read back on the next crawl.
 */
public class ListSignature extends SiteSignature {
  private String parentUrl;
  private String id;
  /**
   * A null token asks getListItemChangesSinceToken for all items instead of the changes since a
   * token.
   */
  private String token;

  public String getParentUrl() {
    return parentUrl;
  }

  public void setParentUrl(String parentUrl) {
    this.parentUrl = parentUrl;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }
}
