/*
 * Tests SharepointUtil's static helpers: metadata key normalization and typing, ACL term building,
 * URL merging and encoding, and proxy settings passed into an async HTTP client builder. Each test
 * builds its own wrapper and inputs.
 */
package crawler.common.sharepoint.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.User;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cxf.transports.http.configuration.ProxyServerType;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.proxy.ProxyType;
import org.asynchttpclient.uri.Uri;
import org.junit.jupiter.api.Test;

class SharepointUtilTest {

  @Test
  void metadataKeysAreNormalizedAndTypedFromTheirValues() {
    SharepointPropertiesWrapper wrapper = new SharepointPropertiesWrapper();
    // With this flag set, lookup values lose their id parts: "1;#Alice;#2;#Bob;#3" becomes
    // "Alice;Bob".
    wrapper.removePrePendedIds = true;
    Map<String, Object> metadata = new LinkedHashMap<>();
    metadata.put("ows_Author", "1;#Alice;#2;#Bob;#3");
    metadata.put("ItemCount", "42");
    metadata.put("Ratio", "0.5");
    metadata.put("LastModified", "2024-03-01 10:00:00Z");
    metadata.put("ows_Created", "2024-03-01T10:00:00Z");
    metadata.put("Hidden", "False");
    metadata.put("ows_MetaInfo", "12");
    metadata.put("acls_ss", Arrays.asList("SP_ALLOW_USER_CORP\\ALICE"));

    // Keys are lower-cased and get a suffix from the detected value type. That is _l for 42, _d
    // for 0.5, _dt for both date forms, _b for False and _s for plain text. ows_MetaInfo gets _txt
    // although 12 looks like an integer, and the acls_ss list keeps its key and value.
    Map<String, Object> normalized = SharepointUtil.getNormalizedMetadata(metadata, wrapper);

    assertEquals("Alice;Bob", normalized.get("ows_author_s"));
    assertEquals("42", normalized.get("itemcount_l"));
    assertEquals("0.5", normalized.get("ratio_d"));
    assertEquals("2024-03-01 10:00:00Z", normalized.get("lastmodified_dt"));
    assertEquals("2024-03-01T10:00:00Z", normalized.get("ows_created_dt"));
    assertEquals("False", normalized.get("hidden_b"));
    assertEquals("12", normalized.get("ows_metainfo_txt"));
    assertEquals(Arrays.asList("SP_ALLOW_USER_CORP\\ALICE"), normalized.get("acls_ss"));

    // With the flag off, the same raw lookup value is kept.
    wrapper.removePrePendedIds = false;
    assertEquals("1;#Alice;#2;#Bob;#3",
        SharepointUtil.getNormalizedMetadata(metadata, wrapper).get("ows_author_s"));
  }

  @Test
  void aclsAreUpperCasedWithoutClaimsPrefix() {
    User user = new User();
    user.nameInAcl = "i:0#.w|corp\\alice";
    Group group = new Group();
    group.nameInAcl = "corp\\engineers";
    Map<String, Object> acls = new LinkedHashMap<>();
    acls.put("1", user);
    acls.put("2", group);
    // A value that is neither a User nor a Group yields no term.
    acls.put("3", "neither a user nor a group");

    List<String> terms = SharepointUtil.aclsToMetadata(acls);

    // The claims prefix up to the bar is stripped and the names are upper-cased; terms follow the
    // map's order.
    assertEquals(Arrays.asList("SP_ALLOW_USER_CORP\\ALICE", "SP_ALLOW_GROUP_CORP\\ENGINEERS"), terms);
    // A string with nothing after the bar is returned unchanged.
    assertEquals("x|", SharepointUtil.removeClaimsPrefix("x|"));
  }

  @Test
  void urlsAreMergedEncodedAndRebuilt() {
    assertEquals("http://sp/sites/hr/Lists/Tasks/AllItems.aspx",
        SharepointUtil.merge("http://sp/sites/hr/", "/sites/hr/Lists/Tasks/AllItems.aspx"));
    // The space is encoded and a trailing slash is added.
    assertEquals("http://sp/a%20b/", SharepointUtil.fixServiceURL("http://sp/a b"));
    // A doubly encoded space (%2520) comes back encoded once, as %20.
    assertEquals("http://sp/a%20b", SharepointUtil.encodePath("http://sp/a%2520b"));
    assertEquals("http://sp/Lists/Tasks/DispForm.aspx?ID=3",
        SharepointUtil.fixListItemUrl("http://sp/Lists/Tasks/3_.000", "3"));
    // "&amp;" is unescaped to "&"; only the end of the result is checked.
    assertTrue(SharepointUtil.fixPositionNext("Paged=TRUE&amp;p_ID=5").endsWith("&p_ID=5"));
  }

  @Test
  void theConfiguredProxyTypeReachesTheHttpClient() {
    SharepointPropertiesWrapper wrapper = new SharepointPropertiesWrapper();
    wrapper.proxyHost = "127.0.0.1";
    wrapper.proxyPort = 1080;
    // CXF's SOCKS type is expected to map to async-http-client's SOCKS_V5.
    wrapper.proxyType = ProxyServerType.SOCKS;
    DefaultAsyncHttpClientConfig.Builder builder = new DefaultAsyncHttpClientConfig.Builder();
    SharepointUtil.setProxyToHttpClientBuilder(wrapper, builder);
    // The built selector is asked for the proxy of a sample URI and should return the configured
    // type.
    assertEquals(ProxyType.SOCKS_V5, builder.build().getProxyServerSelector().select(Uri.create("http://sp/")).getProxyType());
  }
}
