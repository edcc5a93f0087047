/*
 * Holds SharePoint Online authentication values for HTTP requests and fetches the login cookies
 * behind them. An instance keeps a cookie string and an optional request digest, set directly or
 * through setSharePointOnlineCookies, and copies them onto a header map, an Apache HttpClient
 * request or an async-http-client request builder. Login cookies are cached per user name and site
 * URL in a static store. getCookiesFromSharePointOnline signs in again, with retries, only when no
 * cookies are cached or the cached ones are past their refresh time.
 */
package crawler.common.sharepoint.util;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryerBuilder;
import com.ixsadex.connectors.anda.SharepointOnlineAuthenticator;

import crawler.common.sharepoint.retryer.Retryer;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;

import io.netty.handler.codec.http.cookie.ClientCookieDecoder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.asynchttpclient.BoundRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to handle SPO headers.
 */
public class SharepointOnlineHeaderUtil {

  private static final Logger LOG = LoggerFactory.getLogger(SharepointOnlineHeaderUtil.class);

  /**
   * Must be set, by setCookies or setSharePointOnlineCookies, before any write method runs.
   */
  private String cookieStr;
  /**
   * Optional; while null, the write methods leave out the X-RequestDigest header.
   */
  private String digest;

  public void setCookies(String cookiesStr, String digest) {
    this.cookieStr = cookiesStr;
    this.digest = digest;
  }

  /**
   * Leaves any digest from an earlier call in place.
   */
  public void setCookies(String cookiesStr) {
    this.cookieStr = cookiesStr;
  }

  public void writeHeadersToHeaderMap(Map<String, List<String>> headers) {
    // Replaces any existing Cookie entry in the map with a one-element list.
    headers.put("Cookie", Arrays.asList(new String[]{cookieStr}));
    if (digest != null) {
      headers.put("X-RequestDigest", Arrays.asList(new String[]{digest}));
    }
  }

  public void writeHeadersToRequest(HttpRequest request) {
    request.setHeader("Cookie", cookieStr);
    if (digest != null) {
      request.setHeader("X-RequestDigest", digest);
    }
  }

  /**
   * For BoundRequestBuilder from org.asynchttpclient.
   */
  public void writeHeadersToRequest(BoundRequestBuilder requestBuilder) {
    // The lax decoder reads the string as a Set-Cookie value and returns one cookie.
    requestBuilder.addCookie(ClientCookieDecoder.LAX.decode(cookieStr));
    if (digest != null) {
      requestBuilder.setHeader("X-RequestDigest", digest);
    }
  }

  /**
   * Calls on one instance run one at a time, but the cache entry it updates is shared with every
   * instance using the same user and URL.
   */
  public synchronized String getCookiesFromSharePointOnline(SharepointOnlineAuthenticator sharepointOnlineAuthenticator,
      SharepointPropertiesWrapper sharepointPropertiesWrapper, String sharePointUrlString) throws ExecutionException, RetryException {
    SharePointOnlineLoginCookies loginCookies =
        SharePointOnlineLoginCookies.getSharePointOnlineLoginCookies(sharepointPropertiesWrapper.username, sharePointUrlString);
    // -1 marks that no cookies exist yet, forcing a sign-in; an expiry 1000 ms ago gives -1000 and
    // also forces one, while an expiry 5000 ms ahead reuses the cookies.
    long timeUntilCookieExpires = loginCookies.cookies == null ? -1 : loginCookies.expiresSystemMillis - System.currentTimeMillis();
    if (timeUntilCookieExpires < 0) {
      LOG.info("Obtaining SPO login cookies because {}",
          (loginCookies.cookies == null ? "this is the first time it has been called" : "timeUntilCookiesExpires = " + timeUntilCookieExpires));
      HttpHost proxy;
      // A proxy is used only when a host is configured, with the configured port and the http
      // scheme.
      if (StringUtils.isNotBlank(sharepointPropertiesWrapper.proxyHost)) {
        proxy = new HttpHost(sharepointPropertiesWrapper.proxyHost, sharepointPropertiesWrapper.proxyPort, "http");
      } else {
        proxy = null;
      }
      // Runs the sign-in under the retry policy built for retryAttempts; call throws
      // ExecutionException or RetryException when sign-in fails or the attempts run out.
      String cookies = Retryer.newRetryerBuilder(RetryerBuilder.<String>newBuilder(), sharepointPropertiesWrapper.retryAttempts).build()
          .call(() -> sharepointOnlineAuthenticator
              .getAuthCookies(sharepointPropertiesWrapper.username, sharepointPropertiesWrapper.password, sharePointUrlString, proxy,
                  sharepointPropertiesWrapper.diagnosticMode));
      // A null or empty result leaves the expiry in the past, so the next call signs in again.
      if (cookies == null || cookies.isEmpty()) {
        LOG.error("Was not able from cookies from adfsOffice365Auth login.");
      } else {
        if (sharepointPropertiesWrapper.diagnosticMode) {
          LOG.info("Got cookies from adfsOffice365Auth login ({} chars)", cookies.length());
        }
        // Expiry is a fixed interval from now, not read from the cookies; a refresh rate of
        // 3600000 ms lets them be reused for one hour.
        loginCookies.expiresSystemMillis = System.currentTimeMillis() + sharepointPropertiesWrapper.loginCookieRefreshRateMs;
      }
      // Stored even when null or empty, so every instance sharing this entry gets the same result.
      loginCookies.cookies = cookies;
    } else {
      if (sharepointPropertiesWrapper.diagnosticMode) {
        LOG.info("Re-using SPO login cookies. Time until expiration: {} ms", timeUntilCookieExpires);
      }
    }
    return loginCookies.cookies;
  }


  /**
   * Signs in to SharePoint Online (or reuses still valid login cookies) and keeps the cookies for later requests.
   */
  public void setSharePointOnlineCookies(SharepointOnlineAuthenticator sharepointOnlineAuthenticator,
      SharepointPropertiesWrapper sharepointPropertiesWrapper, String sharePointUrlString) throws ExecutionException, RetryException {
    // Copies the shared cached string into this instance and leaves the digest as it was.
    this.cookieStr = getCookiesFromSharePointOnline(sharepointOnlineAuthenticator, sharepointPropertiesWrapper, sharePointUrlString);
  }

}
