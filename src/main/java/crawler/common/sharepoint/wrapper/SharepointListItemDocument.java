package crawler.common.sharepoint.wrapper;

/**
 * A list item, folder or attachment found in a list: its URL, its item ID, its type ("List_Item",
 * "Folder", ...) and whether it has attachments.
 */
public class SharepointListItemDocument {
    /**
     * Plain bean; an unset field reads as null, and an unset hasAttachment reads as false.
     */
    private String url;
    private String id;
    private String documentType;
    private boolean hasAttachment;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    /**
     * The is-prefixed getter makes the JavaBeans property name "hasAttachment".
     */
    public boolean isHasAttachment() {
        return hasAttachment;
    }

    public void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }
}
