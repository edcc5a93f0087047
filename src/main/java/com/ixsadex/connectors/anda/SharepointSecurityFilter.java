/*
 * Builds a per-user search security filter for a Sharepoint datasource. The query principal is
 * split into a Sharepoint user and an account name, and the datasource and trimming settings are
 * read into a SharepointPropertiesWrapper. createSecurityFilter then gathers the user's
 * principals: the user, LDAP groups, Sharepoint site groups or user group cache entries, and a
 * group every signed-in user is in. SharepointAclProcessor turns these into a filter on the
 * acls_ss field. Results are stored under an MD5 key in a per-datasource cache and, optionally, in
 * one global cache shared by all datasources, while top-level sites, per-site services and the
 * version probe are cached on the instance.
 */
package com.ixsadex.connectors.anda;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.anda.config.SharepointOnlineConfig;
import com.ixsadex.connectors.anda.config.SharepointSecurityTrimmingProps;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.security.AclProcessor;
import com.ixsadex.connectors.security.Principal;
import com.ixsadex.connectors.spnego.SpnegoAuth;
import com.ixsadex.connectors.spnego.SpnegoAuthImpl;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import crawler.common.sharepoint.client.SharepointClient;
import crawler.common.sharepoint.client.UserGroupCache;
import crawler.common.sharepoint.client.impl.SharepointClientImpl;
import crawler.common.sharepoint.client.impl.UserGroupCacheImpl;
import crawler.common.sharepoint.ldap.LdapService;
import crawler.common.sharepoint.service.UserGroupService;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.ServiceCacheKey;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.Site;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.transports.http.configuration.ProxyServerType;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.cookie.ThreadSafeCookieStore;
import org.ietf.jgss.GSSName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves every datasource, so its caches are keyed by datasource id, server URL or
 * ServiceCacheKey. The global cache is created and discarded under the instance lock; the other
 * maps are synchronized or concurrent.
 */
public class SharepointSecurityFilter implements AndaSecurityFilter {

    private transient Logger LOG = LoggerFactory.getLogger(SharepointSecurityFilter.class);

    /**
     * Injected by the container and only passed on to user group cache lookups, so it must be set
     * before any call that reads that cache.
     */
    @Inject
    SearchClusterComponent searchClusterComponent;

    /**
     * Keyed by datasource id. Each inner cache takes its size and expiry from the trimming
     * settings of the call that created it, and it is dropped when a call arrives with the filter
     * cache turned off.
     */
    private Map<String, Cache<String, SecurityFilter>> securityFilterCache;

    /**
     * Shared across datasources, created lazily with double-checked locking on this instance, and
     * set back to null when any datasource calls with its filter cache off; volatile so reads
     * outside the lock see the latest reference.
     */
    private volatile Cache<String, SecurityFilter> globalSecurityFilterCache;

    /**
     * Keyed by server URL (scheme, host and port) and holds the isSp2010OrEarlier result, so the
     * HTTP probe is skipped while an entry remains among the 10000 kept.
     */
    private Cache<String, Boolean> sp2010Cache;

    private UserGroupCache userGroupCache = new UserGroupCacheImpl();

    /**
     * Keyed by datasource, site URL, domain and crawl user; this class only ever adds entries, so
     * each initialised service pair lives as long as the instance.
     */
    Map<ServiceCacheKey, ServiceCache> serviceCache = Maps.newConcurrentMap();

    /**
     * Top-level sites per server URL, filled on first use when the user group cache is off; this
     * class never refreshes an entry.
     */
    Map<String, Set<Site>> topLevelSiteCache = Maps.newConcurrentMap();

    /**
     * Pairs a user group service with an LDAP service that is wired to it; both are initialised
     * when the holder is built.
     */
    static class ServiceCache {

        public UserGroupService userGroupService;
        public LdapService ldapService;

        /**
         * A null argument means a new service is built from the wrapper, and the user group
         * service gets the site URL after SharepointUtil.fixServiceURL. Services passed in are
         * initialised too. The LDAP service is linked only after both init calls, so a failing
         * init throws before the holder exists and nothing is cached for its key.
         */
        public ServiceCache(String url, SharepointPropertiesWrapper sharepointPropertiesWrapper, UserGroupService userGroupService, LdapService ldapService) throws Exception {
            if (userGroupService == null) {
                this.userGroupService = new UserGroupService(SharepointUtil.fixServiceURL(url), sharepointPropertiesWrapper);
            } else {
                this.userGroupService = userGroupService;
            }
            this.userGroupService.init();

            if (ldapService == null) {
                this.ldapService = new LdapService(sharepointPropertiesWrapper);
            } else {
                this.ldapService = ldapService;
            }
            this.ldapService.init();
            this.ldapService.setUserGroupService(this.userGroupService);
        }
    }

    /**
     * Only the per-datasource map and the version cache exist from the start; the global cache
     * waits for the first call that enables it.
     */
    public SharepointSecurityFilter() {
        securityFilterCache = Collections.synchronizedMap(new HashMap<>());
        sp2010Cache = CacheBuilder.newBuilder().maximumSize(10000).build();
    }

    /**
     * Returns a cached or newly built filter. A failure while building gets one uncached retry,
     * and the result is a filter matching nothing when that retry fails or the first start link is
     * missing or not a valid URI.
     */
    @Override
    public SecurityFilter buildSecurityFilter(DataSource datasource, Subject subject, javax.cache.Cache<String, SecurityFilter> cache) {
        String datasourceId = datasource.getId();
        String sharepointUser = subject.getPrincipal();

        String adSamAccountName = subject.getPrincipal();

        // The principal may carry both names as `sharepointUser;;;adSamAccountName`
        if (StringUtils.containsIgnoreCase(subject.getPrincipal(), ";;;")) {
            // Example: 'a;;;b' gives sharepointUser 'a' and adSamAccountName 'b'; any parts after
            // the second are ignored.
            String[] spl = subject.getPrincipal().split(";;;");
            sharepointUser = spl[0];
            adSamAccountName = spl[1];
        }
        // Trimming runs in this order: text after the first backslash, then after the last pipe,
        // then before the first at sign. Example: 'DOM\i:0#.f|membership|name@suffix' becomes
        // 'i:0#.f|membership|name@suffix', then 'name@suffix', then 'name'.
        if (adSamAccountName.contains("\\")) {
            adSamAccountName = adSamAccountName.substring(adSamAccountName.indexOf("\\") + 1);
        }
        if (adSamAccountName.lastIndexOf("|") != -1) {
            adSamAccountName = adSamAccountName.substring(adSamAccountName.lastIndexOf("|") + 1);
        }
        if (adSamAccountName.contains("@")) {
            adSamAccountName = adSamAccountName.substring(0, adSamAccountName.indexOf("@"));
        }

        //
        // read properties from datasource
        //

        String username = datasource.getString("f.username");
        String password = datasource.getString("f.password");
        String domain = datasource.getString("f.domain");


        boolean avoidSslHostnameVerification = datasource.getBoolean("f.avoid_ssl_hostname_verification");

        List<String> startLinks = (List<String>) datasource.getProperty("startLinks");
        boolean diagnosticMode = datasource.getBoolean("diagnosticMode", false);

        boolean enableHttpHeadersDebugging = datasource.getBoolean("f.enable_http_headers_debugging", false);

        boolean removePrePendedIds = datasource.getBoolean("f.remove_prepended_ids", true);

        // These defaults are config constants held as strings, so only the exact text 'true' turns
        // a default on.
        boolean logSoapMessages = datasource.getBoolean("f.log_sharepoint_xml", "true".equals(SharepointOnlineConfig.SP_LOG_SHAREPOINT_XML_DEFAULT));

        boolean replaceInvalidXmlEntities = datasource.getBoolean("f.replace_invalid_xml_entities", "true".equals(SharepointOnlineConfig.SP_REPLACE_INVALID_XML_ENTITIES_DEFAULT));

        //Security Trimming part:
        Map<String, Object> securityTrimmingContainer = (Map<String, Object>) datasource.getProperty("enable_security_trimming");

        // securityTrimming records only that the container exists. isSecurityTrimmingEnabled also
        // needs its enable flag to be true, and only then are the LDAP and cache values below read
        // from the container.
        boolean securityTrimming = securityTrimmingContainer != null;

        final String enableSecurityTrimmingKey = "f.enable_sharepoint_security_trimming";
        boolean isSecurityTrimmingEnabled = securityTrimmingContainer == null || securityTrimmingContainer.get(enableSecurityTrimmingKey) == null ? false : (boolean) securityTrimmingContainer.get(enableSecurityTrimmingKey);

        //LDAP properties:
        String ldapHost = null;
        int ldapPort = -1;
        String ldapReadGroupType = null;
        String ldapSearchBase = null;
        boolean useSsl = false;
        boolean enableSecurityFilterCache = true;
        boolean enableGlobalSecurityFilterCache = false;
        long cacheMaxSize = 1000L;
        long cacheExpirationTime = 7200L;
        boolean ldapFollowReferrals = true;
        boolean useUserGroupCache = true;
        String userGroupCacheCollectionName = "sp_usr_grp_{datasource}";

        if (isSecurityTrimmingEnabled) {
            // These values are cast without null checks, so f.ldap_port, f.ldap_use_ssl and
            // f.security_filter_cache must be present whenever trimming is enabled.
            ldapHost = (String) securityTrimmingContainer.get("f.ldap_host");
            ldapPort = (Integer) securityTrimmingContainer.get("f.ldap_port");
            ldapReadGroupType = (String) securityTrimmingContainer.get("f.ldap_read_groups_type");
            ldapSearchBase = (String) securityTrimmingContainer.get("f.ldap_search_base");
            useSsl = (boolean) securityTrimmingContainer.get("f.ldap_use_ssl");
            enableSecurityFilterCache = (boolean) securityTrimmingContainer.get("f.security_filter_cache");

            enableGlobalSecurityFilterCache = securityTrimmingContainer.containsKey("f.global_security_filter_cache") ? (boolean) securityTrimmingContainer.get("f.global_security_filter_cache") : Boolean.parseBoolean(SharepointSecurityTrimmingProps.SP_GLOBAL_SECURITY_FILTER_CACHE_DEFAULT);
            // Passing through String.valueOf accepts either a number or numeric text. The expiry
            // is in seconds, used with expireAfterWrite.
            cacheMaxSize = Long.valueOf(String.valueOf(securityTrimmingContainer.get("f.cache_max_size")));
            cacheExpirationTime = Long.valueOf(String.valueOf(securityTrimmingContainer.get("f.cache_expiration_time")));
            // isSecurityTrimmingEnabled is always true inside this branch, so a missing key means
            // referrals are followed.
            ldapFollowReferrals = securityTrimmingContainer.containsKey("f.ldap_follow_referrals") ? (boolean) securityTrimmingContainer.get("f.ldap_follow_referrals") : isSecurityTrimmingEnabled;

            useUserGroupCache = securityTrimmingContainer.containsKey("f.user_group_cache") ? (boolean) securityTrimmingContainer.get("f.user_group_cache") : useUserGroupCache;
            // A blank name falls back to the default pattern; '{datasource}' is replaced with the
            // datasource id when the wrapper is built.
            if (securityTrimmingContainer.containsKey("f.user_group_cache_collection_name")) {
                userGroupCacheCollectionName = (String) securityTrimmingContainer.get("f.user_group_cache_collection_name");
                if (StringUtils.isBlank(userGroupCacheCollectionName)) {
                    userGroupCacheCollectionName = "sp_usr_grp_{datasource}";
                }
            }

        }
        boolean enableRetry = datasource.getBoolean("f.enable_retry");
        int retryAttempts = datasource.getInt("f.retry_attempts", Integer.parseInt(SharepointOnlineConfig.RETRY_ATTEMPTS_DEFAULT));

        String protocol = useSsl ? "ldaps://" : "ldap://";
        String ldapUrl = protocol + ldapHost + ":" + ldapPort;

        boolean sharepointOnline = datasource.getBoolean("f.sharepoint_online");

        String adUsername = datasource.getString("f.adUsername");
        String adPassword = datasource.getString("f.adPassword");
        String dnsSuffix = datasource.getString("f.dnsSuffix");
        // Refresh rate defaults to 120000 ms, two minutes; proxyServerType stays null when
        // f.proxyType is blank.
        Long loginCookieRefreshRateMs = datasource.getLong("f.loginCookieRefreshRateMs", 120000L);
        ProxyServerType proxyServerType = null;
        String proxyServerTypeStr = datasource.getString("f.proxyType");
        String proxyHost = datasource.getString("f.proxyHost");
        Integer proxyPort = datasource.getInt("f.proxyPort", -1);
        String firstLoginUrl = datasource.getString("f.firstLoginUrl");
        if (!StringUtils.isBlank(proxyServerTypeStr)) {
            proxyServerType = ProxyServerType.fromValue(proxyServerTypeStr);
        }

        // The key joins collection, LDAP URL and the untrimmed Sharepoint user but not the
        // datasource id, so datasources with the same collection and LDAP URL share a global cache
        // entry. MD5 hex keeps every key 32 characters long.
        String key = datasource.getCollection() + "_" + ldapUrl + "_" + sharepointUser;
        try {
            key = toMd5(key);
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this branch is not expected
            // to run.
            throw new RuntimeException(e);
        }
        // Checked before any service work, so a global hit skips Kerberos setup and the wrapper
        // build. The global cache's size and expiry come from whichever call creates it.
        if (enableGlobalSecurityFilterCache) {
            Cache<String, SecurityFilter> globalCache = globalSecurityFilterCache;
            if (null == globalCache) {
                synchronized (this) {
                    if (null == globalSecurityFilterCache) {
                        globalSecurityFilterCache = CacheBuilder.newBuilder().maximumSize(cacheMaxSize).expireAfterWrite(cacheExpirationTime, TimeUnit.SECONDS).build();
                    }
                    globalCache = globalSecurityFilterCache;
                }
            }
            SecurityFilter sf = globalCache.getIfPresent(key);
            if (null != sf) {
                return sf;
            }
        }

        long servicesTimeout = datasource.getLong("f.sharepoint_services_timeout", Long.parseLong(SharepointOnlineConfig.SP_SERVICES_TIMEOUT_DEFAULT));

        // With Kerberos on, the login context is set up here and any failure ends the call with a
        // RuntimeException, before the no-match fallbacks below.
        SpnegoAuth spnegoAuth = null;
        if (datasource.getBoolean("f.kerberosEnabled", false)) {
            try {
                spnegoAuth = new SpnegoAuthImpl(
                        datasource.getString("f.kerberosLoginContextName"),
                        datasource.getString("f.kerberosSpn"),
                        GSSName.NT_HOSTBASED_SERVICE,
                        datasource.getString("f.kerberosPrincipal"),
                        datasource.getString("f.kerberosKeytabFile"),
                        datasource.getString("f.kerberosKeytabBase64"),
                        datasource.getString("f.kerberosPassword"),
                        diagnosticMode);
                spnegoAuth.initLoginContext();
            } catch (Exception e) {
                throw new RuntimeException("Could not create spnego authentication", e);
            }
        }

        // startLinks must be non-null here, since it is turned into an array.
        SharepointPropertiesWrapper sharepointPropertiesWrapper = new SharepointPropertiesWrapper(
                username,
                password,
                domain,
                avoidSslHostnameVerification,
                servicesTimeout,
                securityTrimming,
                isSecurityTrimmingEnabled,
                startLinks.toArray(new String[startLinks.size()]),
                diagnosticMode,
                logSoapMessages,
                replaceInvalidXmlEntities,
                sharepointOnline,
                ldapHost,
                ldapPort,
                ldapReadGroupType,
                ldapSearchBase,
                useSsl,
                ldapFollowReferrals,
                enableHttpHeadersDebugging,
                removePrePendedIds,
                adUsername,
                adPassword,
                dnsSuffix,
                proxyServerType,
                proxyHost,
                proxyPort,
                loginCookieRefreshRateMs,
                firstLoginUrl,
                useUserGroupCache,
                userGroupCacheCollectionName.replace("{datasource}", datasourceId),
                spnegoAuth,
                datasourceId,
                enableRetry,
                retryAttempts);


        URI sharePointUri;
        // Only the first start link chooses the server; its path is dropped below.
        if (sharepointPropertiesWrapper.startLinks.length > 0) {
            try {
                sharePointUri = new URI(sharepointPropertiesWrapper.startLinks[0]);
            } catch (URISyntaxException e) {
                LOG.error("Invalid sharepoint endpoint URI {}", sharepointPropertiesWrapper.startLinks[0], e);
                sharePointUri = null;
            }
        } else {
            sharePointUri = null;
        }
        if (sharePointUri == null) {
            // filter that matches no documents
            return new SecurityFilter("-*:*");
        }
        String sharePointUrlString = sharePointUri.getScheme() + "://" + sharePointUri.getHost() +
                ((sharePointUri.getPort() != -1) ? ":" + sharePointUri.getPort() : "");

        SecurityFilter filter;
        try {

            // Header logging stays on for the whole build and is switched off in the finally
            // block, whichever branch returns.
            SharepointUtil.enableHttpHeadersLogs(sharepointPropertiesWrapper);

            SecurityFilter securityFilter = null;
            // A datasource cache that was just created is empty, so the lookup is skipped for it.
            if (enableSecurityFilterCache) {
                Cache<String, SecurityFilter> datasourceCache = securityFilterCache.get(datasourceId);
                if (datasourceCache == null) {
                    datasourceCache = CacheBuilder.newBuilder().maximumSize(cacheMaxSize).expireAfterWrite(cacheExpirationTime, TimeUnit.SECONDS).build();
                    securityFilterCache.put(datasourceId, datasourceCache);
                } else {
                    securityFilter = datasourceCache.getIfPresent(key);
                }

                if (securityFilter == null) {
                    securityFilter = createSecurityFilter(datasourceId, sharePointUrlString, sharepointPropertiesWrapper, sharepointUser, adSamAccountName);
                    // When the global cache is on, a new filter goes into both caches under the
                    // same key, unless another datasource has discarded the global cache meanwhile.
                    Cache<String, SecurityFilter> globalCache = globalSecurityFilterCache;
                    if (enableGlobalSecurityFilterCache && globalCache != null) {
                        globalCache.put(key, securityFilter);
                    }
                    datasourceCache.put(key, securityFilter);
                }
            } else {
                // With the cache off, this datasource's cache and the shared global cache are both
                // discarded, which also empties the global cache for datasources that still enable
                // it. The lock and second null check stop two callers from cleaning the same
                // cache.
                Cache<String, SecurityFilter> datasourceCache = securityFilterCache.get(datasourceId);
                if (datasourceCache != null) {
                    datasourceCache.cleanUp();
                    securityFilterCache.remove(datasourceId);
                }
                if (globalSecurityFilterCache != null) {
                    synchronized (this) {
                        if (globalSecurityFilterCache != null) {
                            globalSecurityFilterCache.cleanUp();
                            globalSecurityFilterCache = null;
                        }
                    }

                }
                securityFilter = createSecurityFilter(datasourceId, sharePointUrlString, sharepointPropertiesWrapper, sharepointUser, adSamAccountName);
            }
            LOG.info("Security filter for user: spUser={}, adSamAccountName={}, filter={}", sharepointUser, adSamAccountName, securityFilter.getFilter());
            return securityFilter;
        } catch (Exception e) {
            // Any failure in lookup, caching or building gets one uncached retry; its result is
            // returned after the finally block runs.
            LOG.error("Error on Sharepoint security trimming", e);
            try {
                filter = createSecurityFilter(datasourceId, sharePointUrlString, sharepointPropertiesWrapper, sharepointUser, adSamAccountName);

            } catch (Exception exception) {
                LOG.error("Error when creating security filter", exception);
                // filter that matches no documents
                return new SecurityFilter("-*:*");
            }

        } finally {
            if (sharepointPropertiesWrapper != null) {
                SharepointUtil.disableHttpHeadersLogs(sharepointPropertiesWrapper);
            }
        }
        return filter;
    }

    /**
     * Keeps init from running twice on the same service, since more than one branch below may need
     * LDAP.
     */
    private void initLdapServiceIfNeeded(LdapService ldapService) {
        if (!ldapService.isInitialized()) {
            ldapService.init();
        }
    }

    /**
     * Each call builds its own LdapService and closes it in the finally block only if a branch
     * initialised it. Principals go into a concurrent set because site tasks add groups from pool
     * threads.
     */
    protected SecurityFilter createSecurityFilter(final String datasourceId, final String sharePointUrlString, SharepointPropertiesWrapper sharepointPropertiesWrapper, String sharepointUser, String adSamAccountName) throws Exception {
        LdapService ldapService = new LdapService(sharepointPropertiesWrapper);
        try {
            final Set<Principal> entitlements = Sets.newConcurrentHashSet();

            // Online path: the user principal is the upper-cased name as given. Groups come from
            // the user group cache under the claims form 'i:0#.f|membership|' plus the user, or
            // else from the site services; LDAP groups are looked up by adSamAccountName either
            // way.
            if (sharepointPropertiesWrapper.sharepointOnline) {
                initLdapServiceIfNeeded(ldapService);
                entitlements.add(new Principal(StringUtils.upperCase(sharepointUser), "USER"));

                if (sharepointPropertiesWrapper.useUserGroupCache) {
                    userGroupCache.getGroupsForUserSpOnline(datasourceId, searchClusterComponent, entitlements, "i:0#.f|membership|" + sharepointUser, sharepointPropertiesWrapper.userGroupCacheCollectionName);
                } else {
                    getSharepointGroupsIfNeeded(datasourceId, sharePointUrlString, sharepointPropertiesWrapper, entitlements, sharepointUser, false);
                }

                for (Group group : ldapService.findAdGroups(adSamAccountName, false)) {
                    entitlements.add(new Principal(StringUtils.upperCase(group.nameInAcl), "GROUP"));
                }
            } else {
                sharepointUser = SharepointUtil.removeClaimsPrefix(sharepointUser);

                // Fetch the user info we need
                String domain = null;
                String sharepointUserWithoutDomain;

                if (sharepointUser.contains("\\")) {
                    domain = StringUtils.upperCase(sharepointUser.substring(0, sharepointUser.indexOf("\\")));
                    sharepointUserWithoutDomain = sharepointUser.substring(sharepointUser.indexOf("\\") + 1);
                } else {
                    sharepointUserWithoutDomain = sharepointUser;
                }

                // Look up the netbios domain of the user in the user group cache
                if (StringUtils.isEmpty(domain) && sharepointPropertiesWrapper.useUserGroupCache) {
                    if (sharepointPropertiesWrapper.diagnosticMode) {
                        LOG.info("Couldn't find a netbios domain for query user samaccountname={}. Checking the user group cache to see if we can find a suitable domain name.", sharepointUserWithoutDomain);
                    }
                    Optional<String> domainOptional = userGroupCache.getNetbiosDomainForUser(datasourceId, searchClusterComponent, StringUtils.upperCase(sharepointUserWithoutDomain), sharepointPropertiesWrapper.userGroupCacheCollectionName);
                    domain = domainOptional.orElse(null);
                }

                // But if we still couldn't find a domain, default to the domain name from the Sharepoint Datasource configuration
                if (StringUtils.isEmpty(domain)) {
                    if (sharepointPropertiesWrapper.diagnosticMode) {
                        LOG.info("Couldn't find a netbios domain for samaccountname={} from user group cache. Defaulting to the domain name from the Sharepoint Datasource configuration as a last resort.", sharepointUserWithoutDomain);
                    }
                    domain = StringUtils.upperCase(sharepointPropertiesWrapper.domain);
                }

                // Example: domain 'DOM' and user 'user' give the principal 'DOM\USER'.
                entitlements.add(new Principal(domain + "\\" + sharepointUserWithoutDomain.toUpperCase(), "USER"));

                // A cached answer avoids building an HTTP client; try-with-resources closes the
                // client right after the probe.
                Boolean sp2010OrEarlier = sp2010Cache.getIfPresent(sharePointUrlString);
                if (sp2010OrEarlier == null) {
                    try (
                            AsyncHttpClient asyncHttpClient = SharepointUtil.getAsyncHttpClientInstance(sharepointPropertiesWrapper, new ThreadSafeCookieStore())
                    ) {
                        sp2010OrEarlier = SharepointUtil.isSp2010OrEarlier(sharePointUrlString, asyncHttpClient);
                    }

                    sp2010Cache.put(sharePointUrlString, sp2010OrEarlier);
                }

                // getGroupsForUser receives entitlements and may add to it; LDAP is queried only
                // when the cache is off or that call returns false.
                boolean needToFetchLdapGroups = true;
                if (sharepointPropertiesWrapper.useUserGroupCache) {
                    needToFetchLdapGroups = !userGroupCache.getGroupsForUser(datasourceId, searchClusterComponent, entitlements, StringUtils.upperCase(domain), StringUtils.upperCase(sharepointUserWithoutDomain), sharepointPropertiesWrapper.userGroupCacheCollectionName);
                }

                // Get user groups from LDAP
                if (needToFetchLdapGroups) {

                    initLdapServiceIfNeeded(ldapService);
                    for (Group group : ldapService.findAdGroups(adSamAccountName, false)) {
                        entitlements.add(new Principal(StringUtils.upperCase(group.nameInAcl), "GROUP"));
                    }
                }

                // get user groups and acls from the sharepoint API
                getSharepointGroupsIfNeeded(datasourceId, sharePointUrlString, sharepointPropertiesWrapper, entitlements, domain + "\\" + sharepointUserWithoutDomain, sp2010OrEarlier);

                // add the group that every authenticated user belongs to
                if (sharepointPropertiesWrapper.sharepointOnline) {
                    entitlements.add(new Principal(StringUtils.upperCase(domain) + "\\EVERYONE EXCEPT EXTERNAL USERS", "GROUP"));
                } else {
                    // The Boolean is unboxed here. Pre-2010 servers get the built-in authenticated
                    // users group, later ones the domain's everyone group.
                    if (sp2010OrEarlier) {
                        entitlements.add(new Principal("NT AUTHORITY\\AUTHENTICATED USERS", "GROUP"));
                    } else {
                        entitlements.add(new Principal(StringUtils.upperCase(domain) + "\\EVERYONE", "GROUP"));
                    }
                }
            }

            // 'acls_ss' is the index field the filter is built on, and 'SP' is passed to the
            // processor as given.
            AclProcessor aclProcessor = new SharepointAclProcessor("acls_ss", "SP");
            return aclProcessor.buildSearchFilter(entitlements);

        } finally {
            if (ldapService.isInitialized()) {
                ldapService.close();
            }
        }
    }

    /**
     * Does nothing when the user group cache is on. Otherwise it loads the server's top-level
     * sites, then for each site inside the configured boundary asks that site's cached LDAP
     * service for the user's Sharepoint groups. Each site's task runs on its own pool and is
     * awaited before the next site starts, so a failing task stops the loop with an
     * ExecutionException from future.get.
     */
    private void getSharepointGroupsIfNeeded(final String datasourceId, final String sharePointUrlString, SharepointPropertiesWrapper sharepointPropertiesWrapper, Set<Principal> entitlements, String spUser, Boolean sp2010OrEarlier) throws Exception {

        if (!sharepointPropertiesWrapper.useUserGroupCache) { //If not using cache

            // Sites are fetched once per server URL; the client is closed even when the fetch
            // fails, and in that case nothing is cached.
            if (!topLevelSiteCache.containsKey(sharePointUrlString)) {
                SharepointClient client = new SharepointClientImpl(sharepointPropertiesWrapper, null);
                try {
                    Set<Site> topLevelSites = client.getTopLevelSites();
                    topLevelSiteCache.put(sharePointUrlString, topLevelSites);
                } finally {
                    client.close();
                }
            }

            List<Future<?>> sharepointGroupFutures = new ArrayList<>();
            for (Site site : SharepointUtil.filterSitesOutOfBoundary(sharepointPropertiesWrapper, topLevelSiteCache.get(sharePointUrlString))) {

                ServiceCacheKey serviceCacheKey = new ServiceCacheKey(datasourceId, site.url, sharepointPropertiesWrapper.domain, sharepointPropertiesWrapper.username);
                // Site services are cached by datasource, site, domain and crawl user. The holder
                // gets its own LDAP service, because this call's one is closed when the call ends.
                if (!serviceCache.containsKey(serviceCacheKey)) {
                    // Building the holder initialises both services, so a failure here throws
                    // before any task is submitted for this site.
                    serviceCache.put(serviceCacheKey, new ServiceCache(site.url, sharepointPropertiesWrapper, null, null));
                }

                // The lambda needs a final value, so the Boolean is unboxed here; the online path
                // passes false.
                final boolean finalSp2010 = sp2010OrEarlier;
                // Pool size comes from the system property
                // connectors.sharepoint.securityFilterGroupThreads, default 16; a non-numeric
                // value throws NumberFormatException.
                ExecutorService siteSharepointGroupExecutorService = Executors.newFixedThreadPool(Integer.parseInt(System.getProperty("connectors.sharepoint.securityFilterGroupThreads", "16")));
                sharepointGroupFutures.add(siteSharepointGroupExecutorService.submit(() -> {

                    for (Group group : serviceCache.get(serviceCacheKey).ldapService.findSharepointGroups(finalSp2010, spUser)) {
                        entitlements.add(new Principal(StringUtils.upperCase(group.nameInAcl), "GROUP"));
                    }

                }));
                // let the submitted task finish, then release the pool's threads
                siteSharepointGroupExecutorService.shutdown();

                // Waits on every future gathered so far, including those of earlier sites, which
                // have already finished.
                for (Future<?> future : sharepointGroupFutures) {
                    future.get(); // blocks until future has completed
                }


            }

        }


    }

    /**
     * Hashes the key's bytes in the platform default charset. Each digest byte becomes two
     * lower-case hex digits, masked with 0xff so a negative byte such as -1 gives 'ff' and not a
     * sign-extended value, for 32 characters in all.
     */
    public String toMd5(String key) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(key.getBytes());
        byte[] digest = messageDigest.digest();
        StringBuffer stringBuffer = new StringBuffer();

        for (byte digestByte : digest) {
            stringBuffer.append(String.format("%02x", digestByte & 0xff));
        }

        return stringBuffer.toString();
    }

    @Override
    public String getTypeName() {
        return "sharepoint";
    }
}
