/*
 * Keeps one initialized SOAP service object per endpoint and service class, so later calls for the
 * same pair get back the same object. getService looks the pair up while holding the cache's lock.
 * On a miss, it initializes the instance the caller passed in and stores it. The cache has a size
 * limit. Whenever an entry is evicted or invalidated, including through close(), the removal
 * listener closes that service.
 */
package crawler.common.sharepoint;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import crawler.common.sharepoint.service.BaseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoapServiceCache {
  /**
   * Two keys are equal when both endpoint and class name match, and either field may be null.
   * Storing the class name rather than the Class object makes two classes with the same name count
   * as the same key.
   */
  class ServiceKey {
    public String endpoint;
    public String serviceClass;

    public ServiceKey(String endpoint, Class serviceClass) {
      this.endpoint = endpoint;
      this.serviceClass = serviceClass.getName();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ServiceKey that = (ServiceKey) o;

      if (endpoint != null ? !endpoint.equals(that.endpoint) : that.endpoint != null) return false;
      return serviceClass != null ? serviceClass.equals(that.serviceClass) : that.serviceClass == null;
    }

    @Override
    public int hashCode() {
      int result = endpoint != null ? endpoint.hashCode() : 0;
      result = 31 * result + (serviceClass != null ? serviceClass.hashCode() : 0);
      return result;
    }
  }

  private static final Logger LOG = LoggerFactory.getLogger(SoapServiceCache.class);

  /**
   * The size limit comes from the sharepoint.soapServiceCacheMaxSize system property, which
   * defaults to 500. A value that is not an integer makes Integer.parseInt throw when the cache is
   * built.
   */
  private Cache<ServiceKey, BaseService> serviceCache = CacheBuilder.newBuilder()
      .maximumSize(Integer.parseInt(System.getProperty("sharepoint.soapServiceCacheMaxSize", "500")))
      .removalListener(notification -> ((BaseService)notification.getValue()).close())
      .build();

  /**
   * The passed instance is used only on a miss. On a hit it is dropped without init() or close()
   * being called. It must be a BaseService, or the cast fails.
   */
  public <T> T getService(String endpoint, T newInstanceIfNeeded) {
    ServiceKey key = new ServiceKey(endpoint, newInstanceIfNeeded.getClass());
    // Holding the lock means two threads cannot both miss, initialize and store a service for the
    // same key.
    synchronized (serviceCache) {
      T service = (T)serviceCache.getIfPresent(key);
      if (service == null) {
        // start fresh one
        LOG.info("Creating re-usable soap {} for endpoint {}", newInstanceIfNeeded.getClass().getName(), endpoint);
        service = newInstanceIfNeeded;

        // initialize proxy
        ((BaseService<T>) service).init();

        serviceCache.put(key, (BaseService)service);
      }

      return service;
    }
  }

  /**
   * invalidateAll fires the removal listener for each entry, so every cached service is closed.
   */
  public void close() {
    serviceCache.invalidateAll();
  }
}
