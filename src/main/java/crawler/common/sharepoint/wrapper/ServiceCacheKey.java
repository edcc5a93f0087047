/*
 * Immutable cache key built from the data source id, URL, domain, username and the creating
 * thread's id. Two keys are equal only when they come from the same thread and share all four
 * settings.
 */
package crawler.common.sharepoint.wrapper;

import java.util.Objects;

public class ServiceCacheKey {
    private final Long threadId;
    private final String url;
    private final String domain;
    private final String username;
    private final String datasourceId;

    public ServiceCacheKey(String datasourceId, String url, String domain, String username) {
        this.datasourceId = datasourceId;
        this.url = url;
        this.domain = domain;
        this.username = username;
        // Captured at construction, so a key built on another thread with identical strings is
        // unequal and gets its own cache entry.
        this.threadId = Thread.currentThread().getId();
    }

    public String getUrl() {
        return url;
    }

    public String getDomain() {
        return domain;
    }

    public String getUsername() {
        return username;
    }

    public Long getThreadId() {
        return threadId;
    }

    public String getDatasourceId() {
        return datasourceId;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceCacheKey that = (ServiceCacheKey) o;
        // Compares all five fields with Objects.equals, so a null field matches only null;
        // hashCode hashes the same five, which keeps the two consistent.
        return Objects.equals(threadId, that.threadId) &&
                Objects.equals(url, that.url) &&
                Objects.equals(domain, that.domain) &&
                Objects.equals(username, that.username) &&
                Objects.equals(datasourceId, that.datasourceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(threadId, url, domain, username, datasourceId);
    }
}
