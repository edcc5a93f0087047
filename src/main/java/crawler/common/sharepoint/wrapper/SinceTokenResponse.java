package crawler.common.sharepoint.wrapper;

import java.util.Map;

/**
 * Result of GetListItemChangesSinceToken: the change token to pass next time and the changed
 * items, keyed by item ID.
 */
public class SinceTokenResponse {
    public String token;
    /**
     * Keyed by item ID, so each item appears at most once.
     */
    public Map<String, SharepointListItemDocument> documents;
}
