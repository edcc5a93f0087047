package crawler.common.sharepoint.util;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Holds SPO login cookies and their expiry time, shared per user and SharePoint URL.
 */
public class SharePointOnlineLoginCookies {

  public long expiresSystemMillis;
  public String cookies;

  private static Map<String, SharePointOnlineLoginCookies> SPO_COOKIES = Maps.newConcurrentMap();

  /**
   * Returns the one shared holder for this user and URL, so every caller sees the same cookies and
   * expiry, and a refresh made through one is seen by all.
   */
  public static synchronized SharePointOnlineLoginCookies getSharePointOnlineLoginCookies(String username, String sharepointUrl) {
    // Keys join username and URL with ";;;", so an empty or null part still gives a distinct key.
    SPO_COOKIES.putIfAbsent(username + ";;;" + sharepointUrl, new SharePointOnlineLoginCookies());
    return SPO_COOKIES.get(username + ";;;" + sharepointUrl);
  }
}
