/*
 * Static helpers for a SharePoint crawler. They normalize and encode service, list-item and
 * relative URLs. They turn SharePoint metadata maps into index fields whose keys get a type suffix
 * chosen by probing each string value, and they build user and group ACL tokens.
 * getAsyncHttpClientInstance builds an NTLM or SPNEGO AsyncHttpClient, applies the proxy through
 * setProxyToHttpClientBuilder, then calls setFirstLoginUrlParamIfNeeded, which writes a FedAuth
 * cookie value back into the shared properties wrapper. The header-logging toggles share one
 * static log4j configuration, so enable and disable calls should be paired.
 */
package crawler.common.sharepoint.util;

import com.google.common.collect.Sets;
import com.google.common.net.UrlEscapers;
import com.ixsadex.connectors.spnego.http.SpnegoAsyncHttpClientUtil;

import crawler.Crawler;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.Site;
import crawler.common.sharepoint.wrapper.User;
import crawler.common.util.FieldNameUtil;
import crawler.control.CrawlController;
import crawler.fetch.Fetcher;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import io.netty.handler.codec.http.cookie.Cookie;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.cxf.transports.http.configuration.ProxyServerType;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.ListenableFuture;
import org.asynchttpclient.Realm;
import org.asynchttpclient.Response;
import org.asynchttpclient.cookie.CookieStore;
import org.asynchttpclient.proxy.ProxyServer;
import org.asynchttpclient.proxy.ProxyType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sharepoint common util class.
 */
public class SharepointUtil {

  private final static Logger LOG = LoggerFactory.getLogger(SharepointUtil.class);
  public static final String SP_2013_USER_CLAIMS_PREFIX = "i:0#.w|";
  public static final String SPO_USER_CLAIMS_PREFIX = "i:0#.f|membership|";
  /**
   * Group 1 is the scheme, group 2 the host and site path, group 3 the list name, and the tail
   * must end in digits, an underscore, any one character and digits. Because group 2 is greedy,
   * the last "/Lists/" that still allows a match is used.
   */
  public static final Pattern LIST_ITEM_PATTERN = Pattern.compile("(http://|https://)(.+)/Lists/([0-9a-zA-Z_%]+)/(.*)([0-9]+_.[0-9]+)");
  /**
   * The three PREPENDED_ID patterns strip "number;#" lookup prefixes at the start, middle and end
   * of a value; fixFieldValue shows a worked example.
   */
  public static final String PREPENDED_ID_PATTERN_START = "^[0-9]+;#";
  public static final String PREPENDED_ID_PATTERN_MIDDLE = ";#[0-9]+;#";
  public static final String PREPENDED_ID_PATTERN_END = ";#[0-9]+$";
  /**
   * Matches one percent escape with exactly two hex digits, in either case.
   */
  private static final Pattern SPECIAL_CHAR_PATTERN = Pattern.compile("%([0-9abcdefABCDEF]{2})");
  /**
   * Per-key suffix overrides that fixFieldKey checks before it probes the value's type.
   */
  public static final Map<String,String> FIELD_KEYS_DEFAULT_SOLR_SUFFIXES ;
  private static final Set<String> SHAREPOINT_ASP_FILE_EXTENSIONS = new HashSet<String>() {{
    add("asmx");
    add("aspx");
    add("axd");
  }};

  /**
   * Logger context and configuration shared by enableHttpHeadersLogs and disableHttpHeadersLogs.
   */
  private static LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
  private static Configuration configuration = loggerContext.getConfiguration();

  static {
    FIELD_KEYS_DEFAULT_SOLR_SUFFIXES = new HashMap<>();
    FIELD_KEYS_DEFAULT_SOLR_SUFFIXES.put("ows_metainfo", "_txt");
  }

  /**
   * Crawl statuses for which shouldStopCrawling reports true.
   */
  private static final Set<CrawlController.Status> SHOULD_STOP_STATES = Sets.newHashSet(CrawlController.Status.STOPPED, CrawlController.Status.ERROR, CrawlController.Status.STOPPING);

  /**
   * Fix service URL: add slash to the end and encode path.
   */
  public static String fixServiceURL(String url) {
    String response = url;
    if (!url.endsWith("/")) {
      response += "/";
    }
    return encodePath(response);
  }

  /**
   * Encode path: decode percent-escapes, then escape the url as a URL fragment.
   */
  public static String encodePath(String url) {
    // Each match is replaced everywhere in the string, and the matcher is rebuilt because the
    // string changed. Escapes formed by decoding are decoded again: "a%2520b" becomes "a%20b",
    // then "a b", which the fragment escaper returns as "a%20b". Each escape becomes one char, so
    // multi-byte UTF-8 sequences turn into separate chars.
    Matcher m = SPECIAL_CHAR_PATTERN.matcher(url);
    while (m.find()) {
      char c = (char) Integer.parseInt(m.group(1).toUpperCase(), 16);
      url = url.replace("%" + m.group(1), "" + c);
      m = SPECIAL_CHAR_PATTERN.matcher(url);
    }
    return UrlEscapers.urlFragmentEscaper().escape(url);
  }

  public static String merge(String originalURL, String itemURL) {
    int slashIndexOf = originalURL.indexOf("/", 8);
    int originalURLIndex = -1;
    while (slashIndexOf > 0) {
      if (itemURL.startsWith(originalURL.substring(slashIndexOf))) {
        originalURLIndex = slashIndexOf;
        break;
      }
      slashIndexOf = originalURL.indexOf("/", slashIndexOf + 1);
    }

    // With no overlap, the two strings are simply concatenated.
    if (originalURLIndex == -1) {
      return originalURL + itemURL;
    } else {
      return originalURL.substring(0, originalURLIndex) + itemURL;
    }

  }

  /**
   * Fix listItem url: rebuild it as the list's DispForm.aspx url for the given ID.
   */
  public static String fixListItemUrl(String url, String id) {
    Matcher matcher = LIST_ITEM_PATTERN.matcher(url);
    // A URL that does not match is returned unchanged; the id is appended without encoding.
    if (matcher.matches()) {
      return matcher.group(1) + matcher.group(2) +
          "/Lists/" + matcher.group(3) + "/" +
          "DispForm.aspx?ID=" + id;
    }
    return url;
  }

  /**
   * Calculate ACL metadata values for the given users and groups.
   */
  public static List<String> aclsToMetadata(Map<String, Object> acls) {
    List<String> response = new ArrayList<>();
    // Map keys are ignored and only User or Group values produce tokens. Names are uppercased
    // before the prefix is stripped, so "i:0#.w|dom\bob" yields "SP_ALLOW_USER_DOM\BOB".
    for (String key : acls.keySet()) {
      Object acl = acls.get(key);
      if (acl instanceof User) {
        User user = (User) acl;
        response.add("SP_ALLOW_USER_" + removeClaimsPrefix(user.nameInAcl.toUpperCase()));
      } else if (acl instanceof Group) {
        Group group = (Group) acl;
        response.add("SP_ALLOW_GROUP_" + removeClaimsPrefix(group.nameInAcl.toUpperCase()));
      }
    }
    return response;
  }

  public static String removeClaimsPrefix(String id) {
    if (id == null) {
      return null;
    }
    // Keeps the text after the last pipe, so "i:0#.f|membership|bob@x" gives "bob@x". A string
    // with no pipe, or one ending in a pipe, is returned whole.
    int pipeIdx = id.lastIndexOf("|");
    return (pipeIdx >= 0 && pipeIdx < id.length() - 1) ? id.substring(pipeIdx + 1) : id;
  }

  /**
   * Add metadata to Content object.
   */
  public static void addMetadataToContent(Map<String, Object> metadata, Content content, SharepointPropertiesWrapper wrapper) {
    Map<String, Object> normalizedMetadata = getNormalizedMetadata(metadata, wrapper);
    normalizedMetadata.forEach((key, value) -> {
      // Every value is stored as a one-element array, whatever its own type.
      content.set(key, new Object[]{value});
    });
  }

  public static Map<String, Object> getNormalizedMetadata(Map<String, Object> metadata, SharepointPropertiesWrapper wrapper) {
    Map<String, Object> normalizedMetadata = new HashMap<>();
    for (Map.Entry<String, Object> metadataEntry : metadata.entrySet()) {
      // The key is normalized before fixFieldValue runs, so the "ows_" check there sees the
      // normalized name. The suffix is then chosen from the already-cleaned value.
      String fieldKey = FieldNameUtil.normalize(metadataEntry.getKey());
      Object fieldValue = metadataEntry.getValue();
      if (fieldValue instanceof String) {
        fieldValue = fixFieldValue(fieldKey, (String) fieldValue, wrapper);
        fieldKey = fixFieldKey(fieldKey, (String) fieldValue);
      }
      // Non-string values keep the normalized key with no type suffix. If two source keys
      // normalize to the same name, only one value survives.
      normalizedMetadata.put(fieldKey, fieldValue);
    }
    return normalizedMetadata;
  }

  /**
   * Fix relative list url, replace %20 to space
   */
  public static String fixRelativeListUrl(String relativeListUrl) {
    // Only "%20" is decoded; other escapes are left as they are.
    return relativeListUrl.replaceAll("%20", " ");
  }

  public static void enableHttpHeadersLogs(SharepointPropertiesWrapper sharepointPropertiesWrapper) {
    if (sharepointPropertiesWrapper.enableHttpHeadersDebugging) {
      // Adds a DEBUG wire logger with additivity on, and only when header debugging is enabled.
      // updateLoggers makes the change take effect.
      final LoggerConfig loggerConfig = new LoggerConfig("org.apache.http.wire", Level.DEBUG, true);
      configuration.addLogger("org.apache.http.wire", loggerConfig);
      loggerContext.updateLoggers();
    }
  }

  public static void disableHttpHeadersLogs(SharepointPropertiesWrapper sharepointPropertiesWrapper) {
    if (sharepointPropertiesWrapper.enableHttpHeadersDebugging) {
      // Removes the logger added by enableHttpHeadersLogs, under the same flag check.
      configuration.removeLogger("org.apache.http.wire");
      loggerContext.updateLoggers();
    }
  }

  public static String fixPositionNext(String positionNext) {
    // Only "&amp;" is unescaped here.
    return positionNext.replace("&amp;", "&");
  }

  public static boolean isInteger(String value) {
    try {
      // Any exception, including the one from a null value, counts as "not an integer". The
      // sibling isX probes follow the same pattern.
      Integer.parseInt(value);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static boolean isLong(String value) {
    try {
      Long.parseLong(value);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private static boolean isDouble(String fieldValue) {
    try {
      // Double.parseDouble also accepts forms such as "NaN", "1e5" and values beyond the long
      // range, so fixFieldKey gives those a "_d" suffix.
      Double.parseDouble(fieldValue);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static boolean isSiteDate(String value) {
    try {
      // Each date check tries one of the fetcher's shared formatters; any parse failure means
      // false.
      SharepointFetcher.siteLastModifiedFormat.parseDateTime(value);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static boolean isListDate(String value) {
    try {
      SharepointFetcher.listLastModifiedFormat.parseDateTime(value);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static boolean isListItemDate(String value) {
    try {
      SharepointFetcher.listItemLastModifiedFormat.parseDateTime(value);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private static boolean isBoolean(String value) {
    // Case-insensitive, so "TRUE" and "False" both count; a non-null value is assumed.
    value = value.toLowerCase();
    return value.equals("false") || value.equals("true");
  }

  public static String fixFieldKey(String fieldKey, String fieldValue) {
    // The order of checks decides the suffix. A null value keeps the bare key, and an override key
    // wins regardless of value. Then come long ("42" → "_l"), double ("1.5" → "_d"), the three
    // date formats ("_dt"), boolean ("true" → "_b"), and "_s" for everything else.
    if (fieldValue == null) {
      return fieldKey;
    } else if (FIELD_KEYS_DEFAULT_SOLR_SUFFIXES.containsKey(fieldKey)) {
      return fieldKey + FIELD_KEYS_DEFAULT_SOLR_SUFFIXES.get(fieldKey);
    } else if (isInteger(fieldValue) || isLong(fieldValue)) {
      return fieldKey + "_l";
    } else if (isDouble(fieldValue)) {
      return fieldKey + "_d";
    } else if (isSiteDate(fieldValue) || isListDate(fieldValue) || isListItemDate(fieldValue)) {
      return fieldKey + "_dt";
    } else if (isBoolean(fieldValue)) {
      return fieldKey + "_b";
    } else {
      return fieldKey + "_s";
    }
  }

  public static String fixFieldValue(String fieldKey, String fieldValue, SharepointPropertiesWrapper wrapper) {
    if (fieldValue == null) {
      return fieldValue;
    } else if (wrapper.removePrePendedIds && fieldKey.startsWith("ows_")) {
      return fieldValue.replaceFirst(PREPENDED_ID_PATTERN_START, "").replaceAll(PREPENDED_ID_PATTERN_MIDDLE, ";").replaceFirst(PREPENDED_ID_PATTERN_END, "");
    } else {
      return fieldValue;
    }
  }

  public static boolean isSharepointAspUrl(String origURI) throws MalformedURLException {
    // Only the path's extension is checked, so the query string is ignored. The match is
    // case-sensitive, so "Page.ASPX" returns false. An unparsable URL throws
    // MalformedURLException.
    URL url = new URL(origURI);
    String ext = FilenameUtils.getExtension(url.getPath());
    return SHAREPOINT_ASP_FILE_EXTENSIONS.contains(ext);
  }

  public static void setFirstLoginUrlParamIfNeeded(final AsyncHttpClient asyncHttpClient, final CookieStore cookieStore, final SharepointPropertiesWrapper sharepointPropertiesWrapper) {
    boolean hasFirstLoginUrl = StringUtils.isNotBlank(sharepointPropertiesWrapper.firstLoginUrl);
    if (hasFirstLoginUrl) {
      try {
        // First try a HEAD on the firstLoginUrl; a 401 or 403 response means no FedAuth cookie was obtained.
        final Response response = asyncHttpClient.prepareHead(sharepointPropertiesWrapper.firstLoginUrl).execute().get();
        if (response.getStatusCode() == 401 || response.getStatusCode() == 403) {
          LOG.error("Could not obtain FedAuth cookie from first login url {}. Response {}", sharepointPropertiesWrapper.firstLoginUrl, response);
          return;
        }
      } catch (InterruptedException e) {
        // The interrupt flag is restored and the method returns without logging, leaving the
        // wrapper unchanged.
        Thread.currentThread().interrupt();
        return;
      } catch (ExecutionException e) {
        LOG.error("Could not obtain FedAuth cookie from first login url {}", sharepointPropertiesWrapper.firstLoginUrl, e);
        return;
      }
      // The first cookie named exactly "FedAuth" supplies the value stored on the shared wrapper.
      // If none is found, the wrapper keeps its previous value and only an error is logged.
      for (final Cookie cookie : cookieStore.getAll()) {
        if (cookie.name().equals("FedAuth")) {
          LOG.info("Successfully got FedAuth cookie from firstLoginUrl {}", sharepointPropertiesWrapper.firstLoginUrl);
          sharepointPropertiesWrapper.firstLoginFedAuthCookieValue = cookie.value();
          return;
        }
      }
      LOG.error("Could not get FedAuth cookie from the firstLoginUrl {}", sharepointPropertiesWrapper.firstLoginUrl);
    }
  }

  /**
   * Sets the Proxy server (if set) to the HttpClientBuilder.
   *
   */
  public static void setProxyToHttpClientBuilder(final SharepointPropertiesWrapper sharepointPropertiesWrapper, final DefaultAsyncHttpClientConfig.Builder builder) {
    // A proxy is set only with a non-null host and a positive port. A missing type defaults to
    // HTTP, SOCKS maps to SOCKS v5, and any other type maps to HTTP.
    if (sharepointPropertiesWrapper.proxyHost != null && sharepointPropertiesWrapper.proxyPort > 0) {
      ProxyServerType proxyServerType = sharepointPropertiesWrapper.proxyType;
      if (proxyServerType == null) {
        proxyServerType = ProxyServerType.HTTP;
      }
      builder.setProxyServer(new ProxyServer.Builder(sharepointPropertiesWrapper.proxyHost,
                      sharepointPropertiesWrapper.proxyPort)
              .setProxyType(proxyServerType == ProxyServerType.SOCKS ? ProxyType.SOCKS_V5 : ProxyType.HTTP));

    }
  }

  public static boolean isSp2010OrEarlier(final String sharepointUrl, final AsyncHttpClient asyncHttpClient) throws IOException {

    final ListenableFuture<Response> resp = asyncHttpClient.prepareHead(sharepointUrl).execute();
    try {
      final Response response = resp.get();
      // For a header like "14.0.0.1234", the major version is 14 and the result is true; "15.x"
      // gives false. A missing header, an interrupt or a failed request also give false.
      final String spVersion = response.getHeader("MicrosoftSharePointTeamServices");
      if (spVersion == null) {
        return false;
      }
      final String[] spVersionSplit = spVersion.split("\\.");
      if (spVersionSplit.length <= 0) {
        return false;
      }
      final Integer majorVersion = Integer.parseInt(spVersionSplit[0]);
      if (majorVersion > 14) {
        return false;
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    } catch (ExecutionException e) {
      LOG.error("Could not get sharepoint team service version.", e);
      return false;
    }
    return true;
  }

  public static AsyncHttpClient getAsyncHttpClientInstance(final SharepointPropertiesWrapper sharepointPropertiesWrapper, final CookieStore cookieStore) {

    Realm realm;
    // SPNEGO settings take precedence; otherwise an NTLM realm is built from the username,
    // password and domain.
    if (sharepointPropertiesWrapper.spnegoAuth != null) {
      realm = SpnegoAsyncHttpClientUtil.createAsyncHttpClientRealm(sharepointPropertiesWrapper.spnegoAuth);
    } else {
      realm = new Realm.Builder(sharepointPropertiesWrapper.username, sharepointPropertiesWrapper.password).setNtlmDomain(sharepointPropertiesWrapper.domain).setScheme(Realm.AuthScheme.NTLM).build();
    }

    final DefaultAsyncHttpClientConfig.Builder configBuilder = new DefaultAsyncHttpClientConfig.Builder();
    // Limits and timeouts come from system properties with the defaults shown, and a non-numeric
    // property throws NumberFormatException. The connection TTL reads the same property key as the
    // idle timeout, so setting that property changes both.
    configBuilder.setMaxConnectionsPerHost(Integer.parseInt(System.getProperty("connectors.sharepoint.async.maxConnectionsPerHost", "-1")))
            .setMaxConnections(Integer.parseInt(System.getProperty("connectors.sharepoint.async.maxConnections", "-1")))
            .setPooledConnectionIdleTimeout(Integer.parseInt(System.getProperty("connectors.sharepoint.async.pooledConnectionIdleTimeout", "600000")))
            .setConnectionTtl(Integer.parseInt(System.getProperty("connectors.sharepoint.async.pooledConnectionIdleTimeout", "360000")))
            .setConnectTimeout(Integer.parseInt(System.getProperty("connectors.sharepoint.async.connectTimeout", "5000")))
            .setRequestTimeout(Integer.parseInt(System.getProperty("connectors.sharepoint.async.requestTimeout", "300000")))
            .setFollowRedirect(true)
            .setMaxRequestRetry(-1)
            .setCookieStore(cookieStore)
            .setRealm(realm);

    // The proxy and SSL settings must be applied before the client is built, because the builder
    // is not consulted afterwards.
    setProxyToHttpClientBuilder(sharepointPropertiesWrapper, configBuilder);

    if (sharepointPropertiesWrapper.avoidSslHostnameVerification) {
      configBuilder.setDisableHttpsEndpointIdentificationAlgorithm(true);
    }

    final AsyncHttpClient asyncHttpClient = Dsl.asyncHttpClient(configBuilder);
    // The first-login request is sent only after the client exists, so it uses the configured
    // realm, proxy and cookie store.
    setFirstLoginUrlParamIfNeeded(asyncHttpClient, cookieStore, sharepointPropertiesWrapper);

    return asyncHttpClient;
  }

  public static Set<Site> filterSitesOutOfBoundary(SharepointPropertiesWrapper sharepointPropertiesWrapper, Set<Site> sites) {
    Set<Site> sitesInBoundary = Sets.newHashSet();
    for (Site site : sites) {
      String siteUrl = site.url.endsWith("/")? site.url : site.url + "/";

      if (Arrays.stream(sharepointPropertiesWrapper.startLinks).anyMatch(startLink -> {
        String startLinkUrl = (startLink.endsWith("/")? startLink : startLink + "/");
        return StringUtils.containsIgnoreCase(siteUrl, startLinkUrl) || StringUtils.containsIgnoreCase(startLinkUrl, siteUrl);
      })) {
        sitesInBoundary.add(site);
      } else {
        LOG.info("Not indexing users and groups from site {} because it is not within the bounds of the start link(s).", site.url);
      }
    }
    return sitesInBoundary;
  }

  public static boolean shouldStopCrawling(CrawlConfig.View<Fetcher> config) {
    try  {
      // Stops when the datasource ID is in the global stopped set or the status map's "status"
      // value is one of SHOULD_STOP_STATES.
      return Crawler.STOPPED_DATASOURCES.contains(config.getID())
          || SHOULD_STOP_STATES.contains(config.getCrawlStatus().toSimpleMap().get("status"));
    } catch (NullPointerException e) {
      // Getting the status or the ID can produce an NPE.
      return false;
    }
  }
}
