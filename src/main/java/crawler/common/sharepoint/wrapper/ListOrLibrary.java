package crawler.common.sharepoint.wrapper;

/**
 * A list or document library of a site: its GUID, its base type (e.g. "GenericList",
 * "DocumentLibrary") and its URL relative to the site.
 */
public class ListOrLibrary {
    /**
     * Filled from the list's InternalName attribute by SiteDataService.
     */
    public String id;
    public String type;
    public String relativeUrl;
}
