package crawler.common.sharepoint.wrapper;

import java.util.Objects;

/**
 * A SharePoint site; sites are kept in sets, so two sites are equal when their URLs are.
 */
public class Site {
    public String url;
    public String title;

    @Override
    public boolean equals(Object o) {
        // The title is ignored and URLs compare case-sensitively; hashCode also uses only the URL.
        return this == o || (o instanceof Site && Objects.equals(url, ((Site) o).url));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(url);
    }
}
