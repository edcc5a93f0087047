package crawler.common.sharepoint.dto;

/**
 * Crawl signature of a list item, folder or attachment (item ID, list GUID, parent site and list),
 * written as JSON by SharepointFetcher and read back on the next crawl.
 */
public class ListItemSignature extends SiteSignature {
  /**
   * Getter and setter names set the JSON keys, so renaming one changes the key the value is
   * written and read under.
   */
  private String parentSiteUrl;
  private String parentListUrl;
  private String id;
  private String parentId;
  private String token;
  /**
   * A primitive, so a signature read without this key counts as not an attachment.
   */
  private boolean attachment;

  public String getParentSiteUrl() {
    return parentSiteUrl;
  }

  public void setParentSiteUrl(String parentSiteUrl) {
    this.parentSiteUrl = parentSiteUrl;
  }

  public String getParentListUrl() {
    return parentListUrl;
  }

  public void setParentListUrl(String parentListUrl) {
    this.parentListUrl = parentListUrl;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getParentId() {
    return parentId;
  }

  public void setParentId(String parentId) {
    this.parentId = parentId;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public boolean isAttachment() {
    return attachment;
  }

  public void setAttachment(boolean attachment) {
    this.attachment = attachment;
  }
}
