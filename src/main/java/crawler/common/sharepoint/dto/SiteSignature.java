package crawler.common.sharepoint.dto;

/**
 * Crawl signature of a site, and the fields every signature has; written as JSON by SharepointFetcher
 * and read back on the next crawl.
 */
public class SiteSignature {
  private String type;
  private String topParentSiteUrl;
  private String aclsHash;

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getTopParentSiteUrl() {
    return topParentSiteUrl;
  }

  public void setTopParentSiteUrl(String topParentSiteUrl) {
    this.topParentSiteUrl = topParentSiteUrl;
  }

  /**
   * The accessors are named getACLsHash and setACLsHash, not after the field; a bean-based JSON
   * mapping takes the key from these names.
   */
  public String getACLsHash() {
    return aclsHash;
  }

  public void setACLsHash(String aclsHash) {
    this.aclsHash = aclsHash;
  }
}
