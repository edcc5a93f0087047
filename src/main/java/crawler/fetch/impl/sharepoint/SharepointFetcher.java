/*
 * Crawls SharePoint sites, lists, libraries, folders, list items and attachments, turning each URL
 * into a Content record for the crawler. fetch picks a handler from the JSON signature stored with
 * a URL, or from the URL shape on the first visit. Each handler builds a new signature that it
 * stores with its own result and attaches to the child links it emits, so sites lead to subsites
 * and lists, lists to items, and items to attachments. Change is detected by comparing a parsed
 * last-modified time, and an ACL hash when security trimming is on, with the stored values. init
 * builds the client and may start a background user and group load that the first fetch waits for;
 * shutdown stops the executors and closes the client.
 */
package crawler.fetch.impl.sharepoint;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.inject.Injector;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.connectors.anda.config.SharepointOnlineConfig;
import com.ixsadex.connectors.spnego.SpnegoAuth;
import com.ixsadex.connectors.spnego.SpnegoAuthImpl;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.sharepoint.client.SharepointClient;
import crawler.common.sharepoint.client.impl.SharepointClientImpl;
import crawler.common.sharepoint.dto.ListItemSignature;
import crawler.common.sharepoint.dto.ListSignature;
import crawler.common.sharepoint.dto.SharepointDocument;
import crawler.common.sharepoint.dto.SiteSignature;
import crawler.common.sharepoint.exception.SharepointHttpException;
import crawler.common.sharepoint.exception.SharepointNotFoundException;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.util.SystemPropertyPrivileged;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SharepointListItemDocument;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SinceTokenResponse;
import crawler.common.sharepoint.wrapper.Site;
import crawler.common.splitter.Splitter;
import crawler.fetch.Fetcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.transports.http.configuration.ProxyServerType;
import org.ietf.jgss.GSSName;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class SharepointFetcher implements Fetcher {

  private static final Logger LOG = LoggerFactory.getLogger(SharepointFetcher.class);

  public static final Pattern LIBRARY_PATTERN = Pattern.compile("(http://|https://)(.+)/(.+)/Forms/(.+)");
  public static final Pattern LIST_PATTERN = Pattern.compile("(http://|https://)(.+)/Lists/(.+)/(.+)");
  public static final Pattern ROOT_PATTERN = Pattern.compile("(http://|https://)[^/]+/?$");

  /**
   * Either injected through the constructor or created once by buildSharepointClient from the
   * properties wrapper.
   */
  private SharepointClient client;

  /**
   * Upper size limit; the checks require it to be above zero, so zero or a negative value turns
   * the limit off.
   */
  private int maxSizeBytes;

  /**
   * Lower size limit, compared directly with the content length, so zero lets empty bodies
   * through.
   */
  private int minSizeBytes;

  private CrawlConfig.View<Fetcher> config;

  private Splitter splitter;

  private SharepointPropertiesWrapper sharepointPropertiesWrapper;

  /**
   * True whenever the global "enable_security_trimming" map is present, whatever it contains; set
   * while building the properties wrapper.
   */
  private boolean securityTrimming;

  /**
   * Raw settings map read with the "f." keys in buildSharepointPropertiesWrapper; null when
   * trimming is off.
   */
  private Map<String, Object> securityTrimmingContainer;

  /**
   * Passed as the batch size to each change-token query in fetchList.
   */
  private int listItemsBatchSize = 1000;

  /**
   * Run once in the constructor through AccessController.doPrivileged with the property name and
   * value given here.
   */
  private final SystemPropertyPrivileged systemPropertyPrivileged = new SystemPropertyPrivileged("org.apache.cxf.stax.maxAttributeSize", String.valueOf(Integer.MAX_VALUE));

  private ObjectMapper mapper;

  /**
   * Parses the site "LastModified" metadata value in fetchSite.
   */
  public final static DateTimeFormatter siteLastModifiedFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss'Z'");

  /**
   * Parses the list "Modified" metadata value in fetchList; the layout differs from the site and
   * item formats.
   */
  public final static DateTimeFormatter listLastModifiedFormat = DateTimeFormat.forPattern("yyyyMMdd HH:mm:ss");

  /**
   * Parses "ows_Modified" for list items and attachments.
   */
  public final static DateTimeFormatter listItemLastModifiedFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");


  /**
   * Site URL to title, filled by fetchSite and getSiteTitle; putIfAbsent keeps the first value
   * stored for a URL.
   */
  private ConcurrentHashMap<String, String> siteTitlesCache;


  /**
   * Single thread that runs the user and group load started by init.
   */
  private ExecutorService usersAndGroupsFromSitesExecutor = Executors.newSingleThreadExecutor();

  /**
   * Single thread for the user group cache population, submitted from inside the users-and-groups
   * task.
   */
  private ExecutorService populateUserGroupCacheExecutor = Executors.newSingleThreadExecutor();

  /**
   * Set by init when trimming is on; fetch waits on it once and then clears it, so later fetches
   * don't block.
   */
  private Future<?> userGroupBuildFuture = null;

  /**
   * Assigned from the background thread once the users and groups load finishes; shutdown may wait
   * on it.
   */
  private Future<?> populateUserGroupFuture = null;

  /**
   * With no client, wrapper or mapper, the client and wrapper are built later by init or
   * validateConfig, and a new ObjectMapper is created.
   */
  public SharepointFetcher() {
    this(null, null, null);
  }

  /**
   * Any argument may be null: a null mapper is replaced here, while a null client or wrapper is
   * filled in by buildSharepointClient.
   */
  public SharepointFetcher(SharepointClient client, SharepointPropertiesWrapper sharepointPropertiesWrapper, ObjectMapper objectMapper) {
    LOG.info("Creating SharepointFetcher");
    System.setProperty("isThreadContextMapInheritable", "true");
    AccessController.doPrivileged(systemPropertyPrivileged);
    this.client = client;
    this.siteTitlesCache = new ConcurrentHashMap<>();
    this.sharepointPropertiesWrapper = sharepointPropertiesWrapper;
    if (objectMapper == null) {
      mapper = new ObjectMapper();
    } else {
      mapper = objectMapper;
    }
  }

  /**
   * Reads every connection, retry, proxy, Kerberos and trimming setting into one wrapper. It also
   * writes the securityTrimming fields and rewrites the global startLinks, so it has side effects
   * beyond its return value.
   */
  private SharepointPropertiesWrapper buildSharepointPropertiesWrapper(CrawlConfig.View<Fetcher> config) {

    String username = config.getString("username");
    String password = config.getString("password");
    String domain = config.getString("domain");
    boolean avoidSslHostnameVerification = config.getBoolean("avoid_ssl_hostname_verification");
    long servicesTimeout = config.getLong("sharepoint_services_timeout", 600_000L);
    // Runs before startLinks is read on the next line, so bulk links are part of the array handed
    // to the wrapper.
    addBulkUrlsToStartLinks(config);
    String startLinks[] = config.getGlobalStringArray("startLinks");
    boolean diagnosticMode = config.getGlobalBoolean("diagnosticMode");
    securityTrimmingContainer = (Map<String, Object>)config.getGlobal("enable_security_trimming");
    securityTrimming = securityTrimmingContainer != null;
    boolean enableHttpHeadersDebugging = config.getBoolean("enable_http_headers_debugging", false);
    boolean removePrependedIds = config.getBoolean("remove_prepended_ids", true);
    boolean logSoapMessages = config.getBoolean("log_sharepoint_xml", Boolean.parseBoolean(SharepointOnlineConfig.SP_LOG_SHAREPOINT_XML_DEFAULT));
    boolean replaceInvalidXmlEntities = config.getBoolean("replace_invalid_xml_entities", Boolean.parseBoolean(SharepointOnlineConfig.SP_REPLACE_INVALID_XML_ENTITIES_DEFAULT));

    String ldapHost = null;
    int ldapPort = -1;
    boolean ldapUseSsl = false;
    String ldapSearchBase = null;
    String ldapReadGroupType = null;
    boolean ldapFollowReferrals = true;
    boolean spSecurityTrimming = false;
    boolean useUserGroupCache = true;
    String userGroupCacheCollectionName = "sp_usr_grp_{datasource}";

    if (securityTrimming) {
      // Each trimming value keeps its local default when its key is missing. For
      // ldapFollowReferrals a missing key takes the value of spSecurityTrimming, not the initial
      // true.
      spSecurityTrimming = securityTrimmingContainer.get("f.enable_sharepoint_security_trimming") == null ? spSecurityTrimming : (Boolean)securityTrimmingContainer.get("f.enable_sharepoint_security_trimming");
      ldapHost = (String) securityTrimmingContainer.get("f.ldap_host");
      ldapPort = securityTrimmingContainer.containsKey("f.ldap_port") ? (Integer) securityTrimmingContainer.get("f.ldap_port") : ldapPort;
      ldapUseSsl = securityTrimmingContainer.containsKey("f.ldap_use_ssl") ? (Boolean) securityTrimmingContainer.get("f.ldap_use_ssl") : ldapUseSsl;
      ldapSearchBase = (String) securityTrimmingContainer.get("f.ldap_search_base");
      ldapReadGroupType = (String) securityTrimmingContainer.get("f.ldap_read_groups_type");
      ldapFollowReferrals = securityTrimmingContainer.containsKey("f.ldap_follow_referrals") ? (Boolean) securityTrimmingContainer.get("f.ldap_follow_referrals") : spSecurityTrimming;
      useUserGroupCache = securityTrimmingContainer.containsKey("f.user_group_cache") ? (Boolean) securityTrimmingContainer.get("f.user_group_cache") : useUserGroupCache;
      // A present but blank collection name falls back to the default template, so a
      // "{datasource}" token is always available for substitution.
      if (securityTrimmingContainer.containsKey("f.user_group_cache_collection_name")) {
        userGroupCacheCollectionName = (String) securityTrimmingContainer.get("f.user_group_cache_collection_name");
        if (StringUtils.isBlank(userGroupCacheCollectionName)) {
          userGroupCacheCollectionName = "sp_usr_grp_{datasource}";
        }
      }
    }

    boolean enableRetry = config.getBoolean("enable_retry");
    int retryAttempts = config.getInteger("retry_attempts", Integer.parseInt(SharepointOnlineConfig.RETRY_ATTEMPTS_DEFAULT));
    boolean sharepointOnline = config.getBoolean("sharepoint_online");
    String adUsername = config.getString("adUsername");
    String adPassword = config.getString("adPassword");
    String dnsSuffix = config.getString("dnsSuffix");
    Long loginCookieRefreshRateMs = config.getLong("loginCookieRefreshRateMs", Long.parseLong(SharepointOnlineConfig.SP_LOGIN_COOKIE_REFRESH_RATE_MS_DEFAULT));
    String firstLoginUrl = config.getString("firstLoginUrl");

    String proxyServerTypeStr = config.getString("proxyType");
    String proxyHost = config.getString("proxyHost");
    Integer proxyPort = config.getInteger("proxyPort", -1);
    ProxyServerType proxyServerType = null;
    // Left null when no proxy type is set; otherwise ProxyServerType.fromValue parses the string.
    if (!StringUtils.isBlank(proxyServerTypeStr)) {
      proxyServerType = ProxyServerType.fromValue(proxyServerTypeStr);
    }

    SpnegoAuth spnegoAuth = null;
    // A Kerberos setup or login failure is wrapped in a RuntimeException, so wrapper building
    // fails instead of going on without authentication.
    if (config.getBoolean("kerberosEnabled", false)) {
      try {
        spnegoAuth = new SpnegoAuthImpl(config.getString("kerberosLoginContextName"), config.getString("kerberosSpn"),
            GSSName.NT_HOSTBASED_SERVICE, config.getString("kerberosPrincipal"),
            config.getString("kerberosKeytabFile"), config.getString("kerberosKeytabBase64"), config.getString("kerberosPassword"), diagnosticMode);
        spnegoAuth.initLoginContext();
      } catch (Exception e) {
        throw new RuntimeException("Could not create spnego authentication", e);
      }
    }

    // The "{datasource}" token is replaced by the config ID: with ID "ds1" the default template
    // becomes "sp_usr_grp_ds1".
    return new SharepointPropertiesWrapper(username,
        password, domain, avoidSslHostnameVerification, servicesTimeout, securityTrimming,
        spSecurityTrimming, startLinks, diagnosticMode, logSoapMessages, replaceInvalidXmlEntities,
        sharepointOnline, ldapHost, ldapPort, ldapReadGroupType, ldapSearchBase, ldapUseSsl, ldapFollowReferrals,
        enableHttpHeadersDebugging, removePrependedIds, adUsername, adPassword, dnsSuffix,
        proxyServerType, proxyHost, proxyPort, loginCookieRefreshRateMs, firstLoginUrl, useUserGroupCache,
        userGroupCacheCollectionName.replace("{datasource}", config.getID()), spnegoAuth, config.getID(),
        enableRetry, retryAttempts);
  }

  /**
   * Appends one start link per line of the "bulkStartLinks" setting to the global "startLinks"
   * array. Lines are trimmed but not filtered, so an empty line adds an empty string. Duplicates
   * are kept.
   */
  private void addBulkUrlsToStartLinks(CrawlConfig.View<Fetcher> config) {
    List<String> startLinks = new ArrayList<>(Arrays.asList(config.getGlobalStringArray("startLinks")));
    String bulkURLs = config.getString("bulkStartLinks");
    if (bulkURLs != null && !bulkURLs.isEmpty()) {
      Arrays.stream(bulkURLs.split("\n"))
          .map(String::trim)
          .forEach(link -> startLinks.add(link));
    }
    // Written back to the global config, so other readers of "startLinks" see the merged list.
    config.setGlobalStringArray("startLinks", startLinks.toArray(new String[startLinks.size()]));
  }

  @SuppressWarnings("rawtypes")
  private void buildSharepointClient(CrawlConfig.View config) {
    if (sharepointPropertiesWrapper == null) {
      sharepointPropertiesWrapper = buildSharepointPropertiesWrapper(config);
    }
    if (client == null) {
      client = new SharepointClientImpl(sharepointPropertiesWrapper, null);
    }
  }

  /**
   * Tags log lines on this thread with the connector name and data source ID until clearMDCValues
   * removes them.
   */
  private void setMDCValues(String id) {
    MDC.put("connector", "anda.sharepoint");
    MDC.put("id", id);
  }

  private void clearMDCValues() {
    MDC.remove("connector");
    MDC.remove("id");
  }

  @SuppressWarnings("rawtypes")
  @Override
  public void init(CrawlConfig.View<Fetcher> config) throws ComponentInitException {
    LOG.info("init SharepointFetcher");
    try {
      this.config = config;
      maxSizeBytes = config.getInteger("maxSizeBytes");
      minSizeBytes = config.getInteger("minSizeBytes");
      splitter = config.getSplitter();
      buildSharepointClient(config);
      setMDCValues(config.getID());
      SharepointUtil.enableHttpHeadersLogs(sharepointPropertiesWrapper);

      // The injector supplies the client and search cluster component that the cache population
      // task needs.
      Injector injector = config.getFullConfig().getInjector();
      if (injector == null) {
        throw new ComponentInitException("Could not get guice injector for SharepointFetcher");
      }

      FusionClient fusionClient = injector.getInstance(FusionClient.class);
      SearchClusterComponent searchClusterComponent = injector.getInstance(SearchClusterComponent.class);

      // Runs the users and groups load in the background. The cache population is submitted only
      // after that load ends, whether it succeeded or not, because both tasks catch and log their
      // own exceptions.
      if (sharepointPropertiesWrapper.securityTrimming) {
        userGroupBuildFuture = usersAndGroupsFromSitesExecutor.submit(() -> {
          try {
            client.getUsersAndGroupsFromSites(config);
          } catch (Exception e) {
            LOG.error("Error while getting Sharepoint users and groups", e);
          }
          if (sharepointPropertiesWrapper.useUserGroupCache) {
            populateUserGroupFuture = populateUserGroupCacheExecutor.submit(() -> {
              try {
                client.populateUserGroupsSidecarCollection(config.getID(), config, fusionClient, searchClusterComponent);
              } catch (Exception e) {
                LOG.error("Error populating Sharepoint user group cache", e);
              }
            });
          }
        });
      }
    } finally {
      clearMDCValues();
    }
  }

  @SuppressWarnings("rawtypes")
  @Override
  public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
    LOG.info("ValidateConfig SharepointFetcher");
    try {
      buildSharepointClient(config);
      // A new data source has no ID yet, so a fixed label is put in the logging context.
      setMDCValues(config.getID() == null ? "create sharepoint datasource" : config.getID());
      SharepointUtil.enableHttpHeadersLogs(sharepointPropertiesWrapper);
      // With trimming on, an on-premises setup (sharepointOnline false) needs domain, username and
      // password all non-empty; SharePoint Online skips this check.
      if (sharepointPropertiesWrapper.securityTrimming &&
          (StringUtils.isEmpty(sharepointPropertiesWrapper.domain)
              || StringUtils.isEmpty(sharepointPropertiesWrapper.username)
              || StringUtils.isEmpty(sharepointPropertiesWrapper.password))
          && !sharepointPropertiesWrapper.sharepointOnline) {
        throw new CrawlConfigException(sharepointPropertiesWrapper.domain, "If security trimming is enabled, you must specify a username, password and netbios domain.");
      }

      //Try get content from start links
      client.validateLinks();

      client.validateCredentials();

    } catch (Exception e) {
      LOG.error("Error on validateConfig(config)", e);
      throw new CrawlConfigException("Sharepoint credentials", "Error when validating Sharepoint credentials", e);
    } finally {
      clearMDCValues();
      // The wrapper may still be null here if building it failed, so the check avoids an error
      // inside finally.
      if (sharepointPropertiesWrapper != null) {
        SharepointUtil.disableHttpHeadersLogs(sharepointPropertiesWrapper);
      }
    }
  }

  /**
   * Needs a full match (matches, not find). It returns the matcher so callers can read its groups,
   * or null when the URL doesn't fit.
   */
  public static Matcher validatePattern(Pattern pattern, String url) {
    Matcher matcher = pattern.matcher(url);
    if (matcher.matches()) {
      return matcher;
    } else {
      return null;
    }
  }

  @Override
  public Content fetch(String origURI, long oldLastModified, String signature) throws Exception {
    if (this.userGroupBuildFuture != null) {
      this.userGroupBuildFuture.get();
      this.userGroupBuildFuture = null;
    }
    String type = null;
    try {
      setMDCValues(config.getID());
      Content content = null;
      //Detect type from the URL pattern or the stored signature
      if (signature == null) {
        if (validatePattern(LIST_PATTERN, origURI) != null) {
          type = "GenericList";
        } else if (validatePattern(LIBRARY_PATTERN, origURI) != null) {
          type = "DocumentLibrary";
        } else {
          type = "Site";
        }
      } else {
        // The signature is the JSON written by one of the build*Signature methods; only its "type"
        // field is read here.
        @SuppressWarnings("unchecked")
        Map<String, Object> stored = mapper.readValue(signature, Map.class);
        type = (String) stored.get("type");
      }
      // A signature without a "type" field leaves type null, and the switch then throws
      // NullPointerException, which the generic catch rethrows.
      switch (type) {
        case "Site":
          // Site URLs get a trailing slash so that later merges and title cache keys line up.
          if (!origURI.endsWith("/")) {
            origURI = origURI + "/";
          }
          content = fetchSite(origURI, oldLastModified, signature);
          break;
        case "GenericList":
        case "DocumentLibrary":
        case "Survey":
        case "Issue":
          content = fetchList(origURI, oldLastModified, signature);
          break;
        case "Folder":
          content = fetchFolder(origURI, oldLastModified, signature);
          break;
        case "List_Item":
          content = fetchListItem(origURI, oldLastModified, signature);
          break;
        case "Attachment":
          content = fetchAttachment(origURI, oldLastModified, signature);
          break;
        // Unknown types are logged and return null content.
        default:
          LOG.info("Unknown type: {}, URL: {}, signature", type, origURI, signature);
          break;
      }
      return content;
    } catch (SharepointHttpException sharepointHttpException) {
      // The deleted result applies only when oldLastModified is above zero, meaning the item was
      // crawled before. A not-found on a first visit is rethrown.
      if (
          ((sharepointHttpException.getCause() != null
              && sharepointHttpException.getCause() instanceof SharepointNotFoundException)
              || sharepointHttpException.getMessage().equalsIgnoreCase("z:row Element Not Found in Node List"))
              && oldLastModified>0l) {
        LOG.info("SharePoint item {} of type {} no longer exists. Marking as deleted.", origURI, type);
        return Content.DELETED;
      } else {
        throw sharepointHttpException;
      }
    } catch  (Exception e) {
      // Other exceptions may carry SharepointNotFoundException deeper in their cause chain, so the
      // whole chain is searched.
      Optional<Throwable> opt = Throwables.getCausalChain(e).stream()
          .filter(t -> t instanceof SharepointNotFoundException)
          .findFirst();
      if (opt.isPresent()&& oldLastModified>0l) {
        LOG.info("SharePoint item {} of type {} no longer exists. Marking as deleted.", origURI, type);
        return Content.DELETED;
      } else {
        throw e;
      }
    } finally {
      clearMDCValues();
    }
  }

  @Override
  public void shutdown() {
    if (this.populateUserGroupFuture != null) {
      try {
        if (!this.populateUserGroupFuture.isDone() && this.config.getCrawlStatus() != null && this.config.getCrawlStatus().isFinished()) {
          LOG.info("Waiting for user group cache to finish populating.");
          this.populateUserGroupFuture.get();
        }
      } catch (Exception e) {
        LOG.warn("Couldn't wait for populateUserGroupCacheExecutor", e);
      }

    }
    this.populateUserGroupCacheExecutor.shutdownNow();
    LOG.info("Shutdown SharepointFetcher");
    client.close();
    if (sharepointPropertiesWrapper != null) {
      SharepointUtil.disableHttpHeadersLogs(sharepointPropertiesWrapper);
    }
    try {
      usersAndGroupsFromSitesExecutor.shutdownNow();
    } catch (Exception e) {
      LOG.warn("Couldn't shut down usersAndGroupsFromSitesExecutor", e);
    }

    System.gc();
  }

  /**
   * Site signature with type "Site"; child subsites get a null ACL hash, so their first fetch
   * never counts as an ACL change.
   */
  private String buildSiteSignature(String topParentSiteUrl, String aclsHash) throws JsonProcessingException {
    SiteSignature siteSignature = new SiteSignature();
    siteSignature.setType("Site");
    siteSignature.setTopParentSiteUrl(topParentSiteUrl);
    siteSignature.setACLsHash(aclsHash);
    return mapper.writeValueAsString(siteSignature);
  }

  /**
   * A null signature gives an empty SiteSignature whose null topParentSiteUrl marks the crawl
   * entry point.
   */
  private SiteSignature getSiteData(String signature) throws JsonParseException, JsonMappingException, IOException {
    if (signature != null) {
      return mapper.readValue(signature, SiteSignature.class);
    } else {
      return new SiteSignature(); //Entry point of the crawler, stay in null
    }
  }

  /**
   * Builds the site's Content, then adds link entries for subsites, site collections (root URLs
   * only) and lists or libraries. Each link carries a signature whose top parent is the stored
   * one, or this URL at the entry point.
   */
  private Content fetchSite(String origURI, long oldLastModified, String signature) throws Exception {
    LOG.info("Site found: {}, signature: {}", origURI, signature);

    SiteSignature siteSignature = getSiteData(signature);
    String topParentSiteUrl = siteSignature.getTopParentSiteUrl();

    Map<String, Object> metadata = Maps.newHashMap();
    // Metadata needs collection admin or auditor rights. On failure the map stays empty, so the
    // title falls back to the URL and the last-modified time to the current time.
    try {
      metadata = client.getSiteMetadata(origURI, null == topParentSiteUrl ? origURI : topParentSiteUrl);
    } catch (Exception e) {
      LOG.warn("The account by which we are accessing SharePoint is not a site collection administrator and is not a site collection auditor. " +
        "It will not be able to fetch site metadata.");
    }

    String defaultHomeUrl = (String)metadata.get("DefaultHomePage");
    SharepointDocument siteDocument;
    try {
      // Fetches the site page body; the fallbacks below keep siteDocument non-null.
      siteDocument = client.getDocument(origURI);
    } catch (Exception e) {
      // fall back to the default home page
      if (StringUtils.isNotBlank(defaultHomeUrl)) {
        String workingUri = origURI;
        if (!StringUtils.endsWith(workingUri, "/")) {
          workingUri += "/";
        }
        workingUri += defaultHomeUrl;
        try {
          siteDocument = client.getDocument(workingUri);
        } catch (Exception e1) {
          // An empty in-memory body has length 0, so doSplit returns false and no embedded content
          // is produced.
          siteDocument = getSharepointDocumentFromByteArray("".getBytes());
        }
      } else {
        siteDocument = getSharepointDocumentFromByteArray("".getBytes());
      }
    }

    String siteTitle = (String)metadata.get("Title");
    // A missing title caches the URL itself, because ConcurrentHashMap does not accept null
    // values.
    siteTitlesCache.putIfAbsent(origURI, siteTitle == null ? origURI : siteTitle);

    // Removed so the raw string doesn't end up among the indexed fields.
    String lastModifiedMetadata = (String) metadata.remove("LastModified");
    long siteLastModified = -1;
    boolean invalidLastModified = (lastModifiedMetadata == null || lastModifiedMetadata.isEmpty());
    // A missing or unparsable date becomes the current time, which will almost surely differ from
    // oldLastModified and so marks the site as changed.
    if (invalidLastModified) {
      LOG.info("Site: {} its last modified is null or empty, current system date will be used", origURI);
      siteLastModified = System.currentTimeMillis();
    } else {
      try {
        DateTime parseDateTime = siteLastModifiedFormat.parseDateTime(lastModifiedMetadata);
        siteLastModified = parseDateTime.toDate().getTime();
      } catch (Throwable e) {
        LOG.error("Error while parsing site last modified. URL:" + origURI + ", with last modified value:" + lastModifiedMetadata, e);
        siteLastModified = System.currentTimeMillis();
      }
    }

    String newACLsHash = null;
    boolean aclsHaveChanged = false;
    // For sites, a change counts only when both hashes exist and differ. Lists and items also
    // count a missing hash as a change.
    if (securityTrimming) {
      newACLsHash = makeACLsHash((List) metadata.get("acls_ss"));
      String oldACLsHash = siteSignature.getACLsHash();

      if (null != oldACLsHash && null != newACLsHash && !newACLsHash.equals(oldACLsHash)) {
        if (sharepointPropertiesWrapper.diagnosticMode) {
          LOG.info("ACLs of {} have changed", origURI);
        }

        aclsHaveChanged = true;
      }
    }

    // The site keeps its stored top parent (null at the entry point) and records the freshly
    // computed hash for the next comparison.
    String newSignature = buildSiteSignature(topParentSiteUrl, newACLsHash);

    // Unchanged sites return a marker result without listing children again; the new signature is
    // still stored.
    if (siteLastModified == oldLastModified && !aclsHaveChanged) {
      return new Content(origURI,oldLastModified, newSignature, "unmodified");
    } else {
      if (sharepointPropertiesWrapper.diagnosticMode) {
        LOG.info("New or changed site: {}", origURI);
      }

      Content content = new Content(origURI, siteLastModified, newSignature, "Container");

      // The signature is added to the metadata handed to the splitter, unless the metadata already
      // has one.
      metadata.putIfAbsent("contentSignature", newSignature);

      if (doSplit(origURI, siteDocument.getContentType(), siteDocument.getContentLength())) {
        content.setEmbeddedContent(
            splitter.split(origURI,
                siteDocument.getContentType(),
                siteDocument.getInputStreamCallable(),
                config.getFullConfig(),
                metadata));
      }

      boolean foundSites = false;
      // Each subsite inherits the top parent, or uses this site's URL when this is the entry
      // point.
      for (Site subSite : client.getSites(origURI)) {
        foundSites = true;
        if (sharepointPropertiesWrapper.diagnosticMode) {
          LOG.info("Next subsite: {}", subSite.url);
        }

        content.addLinkMap(subSite.url,
            buildSiteSignature((null == topParentSiteUrl ? origURI : topParentSiteUrl), null));
      }

      if (null != validatePattern(ROOT_PATTERN, origURI)) {
        // At a root URL, each site collection with no stored top parent becomes its own top
        // parent.
        for (Site siteC : client.getSitesFromSiteCollections(origURI)) {
          foundSites = true;
          if (sharepointPropertiesWrapper.diagnosticMode) {
            LOG.info("Next subsite: {}", siteC.url);
          }

          content.addLinkMap(siteC.url,
            buildSiteSignature((null == topParentSiteUrl ? siteC.url: topParentSiteUrl), null));
        }
      }

      if (!foundSites) {
        if (sharepointPropertiesWrapper.diagnosticMode) {
          LOG.info("No subsites for {}", origURI);
        }
      }

      List<ListOrLibrary> listsOrLibraries = client.getListOrLibraries(origURI);
      if (listsOrLibraries.size() == 0) {
        if (sharepointPropertiesWrapper.diagnosticMode) {
          LOG.info("No lists/libraries for {}", origURI);
        }
      } else {
        for (ListOrLibrary currentListOrLibrary : listsOrLibraries) {
          // Joins the site URL with the list's relative URL to get the link to crawl.
          String url = SharepointUtil.merge(origURI, currentListOrLibrary.relativeUrl);
          if (sharepointPropertiesWrapper.diagnosticMode) {
            LOG.info("Next list/library URL: {}, ID: {}, type: {}", url, currentListOrLibrary.type, currentListOrLibrary.id);
          }

          // The list signature carries the list ID and parent site so fetchList doesn't have to
          // parse the URL. Token and hash are null, so the first list fetch asks for all changes
          // and counts as changed.
          String listSignature = buildListLibrarySignature(currentListOrLibrary.type,
              (null == topParentSiteUrl ? origURI : topParentSiteUrl), origURI, currentListOrLibrary.id, null, null);
          content.addLinkMap(url, listSignature);
        }
      }
      // Each normalized metadata value is stored as a one-element array field.
      SharepointUtil.getNormalizedMetadata(metadata, sharepointPropertiesWrapper)
          .forEach((key, value) -> content.set(key, new Object[] { value }));
      return content;
    }
  }

  /**
   * Looks up the title of a parent site, asking the server only on a cache miss. If the metadata
   * has no "Title", putIfAbsent with a null value throws NullPointerException; the catch below
   * then caches and returns the URL, so a site is queried at most once.
   */
  private String getSiteTitle(String parentUrl, String topParentSiteUrl) throws Exception {
    String siteTitle = this.siteTitlesCache.get(parentUrl);
    if (siteTitle != null) {
      return siteTitle;
    } else {
      try {
        Map<String, Object> metadata = client.getSiteMetadata(parentUrl, topParentSiteUrl);
        this.siteTitlesCache.putIfAbsent(parentUrl, siteTitle = (String)metadata.get("Title"));
      } catch (Exception e) {
        LOG.warn("The account by which we are accessing SharePoint is not a site collection administrator and is not "+
          "a site collection auditor. It cannot get Site titles.");
        this.siteTitlesCache.putIfAbsent(parentUrl, siteTitle = parentUrl);
      }
      return siteTitle;
    }
  }

  private ListSignature getListData(String origURI, String signature) throws JsonParseException, JsonMappingException, IOException {
    if (signature != null) {
      return mapper.readValue(signature, ListSignature.class);
    } else {
      return new ListSignature();
    }
  }

  /**
   * Serialises the list state that fetchList reads back: type, parents, list ID, change token and
   * ACL hash.
   */
  private String buildListLibrarySignature(String type, String topParentSiteUrl, String parentSiteUrl, String id, String token, String aclsHash) throws JsonProcessingException {
    ListSignature listSignature = new ListSignature();
    listSignature.setType(type);
    listSignature.setTopParentSiteUrl(topParentSiteUrl);
    listSignature.setParentUrl(parentSiteUrl);
    listSignature.setId(id);
    listSignature.setToken(token);
    listSignature.setACLsHash(aclsHash);
    return mapper.writeValueAsString(listSignature);
  }

  /**
   * Builds a list or library Content whose body is its description and whose links are the items
   * returned by a change-token query. The new token is saved in the signature, so the next fetch
   * asks only for later changes.
   */
  private Content fetchList(String origURI, long oldLastModified, String signature) throws Exception {
    ListSignature listSignature = getListData(origURI, signature);

    String gui = listSignature.getId();
    String topParentSiteUrl = listSignature.getTopParentSiteUrl();
    String parentSiteUrl = listSignature.getParentUrl();
    String type = listSignature.getType();

    if (gui == null || parentSiteUrl == null) {
      Matcher matcher = null;
      if ((matcher = validatePattern(LIST_PATTERN, origURI)) != null) {
        type = "GenericList";
      }
      if (matcher == null && (matcher = validatePattern(LIBRARY_PATTERN, origURI)) != null) {
        type = "DocumentLibrary";
      }
      if (matcher == null) {
        // A URL matching neither pattern can't be resolved to a list, so the fetch fails with this
        // exception.
        throw new Exception("The list URL: " + origURI + " does not match with any valid pattern");
      }
      parentSiteUrl = matcher.group(1) + matcher.group(2);
      gui = client.getListIdByUrl(parentSiteUrl, origURI);
    }

    // Normalized to a trailing slash so it matches the title cache keys written by fetchSite.
    parentSiteUrl = parentSiteUrl.endsWith("/") ? parentSiteUrl : parentSiteUrl + "/";
    // With no stored top parent, the parent site serves as the top parent for metadata requests.
    topParentSiteUrl = null == topParentSiteUrl ? parentSiteUrl : topParentSiteUrl;
    String siteTitle = getSiteTitle(parentSiteUrl, topParentSiteUrl);

    LOG.info("List found: {}, ID: {}, signature: {}", origURI, gui, signature);

    Map<String, Object> metadata = client.getListMetadata(parentSiteUrl,
        topParentSiteUrl, gui);

    metadata.put("parentwebtitle", siteTitle);

    String listBody = (String) metadata.get("Description");
    // The ID returned with the metadata replaces the one from the signature or URL lookup.
    gui = (String) metadata.get("gui");
    if (listBody == null || listBody.isEmpty()) {
      // A placeholder body is used when the description is empty, so the list still has content
      // bytes.
      listBody = "List/Library Body";
    }

    String listLastModified = (String) metadata.remove("Modified");
    long lastModified = -1;
    boolean invalidLastModified = (listLastModified == null || listLastModified.isEmpty());
    if (invalidLastModified) {
      LOG.info("List: {}, its last modified is null or empty, current system date will be used", origURI);
      lastModified = System.currentTimeMillis();
    } else {
      try {
        DateTime parseDateTime = listLastModifiedFormat.parseDateTime(listLastModified);
        lastModified = parseDateTime.toDate().getTime();
      } catch (Throwable e) {
        LOG.error("Error while parsing list last modified. URL:" + origURI + ", with last modified value:" + listLastModified, e);
        lastModified = System.currentTimeMillis();
      }
    }

    String token = listSignature.getToken();
    // The change query runs before the change decision, and its new token goes into the signature
    // whether or not the list is reported as changed.
    SinceTokenResponse listItemsByToken = client.getListItemChangesSinceToken(parentSiteUrl, gui, token, listItemsBatchSize);
    token = listItemsByToken.token;

    String newACLsHash = null;
    boolean aclsHaveChanged = false;
    if (securityTrimming) {
      newACLsHash = makeACLsHash((List) metadata.get("acls_ss"));
      String oldACLsHash = listSignature.getACLsHash();

      // Here a missing old or new hash also counts as a change, so with trimming on a first visit
      // or a list without "acls_ss" is always re-emitted.
      if (null == oldACLsHash || null == newACLsHash || !newACLsHash.equals(oldACLsHash)) {
        if (sharepointPropertiesWrapper.diagnosticMode) {
          LOG.info("ACLs of {} have changed", origURI);
        }
        aclsHaveChanged = true;
      }
    }

    boolean hasChanged = (lastModified != oldLastModified || aclsHaveChanged);
    String newSignature = buildListLibrarySignature(type, topParentSiteUrl, parentSiteUrl, gui, token, newACLsHash);

    if (hasChanged) {
      if (sharepointPropertiesWrapper.diagnosticMode) {
        LOG.info("New or changed list: {}", origURI);
      }

      Content content = new Content(origURI, lastModified, newSignature, listBody.getBytes());
      Map<String, SharepointListItemDocument> documents = listItemsByToken.documents;
      int size = documents != null ? documents.size() : 0;
      if (size > 0) {
        for (String key : documents.keySet()) {
          SharepointListItemDocument document = documents.get(key);
          String url = document.getUrl();
          // Adjusts the item URL using the item ID before it becomes a link.
          url = SharepointUtil.fixListItemUrl(url, document.getId());

          if (sharepointPropertiesWrapper.diagnosticMode) {
            LOG.info("Next list item URL: {}, type: {}, parent ID: {}, ID: {}, has attachment: {}", url, document.getDocumentType(),
                gui, document.getId(), document.isHasAttachment());
          }

          // A single item without an ID aborts the whole list fetch with an IOException.
          if (document.getId() == null) {
            throw new IOException("Not list item ID");
          }

          // Item signatures carry the list ID as parentId, the list URL, the current token and the
          // attachment flag. The ACL hash is null, so the first item fetch counts as an ACL
          // change.
          String listItemSignature = buildListItemSignature(
            document.getDocumentType(),
            topParentSiteUrl,
            parentSiteUrl,
            document.getId(),
            gui,
            token,
            origURI,
            null,
            document.isHasAttachment());

          content.addLinkMap(url, listItemSignature);
        }
      } else {
        if (sharepointPropertiesWrapper.diagnosticMode) {
          LOG.info("No list items for {}", origURI);
        }
      }

      SharepointUtil.getNormalizedMetadata(metadata, sharepointPropertiesWrapper)
          .forEach((key, value) -> content.set(key, new Object[] { value }));

      return content;
    } else {
      return new Content(origURI, oldLastModified, newSignature, "unmodified");
    }
  }

  /**
   * Expects a non-null signature, since a folder or item is reached only through a link written by
   * fetchList.
   */
  private ListItemSignature getListItemData(String origURI, String signature) throws Exception {
    return mapper.readValue(signature, ListItemSignature.class);
  }

  /**
   * Serialises the item state read back by fetchCommonListItem and fetchAttachment.
   */
  private String buildListItemSignature(String type, String topParentSiteUrl, String parentSiteUrl, String id, String
      parentId, String token, String parentListUrl, String aclsHash, boolean attachment) throws JsonProcessingException {
    ListItemSignature listItemSignature = new ListItemSignature();
    listItemSignature.setType(type);
    listItemSignature.setTopParentSiteUrl(topParentSiteUrl);
    listItemSignature.setParentSiteUrl(parentSiteUrl);
    listItemSignature.setParentListUrl(parentListUrl);
    listItemSignature.setId(id);
    listItemSignature.setToken(token);
    listItemSignature.setParentId(parentId);
    listItemSignature.setACLsHash(aclsHash);
    listItemSignature.setAttachment(attachment);
    return mapper.writeValueAsString(listItemSignature);
  }

  /**
   * Shared by folders and list items: reads item metadata, puts in a body when there is none,
   * applies size limits, checks for changes and links attachments. Items with a stored attachment
   * flag get one link per attachment.
   */
  private Content fetchCommonListItem(String origURI, long oldLastModified, ListItemSignature listItemSignature, SharepointDocument sharepointDocument) throws Exception {
    String topParentSiteUrl = listItemSignature.getTopParentSiteUrl();
    String parentSiteUrl = listItemSignature.getParentSiteUrl();
    String id = listItemSignature.getId();
    String parentId = listItemSignature.getParentId();
    String siteTitle = getSiteTitle(parentSiteUrl, topParentSiteUrl);

    if (id == null || id.isEmpty()) {
      throw new IllegalArgumentException("Invalid ID: " + id);
    }

    Map<String, Object> metadata = new HashMap<>();

    // A not-found is wrapped in SharepointHttpException so fetch finds the cause and can mark a
    // previously crawled item as deleted.
    try {
      client.getListItemMetadata(parentSiteUrl,
          topParentSiteUrl, parentId, id, metadata);
    } catch (SharepointNotFoundException e) {
      throw new SharepointHttpException(String.format("Problem while requesting URL: [%s]", origURI), e);
    }

    metadata.put("parentwebtitle", siteTitle);
    String newACLsHash = null;
    if (securityTrimming) {
      // The hash is computed before the size checks so even discarded items store the current ACL
      // hash.
      newACLsHash = makeACLsHash((List) metadata.get("acls_ss"));
    }

    //Without a document body, use the title or a placeholder body
    if (sharepointDocument == null || sharepointDocument.getContentLength() <= 0) {
      String title = (String) metadata.get("ows_Title");
      if (title != null) {
        sharepointDocument = getSharepointDocumentFromByteArray(title.getBytes());
      } else {
        String stringBodyContent = listItemSignature.getType() + " " + "Body";
        sharepointDocument = getSharepointDocumentFromByteArray(stringBodyContent.getBytes());
      }
    }

    long contentLength = sharepointDocument.getContentLength();
    String newSignature = buildListItemSignature(listItemSignature.getType(), topParentSiteUrl, parentSiteUrl, id, parentId, listItemSignature.getToken(), listItemSignature.getParentListUrl(), newACLsHash, listItemSignature.isAttachment());
    // Size limits are applied before the date is read, and the discard result records
    // last-modified 0 along with the measured length in "length_l".
    if (maxSizeBytes > 0 && contentLength > maxSizeBytes) {
      metadata.put("length_l", contentLength);
      return Content.createDiscardContent(origURI, 0l, newSignature, "Too large", SharepointUtil.getNormalizedMetadata(metadata, sharepointPropertiesWrapper));
    } else if (contentLength < minSizeBytes) {
      metadata.put("length_l", contentLength);
      return Content.createDiscardContent(origURI, 0l, newSignature, "Too small", SharepointUtil.getNormalizedMetadata(metadata, sharepointPropertiesWrapper));
    }

    // Removed from the metadata so the raw value isn't indexed; parse failures fall back to the
    // current time.
    String listItemLastModified = (String) metadata.remove("ows_Modified");
    long lastModified = -1;
    boolean invalidLastModified = (listItemLastModified == null || listItemLastModified.isEmpty());
    if (invalidLastModified) {
      LOG.info("List item: {}, its last modified is null or empty, current system date will be used", origURI);
      lastModified = System.currentTimeMillis();
    } else {
      try {
        DateTime parseDateTime = listItemLastModifiedFormat.parseDateTime(listItemLastModified);
        lastModified = parseDateTime.toDate().getTime();
      } catch (Throwable e) {
        LOG.error("Error while parsing list item last modified. URL:" + origURI + ", with last modified value:" + listItemLastModified, e);
        lastModified = System.currentTimeMillis();
      }
    }

    // The item's own URL is stored as its "id" metadata.
    metadata.put("id", origURI);

    boolean aclsHaveChanged = false;

    if (securityTrimming) {
      String oldACLsHash = listItemSignature.getACLsHash();

      if (null == oldACLsHash || null == newACLsHash || !newACLsHash.equals(oldACLsHash)) {
        if (sharepointPropertiesWrapper.diagnosticMode) {
          LOG.info("ACLs of {} have changed", origURI);
        }
        aclsHaveChanged = true;
      }
    }

    boolean hasChanged = (lastModified != oldLastModified || aclsHaveChanged);
    Content content;
    if (hasChanged) {
      if (sharepointPropertiesWrapper.diagnosticMode) {
        LOG.info("New or changed list item: {}", origURI);
      }

      if (maxSizeBytes > 0 && sharepointDocument.getContentLength() > maxSizeBytes) {
        metadata.put("length_l", contentLength);
        return Content.createDiscardContent(origURI, lastModified, newSignature, "Too Large", SharepointUtil.getNormalizedMetadata(metadata, sharepointPropertiesWrapper));
      } else if (sharepointDocument.getContentLength() < minSizeBytes) {
        metadata.put("length_l", contentLength);
        return Content.createDiscardContent(origURI, 0l, newSignature, "Too small", SharepointUtil.getNormalizedMetadata(metadata, sharepointPropertiesWrapper));
      } else {
        // Split-capable content becomes a container with embedded parts; otherwise the raw bytes
        // become the body.
        if (doSplit(origURI, sharepointDocument.getContentType(), sharepointDocument.getContentLength())) {
          content = new Content(origURI, lastModified, newSignature, "Container");
          metadata.putIfAbsent("contentSignature", newSignature);
          content.setEmbeddedContent(
              splitter.split(origURI,
                  sharepointDocument.getContentType(),
                  sharepointDocument.getInputStreamCallable(),
                  config.getFullConfig(),
                  metadata));
        } else {
          content = new Content(origURI, lastModified, newSignature, sharepointDocument.getBytes());
        }
      }

      // Adds the item metadata to whichever Content was built above.
      SharepointUtil.addMetadataToContent(metadata, content, sharepointPropertiesWrapper);

      if (listItemSignature.isAttachment()) {
        if (sharepointPropertiesWrapper.diagnosticMode) {
          LOG.info("Get attachment of List Item: {}", origURI);
        }

        // Attachments are listed only for items whose signature carries the attachment flag from
        // the change query.
        List<SharepointListItemDocument> attachmentsList = client.getAttachments(parentSiteUrl, parentId, id);
        int attachmentIdx = 0;
        for (SharepointListItemDocument attachment : attachmentsList) {
          if (sharepointPropertiesWrapper.diagnosticMode) {
            LOG.info("Next attachment: {}", attachment.getUrl());
          } 

          // Attachment signatures reuse the item's IDs and token, with a null hash and the
          // attachment flag set to false.
          String attachmentSignature = buildListItemSignature("Attachment", topParentSiteUrl, parentSiteUrl, id, parentId, listItemSignature.getToken(), listItemSignature.getParentListUrl(), null, false);
          content.addLinkMap(attachment.getUrl(), attachmentSignature);
          // Field names count up from zero: attachment_0_url_s, attachment_1_url_s, and so on.
          content.setString("attachment_" + attachmentIdx + "_url_s", attachment.getUrl());
          attachmentIdx++;
        }
      }
    } else {
      content = new Content(origURI, oldLastModified, newSignature, "unmodified");
    }

    return content;
  }

  /**
   * Splitting needs a configured splitter that accepts the URL and content type, plus a body
   * longer than zero bytes.
   */
  private boolean doSplit(String origURI, String contentType, long contentLength) throws MalformedURLException {
    return (null != splitter && splitter.shouldSplit(origURI, contentType) && contentLength > 0);
  }

  /**
   * Folders have no document body, so a "<type> Body" placeholder is passed and the shared item
   * logic handles metadata and change checks.
   */
  private Content fetchFolder(String origURI, long oldLastModified, String signature) throws Exception {
    LOG.info("Folder found: {}, signature: {}", origURI, signature);

    ListItemSignature listItemSignature = getListItemData(origURI, signature);
    String stringBodyContent = listItemSignature.getType() + " " + "Body";
    return fetchCommonListItem(origURI, oldLastModified, listItemSignature, getSharepointDocumentFromByteArray(stringBodyContent.getBytes()));
  }

  /**
   * Downloads the item's document, turning a not-found into SharepointHttpException so fetch can
   * mark the item as deleted.
   */
  private Content fetchListItem(String origURI, long oldLastModified, String signature) throws Exception {
    LOG.info("List Item found: {}, signature: {}", origURI, signature);
    ListItemSignature listItemSignature = getListItemData(origURI, signature);

    SharepointDocument sharepointDocument = null;

    try {
      sharepointDocument = client.getDocument(origURI);
    } catch (SharepointNotFoundException e) {
      throw new SharepointHttpException(String.format("Problem while requesting URL: [%s]", origURI), e);
    }
    return fetchCommonListItem(origURI, oldLastModified, listItemSignature, sharepointDocument);
  }

  /**
   * Turns an ACL list into a comparable string: it sorts the list in place, writes each entry's
   * UTF-8 bytes back to back into a gzip stream, and decodes the result as UTF-8. Because of the
   * sort, two lists with the same entries give the same string in any order; a null list gives
   * null.
   */
  private static String makeACLsHash(List<String> acls) {
    if (null == acls) {
      return null;
    }
    Collections.sort(acls);
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try {
      GZIPOutputStream out = new GZIPOutputStream(buf);
      for (String acl : acls) {
        out.write(acl.getBytes("UTF-8"));
      }

      out.flush();
      out.close();

      return new String(buf.toByteArray(), "UTF-8");
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private ListItemSignature getAttachmentData(String origURI, String signature) throws Exception {
    return mapper.readValue(signature, ListItemSignature.class);
  }

  /**
   * Fetches an attachment's bytes from its own URL, while the date and ACLs come from the parent
   * item's metadata.
   */
  private Content fetchAttachment(String origURI, long oldLastModified, String signature) throws Exception {
    LOG.info("Attachment found: {}, signature: ", origURI, signature);

    ListItemSignature listItemSignature = getAttachmentData(origURI, signature);
    SharepointDocument sharepointDocument = client.getDocument(origURI);
    // This exception is not a SharepointNotFoundException, so fetch rethrows it instead of marking
    // the attachment deleted.
    if (sharepointDocument == null || sharepointDocument.getContentLength() <= 0) {
      throw new IllegalArgumentException("Non-existent attachment: " + origURI);
    } else {
      Map<String, Object> metadata = new HashMap<>();
      Map<String, Object> itemMetadata = new HashMap<>();
      client.getListItemMetadata(listItemSignature.getParentSiteUrl(), listItemSignature.getTopParentSiteUrl(),
          listItemSignature.getParentId(), listItemSignature.getId(), itemMetadata);

      String newACLsHash = null;
      if (securityTrimming) {
        // The ACL list moves from the item metadata into the attachment's own metadata, which
        // otherwise starts empty.
        List<String> acls = (List) itemMetadata.remove("acls_ss");
        newACLsHash = makeACLsHash(acls);
        metadata.put("acls_ss", acls);
      }

      // The attachment keeps its stored type and IDs and gets the fresh hash; its attachment flag
      // is false, so it never lists attachments of its own.
      String newSignature = buildListItemSignature(listItemSignature.getType(), listItemSignature.getTopParentSiteUrl(),
          listItemSignature.getParentSiteUrl(), listItemSignature.getId(), listItemSignature.getParentId(),
          listItemSignature.getToken(), listItemSignature.getParentListUrl(), newACLsHash, false);
      if (maxSizeBytes > 0 && sharepointDocument.getContentLength() > maxSizeBytes) {
        metadata.put("length_l", sharepointDocument.getContentLength());
        return Content.createDiscardContent(origURI, 0l, newSignature, "Too large", SharepointUtil.getNormalizedMetadata(metadata, sharepointPropertiesWrapper));
      } else if (sharepointDocument.getContentLength() < minSizeBytes) {
        metadata.put("length_l", sharepointDocument.getContentLength());
        return Content.createDiscardContent(origURI, 0l, newSignature, "Too small", SharepointUtil.getNormalizedMetadata(metadata, sharepointPropertiesWrapper));
      }
      String listItemLastModified = (String) itemMetadata.remove("ows_Modified");
      long lastModified = -1;
      boolean invalidLastModified = (listItemLastModified == null || listItemLastModified.isEmpty());
      if (invalidLastModified) {
        LOG.info("List item: {}, its last modified is null or empty, current system date will be used", origURI);
        lastModified = System.currentTimeMillis();
      } else {
        try {
          DateTime parseDateTime = listItemLastModifiedFormat.parseDateTime(listItemLastModified);
          lastModified = parseDateTime.toDate().getTime();
        } catch (Throwable e) {
          LOG.error("Error while parsing list item last modified. URL:" + origURI + ", with last modified value:" + listItemLastModified, e);
          lastModified = System.currentTimeMillis();
        }
      }

      boolean aclsHaveChanged = false;
      // Attachments count ACL changes only when SharePoint security trimming is also enabled,
      // which is stricter than for sites, lists and items.
      if (sharepointPropertiesWrapper.securityTrimming && sharepointPropertiesWrapper.spSecurityTrimming) {
        String oldACLsHash = listItemSignature.getACLsHash();

        if (null == oldACLsHash || null == newACLsHash || !newACLsHash.equals(oldACLsHash)) {
          if (sharepointPropertiesWrapper.diagnosticMode) {
            LOG.info("ACLs of {} have changed", origURI);
          }
          aclsHaveChanged = true;
        }
      }

      boolean hasChanged =  (lastModified != oldLastModified || aclsHaveChanged);

      if (hasChanged) {
        if (sharepointPropertiesWrapper.diagnosticMode) {
          LOG.info("New or changed attachment: {}", origURI);
        }

        if (maxSizeBytes > 0 && sharepointDocument.getContentLength() > maxSizeBytes) {
          metadata.put("length_l", sharepointDocument.getContentLength());
          return Content.createDiscardContent(origURI, 0l, newSignature, "Too large", SharepointUtil.getNormalizedMetadata(metadata, sharepointPropertiesWrapper));
        } else if (sharepointDocument.getContentLength() < minSizeBytes) {
          metadata.put("length_l", sharepointDocument.getContentLength());
          return Content.createDiscardContent(origURI, 0l, newSignature, "Too small", SharepointUtil.getNormalizedMetadata(metadata, sharepointPropertiesWrapper));
        } else {
          if (doSplit(origURI, sharepointDocument.getContentType(), sharepointDocument.getContentLength())) {
            Content content = new Content(origURI, lastModified, newSignature, "Container");
            metadata.putIfAbsent("contentSignature", newSignature);
            // The content type is passed as null, so the splitter gets no type hint for
            // attachments.
            content.setEmbeddedContent(
                splitter.split(origURI,
                    null,
                    sharepointDocument.getInputStreamCallable(),
                    config.getFullConfig(),
                    metadata));
            return content;
          } else {
            Content content = new Content(origURI, lastModified, newSignature, sharepointDocument.getBytes());
            // Only the non-split path sets "id" and attaches the metadata to the Content.
            metadata.put("id", origURI);
            SharepointUtil.addMetadataToContent(metadata, content, sharepointPropertiesWrapper);
            return content;
          }
        }
      } else {
        return new Content(origURI, oldLastModified, newSignature, "unmodified");
      }
    }
  }

  /**
   * Wraps bytes as an in-memory document with a null content type; each stream request returns a
   * fresh stream over the same array.
   */
  private SharepointDocument getSharepointDocumentFromByteArray(byte[] content) {
    return new SharepointDocument(() -> new ByteArrayInputStream(content), content.length, null);
  }
}
