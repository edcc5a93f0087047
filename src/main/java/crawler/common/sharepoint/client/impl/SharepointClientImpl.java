/*
 * Provides the crawler's SharePoint client. Listing, metadata and validation calls are forwarded
 * to SOAP services (webs, site data, lists, user-group) looked up per endpoint in a shared cache,
 * while document bodies are fetched through an async HTTP client that adds SharePoint Online auth
 * cookies when that mode is on. getUsersAndGroupsFromSites loads users, groups and site admins for
 * each top-level site into concurrent maps, using a fixed thread pool. The metadata calls later
 * read those maps by top-parent site URL, and with security trimming getListItemMetadata rejects a
 * site whose maps were never loaded. close releases the SOAP cache, the HTTP client and the pool.
 */
package crawler.common.sharepoint.client.impl;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryerBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.connectors.anda.SharepointOnlineAuthenticator;

import crawler.common.config.CrawlConfig;
import crawler.common.sharepoint.SoapServiceCache;
import crawler.common.sharepoint.client.SharepointClient;
import crawler.common.sharepoint.client.UserGroupCache;
import crawler.common.sharepoint.dto.SharepointDocument;
import crawler.common.sharepoint.exception.SharepointException;
import crawler.common.sharepoint.exception.SharepointHttpException;
import crawler.common.sharepoint.exception.SharepointNotFoundException;
import crawler.common.sharepoint.ldap.LdapService;
import crawler.common.sharepoint.retryer.Retryer;
import crawler.common.sharepoint.service.ListsService;
import crawler.common.sharepoint.service.SiteDataService;
import crawler.common.sharepoint.service.UserGroupService;
import crawler.common.sharepoint.service.WebsService;
import crawler.common.sharepoint.stubs.sitedata.ObjectType;
import crawler.common.sharepoint.util.SharepointOnlineHeaderUtil;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SharepointItem;
import crawler.common.sharepoint.wrapper.SharepointListItemDocument;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SinceTokenResponse;
import crawler.common.sharepoint.wrapper.Site;
import crawler.common.sharepoint.wrapper.User;
import crawler.fetch.Fetcher;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.Response;
import org.asynchttpclient.cookie.CookieStore;
import org.asynchttpclient.cookie.ThreadSafeCookieStore;
import org.asynchttpclient.handler.BodyDeferringAsyncHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointClientImpl implements SharepointClient {

	private static final Logger LOG = LoggerFactory.getLogger(SharepointClientImpl.class);
	/**
	 * System property that sets the size of the user-group fetch thread pool.
	 */
	private static final String PERMISSIONS_FETCH_CONCURRENCY_PROP = "anda.sharepoint.permissionsFetchConcurrency";

	private AsyncHttpClient asyncHttpClient;
	private CookieStore cookieStore;

	private SharepointPropertiesWrapper sharepointPropertiesWrapper;
	private Map<String, Map<String, User>> users; // keyed by site URL
	private Map<String, Map<String, Group>> groups; // keyed by site URL
	/**
	 * Shared by all sites rather than keyed per site; it is handed whole to every SiteDataService
	 * content call.
	 */
	private ConcurrentHashMap<String, Map<String, Object>> nestedGroups;
	/**
	 * Filled per site by getUsersAndGroupsFromSite, but passed whole to the content calls.
	 */
	private Map<String, Set<SharepointItem>> siteAdmins; // keyed by site URL
	/**
	 * Every SOAP call goes through this cache by endpoint URL. A new service object is built on
	 * each call and handed to getService along with the endpoint.
	 */
	private SoapServiceCache soapServiceCache = new SoapServiceCache();
	private SharepointOnlineHeaderUtil sharepointOnlineHeaderUtil = new SharepointOnlineHeaderUtil();
	private SharepointOnlineAuthenticator sharepointOnlineAuthenticator;
	/**
	 * Holds scheme, host and optional port of the first start link, used when setting Online
	 * cookies. It stays null if there are no start links or the first one is not a valid URI.
	 */
	private String sharePointUrlString;
	private UserGroupCache userGroupCache;
	private ExecutorService userGroupFetcherExecutorService;
	/**
	 * Stays empty until the first in-boundary site is probed in getUsersAndGroupsFromSites; read
	 * with a default of false when populating the sidecar collection.
	 */
	private Optional<Boolean> sp2010OrEarlier = Optional.empty();
	/**
	 * Replaced on each successful getUsersAndGroupsFromSites run and kept as-is when the lookup
	 * throws; also handed to the user-group cache.
	 */
	Set<Site> topLevelSites = Sets.newHashSet();

	public SharepointClientImpl(SharepointPropertiesWrapper sharepointPropertiesWrapper,
		UserGroupCache userGroupCache) {

		this.sharepointPropertiesWrapper = sharepointPropertiesWrapper;
		this.users = new ConcurrentHashMap<>();
		this.groups = new ConcurrentHashMap<>();
		this.nestedGroups = new ConcurrentHashMap<>();
		this.siteAdmins = new ConcurrentHashMap<>();
		// Defaults to 16. A property value such as " 8 " is trimmed and gives 8, while "abc" logs
		// a warning and keeps 16. A value of 0 or less parses, but makes newFixedThreadPool throw
		// IllegalArgumentException.
		int concurrency = 16;
		String concurrencyProperty = System.getProperty(PERMISSIONS_FETCH_CONCURRENCY_PROP);
		if (null != concurrencyProperty) {
			try {
				concurrency = Integer.parseInt(concurrencyProperty.trim());
			} catch (Exception exc) {
				LOG.warn("Invalid {} specified: {}; using the default-value of {}",
					PERMISSIONS_FETCH_CONCURRENCY_PROP, concurrencyProperty, concurrency, exc);
			}
		}
		userGroupFetcherExecutorService = Executors.newFixedThreadPool(concurrency);

		// capture sharepoint endpoint
		if (sharepointPropertiesWrapper.startLinks.length > 0) {
			try {
				URI sharePointUri = new URI(sharepointPropertiesWrapper.startLinks[0]);
				this.sharePointUrlString = sharePointUri.getScheme() + "://" + sharePointUri.getHost() +
					((sharePointUri.getPort() != -1) ? ":" + sharePointUri.getPort() : "");
			} catch (URISyntaxException e) {
				LOG.error("Invalid sharepoint endpoint URI {}", sharepointPropertiesWrapper.startLinks[0], e);
			}
		}
		// The authenticator exists only in Online mode, and writeSharepointOnlineHeadersIfNeeded
		// checks it for null. A proxy is used only when a non-blank proxy host is configured.
		if (sharepointPropertiesWrapper.sharepointOnline) {
			HttpHost proxy;
			if (StringUtils.isNotBlank(sharepointPropertiesWrapper.proxyHost)) {
				proxy = new HttpHost(sharepointPropertiesWrapper.proxyHost, sharepointPropertiesWrapper.proxyPort, "http");
			} else {
				proxy = null;
			}
			sharepointOnlineAuthenticator = new SharepointOnlineAuthenticator(SharepointOnlineAuthenticator.getStsAuthUrl(sharepointPropertiesWrapper.username, sharepointPropertiesWrapper.diagnosticMode, proxy));
		}

		// The same thread-safe cookie store is given to the HTTP client, so cookies set by
		// responses are shared across concurrent requests.
		this.cookieStore = new ThreadSafeCookieStore();
		this.asyncHttpClient = SharepointUtil.getAsyncHttpClientInstance(sharepointPropertiesWrapper, this.cookieStore);

		// A null cache argument falls back to the default UserGroupCacheImpl.
		if (userGroupCache == null) {
			this.userGroupCache = new UserGroupCacheImpl();
		} else {
			this.userGroupCache = userGroupCache;
		}
	}

	@Override
	public List<Site> getSites(String endpoint) throws Exception {

		return soapServiceCache.getService(endpoint, new WebsService
			(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getSites();
	}

    @Override
    public List<Site> getSitesFromSiteCollections(String endpoint) throws Exception {

	    // Any failure, including one that is not about permissions, is logged as a permissions
	    // warning and turned into an empty list. Callers therefore see "no site collections"
	    // rather than an exception.
	    try {
		    return soapServiceCache.getService(endpoint, new SiteDataService
			    (SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getSitesFromSiteCollections();
	    } catch (Exception e) {
		    LOG.warn("The account by which we are accessing SharePoint is not a site collection administrator and is not a site collection auditor. " +
			    "It will not be able to list all site collections in a SharePoint web application.");
		    return Lists.newArrayList();
	    }


    }

	@Override
	public List<ListOrLibrary> getListOrLibraries(String endpoint) throws Exception {

		return soapServiceCache.getService(endpoint, new SiteDataService
				(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getListsOrLibraries();
	}

	@Override
	public SinceTokenResponse getListItemChangesSinceToken(String endpoint, String id, String token, int batchSize)
			throws Exception {

		return soapServiceCache.getService(endpoint, new ListsService
				(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getListItemChangesSinceToken(id, token, batchSize);
	}

	@Override
	public List<SharepointListItemDocument> getAttachments(String endpoint, String listId, String listItemsId) throws Exception {

		return soapServiceCache.getService(endpoint, new ListsService
				(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getAttachments(listId, listItemsId);
	}


	/* Support for retries */

	<T> T call(Callable<T> callable) throws SharepointException {

		// With retries enabled, the Retryer helper configures a builder for retryAttempts attempts
		// and runs the callable through it; otherwise the callable runs once. Every exception,
		// whether from the callable or from the retryer giving up, is rethrown as
		// SharepointException.
		try {

			if (sharepointPropertiesWrapper.enableRetry) {
				RetryerBuilder<T> retryer = Retryer.newRetryerBuilder(RetryerBuilder
					.newBuilder(), sharepointPropertiesWrapper.retryAttempts);
				return retryer.build().call(callable);
			} else {
				return callable.call();
			}

		} catch (Exception e) {
			throw new SharepointException("Got error during call", e);
		}
	}

	/* http (async http client helpers) */

	public Callable<SharepointDocument> getDocumentCallable(final String url) {

		// The callable issues a HEAD request to learn status, length and content type. It then
		// returns a SharepointDocument built around a lambda that performs the GET, so the body
		// request is made only when that lambda runs.
		return () -> {

			// fail early when the path cannot be encoded
			final String encodedUrl = SharepointUtil.encodePath(url);

			// A path that cannot be encoded fails before any request is sent.
			if (encodedUrl == null) {
				throw new SharepointException("Could not encode path " + url);
			}

			BoundRequestBuilder headRequestBuilder = asyncHttpClient.prepareHead(url);
			final Response httpHeadResponse;
			try {
				// Headers must be on the builder before execute so the Online cookies go with the
				// HEAD. Failures while obtaining cookies are reported as SharepointHttpException.
				writeSharepointOnlineHeadersIfNeeded(headRequestBuilder);
			} catch (ExecutionException | RetryException e) {
				throw new SharepointHttpException("Problem while writing headers", e);
			}
			try {
				// get() blocks until the HEAD completes; a transport error arrives as
				// ExecutionException.
				httpHeadResponse = headRequestBuilder.execute().get();
			} catch (InterruptedException e) {
				throw new SharepointException(
					String.format("Problem while performing request to: [%S]", url), e);
			} catch (ExecutionException e) {
				throw new SharepointHttpException(
					String.format("Problem while requesting URL: [%s]", url), e);
			}

			String contentType = httpHeadResponse.getContentType();
			if (StringUtils.isBlank(contentType)) {
				contentType = null;
			}

			// A missing Content-Length gives -1. A non-numeric value throws NumberFormatException,
			// which call() wraps.
			String lengthStr = httpHeadResponse.getHeader("Content-Length");
			long length = -1;
			if (StringUtils.isNotBlank(lengthStr)) {
				length = Long.parseLong(lengthStr);
			}

			if (httpHeadResponse != null) {
				// Any status other than 404, including 401 or 500, still yields a document, and
				// the status is only checked again on the GET. A response without a status is
				// treated as not found.
				if (httpHeadResponse.hasResponseStatus() && httpHeadResponse.getStatusCode() != 404) {
					return new SharepointDocument(() -> {
						// The handler writes the body into the output side of the pipe as it
						// arrives, and the caller reads it from the input side.
						final PipedInputStream pipedInputStream = new PipedInputStream();
						final PipedOutputStream pipedOutputStream = new PipedOutputStream(pipedInputStream);
						final BodyDeferringAsyncHandler bodyDeferringAsyncHandler =
							new BodyDeferringAsyncHandler(pipedOutputStream);
						BoundRequestBuilder getRequestBuilder = asyncHttpClient.prepareGet(url);
						// The GET is a separate request, so the Online headers are written again.
						writeSharepointOnlineHeadersIfNeeded(getRequestBuilder);
						final Future<Response> futureResponse = getRequestBuilder
							.execute(bodyDeferringAsyncHandler);
						// getResponse blocks until the status and headers are in, before the body
						// is consumed.
						final Response response = bodyDeferringAsyncHandler.getResponse();
						// assert we got a 200 response
						if (response.getStatusCode() == 200) {
							// The returned stream ties together the future, the handler and the
							// pipe, so reading it drains the body while it downloads.
							return new BodyDeferringAsyncHandler.
								BodyDeferringInputStream(futureResponse, bodyDeferringAsyncHandler, pipedInputStream);
						} else {
							LOG.error("Got non-200 response from getting document from sharepoint. Status={}, Response={}",
								response.getStatusCode(), response.getResponseBody());
							// the body is not read, so the request is cancelled and the pipe closed
							futureResponse.cancel(true);
							pipedInputStream.close();
						}
						// For a non-200 GET, the lambda returns null after cancelling the request.
						return null;
					}, length, contentType);
				} else {
					throw new SharepointNotFoundException("Content not found " + url + ".");
				}
			} else {
				throw new SharepointException("Could not get http response from " + url + ". Response was null.");
			}

		};
	}

	@Override
	public SharepointDocument getDocument(String url) throws SharepointException {
		// A retry repeats only the HEAD. The GET runs later inside the document's lambda, outside
		// the retry wrapper.
		return call(getDocumentCallable(url));
	}

	private void writeSharepointOnlineHeadersIfNeeded(BoundRequestBuilder requestBuilder) throws ExecutionException, RetryException {
		// Cookies are set before every request through the header utility, keyed to
		// sharePointUrlString.
		if(sharepointOnlineAuthenticator != null) {
			sharepointOnlineHeaderUtil.setSharePointOnlineCookies(sharepointOnlineAuthenticator, sharepointPropertiesWrapper, sharePointUrlString);
			sharepointOnlineHeaderUtil.writeHeadersToRequest(requestBuilder);
		}
	}

	/* listing */

	public void getContentByListOrSite(String endpoint, String
			topParentSite, ObjectType objectType, String objectId,
			String folderUrl, String itemId, boolean retrieveChildItems, boolean securityOnly,
			Map<String, Object> metadata, Map<String, Object> acls,
			SharepointPropertiesWrapper sharepointPropertiesWrapper) throws Exception {

		// Without security trimming, both maps are fresh and empty. With it, they are null for a
		// site that getUsersAndGroupsFromSite has not loaded.
		Map<String, User> siteUsers = (sharepointPropertiesWrapper.securityTrimming ? users.get(topParentSite) : new HashMap<>());
		Map<String, Group> siteGroups = (sharepointPropertiesWrapper.securityTrimming ? groups.get(topParentSite) : new HashMap<>());
		UserGroupService userGroupService = soapServiceCache.getService(endpoint, new UserGroupService
				(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper));
		// The user-group service for the same endpoint is passed in so the site-data call can
		// resolve permissions alongside the shared nested-group and admin maps.
		soapServiceCache.getService(endpoint, new SiteDataService(SharepointUtil.fixServiceURL(endpoint),
						sharepointPropertiesWrapper)).getContentBySiteOrList(userGroupService, objectType, objectId, folderUrl,
						itemId, retrieveChildItems, securityOnly, metadata, acls, siteUsers, siteGroups, nestedGroups, siteAdmins);
	}

	@Override
	public void getUsersAndGroupsFromSites(CrawlConfig.View<Fetcher> config) throws Exception {

		// Futures are collected so the method can wait for every submitted site.
		List<Future<?>> futures = new ArrayList<>();
		try {
			// If this throws, topLevelSites keeps its previous value, which is empty on a first
			// run.
			topLevelSites = getTopLevelSites();
		} catch (Exception e) {
			LOG.warn("The account by which we are accessing SharePoint is not a site collection administrator and is not a site collection auditor. " +
				"It will not be able to list all site collections in a SharePoint web application.");
		}
		for (Site site : SharepointUtil.filterSitesOutOfBoundary(sharepointPropertiesWrapper, topLevelSites)) {

			// Returning here skips the wait loop below, so tasks that were already submitted keep
			// running.
			if (SharepointUtil.shouldStopCrawling(config)) /* check in-between iterations */ {
				return;
			}

			// The version is probed only once, against the URL of the first in-boundary site.
			if (!sp2010OrEarlier.isPresent()) {
				sp2010OrEarlier = Optional.of(SharepointUtil.isSp2010OrEarlier(site.url, asyncHttpClient));
			}

			futures.add(userGroupFetcherExecutorService.submit(() -> {

				// Checked again inside the task, because tasks can wait in the pool queue after a
				// stop request.
				if (SharepointUtil.shouldStopCrawling(config)) /* check in-between runs */ {
					return;
				}

				try {
					getUsersAndGroupsFromSite(site.url, config);
				} catch (Exception e) {
					LOG.warn("Failed to load users and groups for site: {}", site.url, e);
				}
			}));
		}
		// Blocks until each submitted task has ended.
		for (Future<?> future : futures) {
			future.get();
		}
	}

	@Override
	public Set<Site> getTopLevelSites() {

		Set<Site> sites = Sets.newHashSet();
		for (String startLink : sharepointPropertiesWrapper.startLinks) {
			// A list or library start link is reduced to its site
			String startLinkSite = startLink;
			Matcher matcher;
			// Groups 1 and 2 of the list or library pattern are joined to form the site URL, the
			// same way validateListCredentials does.
			if ((matcher = SharepointFetcher.validatePattern(SharepointFetcher.LIST_PATTERN, startLink)) != null) {
				startLinkSite = matcher.group(1) + matcher.group(2);
			} else if ((matcher = SharepointFetcher.validatePattern(SharepointFetcher.LIBRARY_PATTERN, startLink)) != null) {
				startLinkSite = matcher.group(1) + matcher.group(2);
			}
			// The trailing slash lets the comparison below match Site URLs that end in a slash.
			if (!startLinkSite.endsWith("/")) {
				startLinkSite += "/";
			}

			// Site collections are expanded only on premises. In Online mode, the only sites are
			// those taken from the start links.
			if (!sharepointPropertiesWrapper.sharepointOnline) {
				try {
					sites.addAll(getSitesFromSiteCollections(startLinkSite));
				} catch (Exception e) {

					LOG.warn("Failed to fetch sites for possible site-collection: {}", startLinkSite, e);

				}
			}
			// The search covers all sites collected so far, including those found for earlier
			// start links. A start link that is not among them is added as a Site that carries
			// only its URL.
			boolean foundStartLink = false;
			for (Site s : sites) {
				foundStartLink |= s.url.equals(startLinkSite);
			}
			if (!foundStartLink) {
				Site s = new Site();
				s.url = startLinkSite;
				sites.add(s);
			}
		}
		return sites;
	}

	@Override
	public void populateUserGroupsSidecarCollection(String dsId,
					CrawlConfig.View<Fetcher> config, FusionClient fusionClient, SearchClusterComponent searchClusterComponent) throws Exception {
		// If no site was ever probed, the version flag defaults to false, meaning 2013 or later.
		userGroupCache.populateUserGroupsSidecarCollection(dsId, config, sharepointPropertiesWrapper, users, fusionClient, searchClusterComponent, userGroupFetcherExecutorService, topLevelSites, sp2010OrEarlier.orElse(false) /* treating "not sp2010 or earlier" as "sp2013 or later" */);
	}

	private void getUsersAndGroupsFromSite(String endpoint, CrawlConfig.View<Fetcher> config) throws Exception {

		LOG.info("Loading site users and groups for '{}'...", endpoint);

		// Each map is created with a double check: a lock-free get, then a re-check under the
		// map's lock. This way two tasks for the same endpoint share one map instead of
		// overwriting each other's.
		Map<String, User> siteUsers = users.get(endpoint);
		if (null == siteUsers) {
			synchronized (users) {
				siteUsers = users.get(endpoint);
				if (null == siteUsers) {
					users.put(endpoint, siteUsers = new ConcurrentHashMap<>());
				}
			}
		}

		Map<String, Group> siteGroups = groups.get(endpoint);
		if (null == siteGroups) {
			synchronized (groups) {
				siteGroups = groups.get(endpoint);
				if (null == siteGroups) {
					groups.put(endpoint, siteGroups = new ConcurrentHashMap<>());
				}
			}
		}

		Set<SharepointItem> siteAdminsForSite = siteAdmins.get(endpoint);
		if (null == siteAdminsForSite) {
			synchronized (siteAdmins) {
				siteAdminsForSite = siteAdmins.get(endpoint);
				if (null == siteAdminsForSite) {
					siteAdmins.put(endpoint, siteAdminsForSite = Sets.newConcurrentHashSet());
				}
			}
		}

		// Both calls below write into the same per-site maps: first users, AD groups and admins,
		// then the site's group collection.
		UserGroupService userGroupService = soapServiceCache.getService(endpoint, new UserGroupService
				(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper));

		//call GetUsersAndAdGroupsCollectionFromSite

		userGroupService.getUsersAndAdGroupsCollectionFromSite(siteUsers, siteGroups, siteAdminsForSite, config);

		//call GetGroupCollectionFromSite
		userGroupService.getGroupCollectionFromSite(siteGroups, config);
	}

	@Override
	public void getListItemMetadata(String endpoint, String topParentSite, String parentId, String id,
	                                Map<String, Object> metadata) throws Exception {

		Map<String, User> siteUsers = (sharepointPropertiesWrapper.securityTrimming ? users.get(topParentSite) : new HashMap<>());
		Map<String, Group> siteGroups = (sharepointPropertiesWrapper.securityTrimming ? groups.get(topParentSite) : new HashMap<>());
		// With security trimming, a top-parent site whose maps were not loaded is rejected here.
		// Without trimming, the maps are fresh and never null.
		if (sharepointPropertiesWrapper.securityTrimming && null == siteUsers || null == siteGroups) {
			throw new IllegalStateException("Unknown top-level parent site: " + topParentSite);
		}

		Map<String, Object> acls = new HashMap<>();
		UserGroupService userGroupService = soapServiceCache.getService(endpoint, new UserGroupService
				(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper));
		// The item is fetched as LIST_ITEM with parentId as its list, an empty folder URL, no
		// child items and full metadata. Its permissions are collected into acls.
		soapServiceCache.getService(endpoint, new SiteDataService(SharepointUtil.fixServiceURL(endpoint),
						sharepointPropertiesWrapper)).getContentByListItem(userGroupService, ObjectType.LIST_ITEM, parentId, "", id, false,
						false, metadata, acls, siteUsers, siteGroups, nestedGroups, siteAdmins);

		if (sharepointPropertiesWrapper.securityTrimming) {
			// The collected acls are stored in metadata under "acls_ss".
			metadata.put("acls_ss", SharepointUtil.aclsToMetadata(acls));
		}
	}

	@Override
	public Map<String, Object> getSiteMetadata(String endpoint, String topParentSite) throws Exception {

		Map<String, Object> metadata = new HashMap<>();
		Map<String, Object> acls = new HashMap<>();

		// A site is requested as ObjectType.SITE with empty object, folder and item ids.
		getContentByListOrSite(SharepointUtil.fixServiceURL(endpoint), topParentSite, ObjectType.SITE, "", "", "",
						false, false, metadata, acls, this.sharepointPropertiesWrapper);

		// The "ID" key is renamed to "gui", so {"ID": "x"} becomes {"gui": "x"}.
		String gui = (String) metadata.remove("id".toUpperCase());
		if (gui != null) {
			metadata.put("gui", gui);
		}

		if (sharepointPropertiesWrapper.securityTrimming) {
			metadata.put("acls_ss", SharepointUtil.aclsToMetadata(acls));
		}

		return metadata;
	}

	@Override
	public Map<String, Object> getBasicListMetadata(String endpoint, String id) throws Exception {
		return soapServiceCache.getService(endpoint, new ListsService
				(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getListMetadata(id);
	}

	@Override
	public Map<String, Object> getListMetadata(String endpoint, String topParentSite, String id) throws Exception {
		// call basic list metadata and optionally add the acls from a securityTrimming list call

		Map<String, Object> acls = new HashMap<>();

		// Basic metadata comes from the Lists service. With trimming, a second call with null
		// metadata serves only to collect the list's acls.
		Map<String, Object> metadata = getBasicListMetadata(SharepointUtil.fixServiceURL(endpoint), id);
		if (sharepointPropertiesWrapper.securityTrimming) {
			getContentByListOrSite(SharepointUtil.fixServiceURL(endpoint), topParentSite, ObjectType.LIST, id, "", "",
							false, false, null, acls, this.sharepointPropertiesWrapper);
			metadata.put("acls_ss", SharepointUtil.aclsToMetadata(acls));
		}

		// "Name" is removed from the returned metadata, and "ID" becomes "gui" as in
		// getSiteMetadata.
		metadata.remove("Name");

		String gui = (String) metadata.remove("id".toUpperCase());
		if (gui != null) {
			metadata.put("gui", gui);
		}

		return metadata;
	}

	// validate
    public void validateSiteCredentials(String endpoint) throws Exception {

  		// Fetching the list collection serves as the credential probe, and any failure propagates
  		// to the caller.
  		soapServiceCache.getService(endpoint, new SiteDataService
  				(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getListCollection();
  	}

  	private void validateListCredentials(Matcher matcher, String startLink) throws Exception {

  		// The site URL, with a slash appended, is used both as the endpoint and as the top-parent
  		// site for the metadata call.
  		String siteUrl = matcher.group(1) + matcher.group(2);
  		siteUrl = siteUrl.endsWith("/") ? siteUrl : siteUrl + "/";
  		String id = getListIdByUrl(siteUrl, startLink);
  		getListMetadata(siteUrl, siteUrl, id);
  	}

  	@Override
  	public void validateCredentials() throws Exception {

  		String[] startLinks = sharepointPropertiesWrapper.startLinks;
  		// List and library links are checked by resolving the list id and reading its metadata;
  		// any other link is checked as a site.
  		for (String startLink : startLinks) {
  			Matcher matcher;
  			if ((matcher = SharepointFetcher.validatePattern(SharepointFetcher.LIST_PATTERN, startLink)) != null) {
  				validateListCredentials(matcher, startLink);
  			} else if ((matcher = SharepointFetcher.validatePattern(SharepointFetcher.LIBRARY_PATTERN, startLink)) != null) {
  				validateListCredentials(matcher, startLink);
  			} else {
  				validateSiteCredentials(startLink);
  			}
  		}

  		// LDAP authentication is tested only when security trimming is on.
  		if (sharepointPropertiesWrapper.securityTrimming) {
			LdapService ldapService = new LdapService(this.sharepointPropertiesWrapper);
			if (!ldapService.testAuth()) {
				throw new Exception("Authentication failed for LDAP");
			}
			ldapService.close();
  		}
  	}

	@Override
	public void validateLinks() throws Exception {

		String[] startLinks = sharepointPropertiesWrapper.startLinks;
		// With zero or one start link nothing is checked, and startLinks is left exactly as
		// configured, untrimmed.
		if (startLinks.length <= 1) {
			return;
		}

		// In Online mode only the first link is kept, and because of the write-back below,
		// startLinks is reduced to that one link.
		if (sharepointPropertiesWrapper.sharepointOnline) {
			startLinks = new String[]{startLinks[0]};
		}

		// A sorted set means that a link contained in another sorts right after it. Comparing each
		// link with its predecessor is therefore enough to find containment.
		Set<String> linksSet = new TreeSet<>();

		for (String startLink : startLinks) {
			// Trimming happens before the slash is appended, so trailing whitespace never ends
			// up in front of the slash.
			startLink = startLink.trim();
			if (SharepointFetcher.validatePattern(SharepointFetcher.LIST_PATTERN, startLink) == null
					&& SharepointFetcher.validatePattern(SharepointFetcher.LIBRARY_PATTERN, startLink) == null && !startLink.endsWith("/")) {
				startLink = startLink + "/";
			}
			if (linksSet.contains(startLink)) {
				throw new Exception("Duplicated startlink: " + startLink);
			}
			linksSet.add(startLink);
		}

		// The array is replaced with the trimmed, slash-normalized and sorted links before the
		// containment check, so it changes even if that check then throws.
		sharepointPropertiesWrapper.startLinks = linksSet.toArray(new String[0]);

		Iterator<String> linksIterator = linksSet.iterator();
		String baseLink = linksIterator.next();
		while (linksIterator.hasNext()) {
			String currentStartLink = linksIterator.next();
			if (currentStartLink.startsWith(baseLink)) {
				throw new Exception(currentStartLink + " is contained in " + baseLink);
			}
			baseLink = currentStartLink;
		}
	}

	@Override
	public void close() {

		// The SOAP cache is closed first, then the HTTP client. shutdownNow interrupts the running
		// user-group tasks without waiting for them.
		this.soapServiceCache.close();

		try {
			this.asyncHttpClient.close();
		} catch (IOException e) {
			LOG.error("Could not close async http client", e);
		}

		try {
			userGroupFetcherExecutorService.shutdownNow();
		} catch (Exception ex) {
			LOG.warn("Couldn't shut down user group fetcher executor service", ex);
		}

	}

	/* other gets */

	@Override
	public String getListIdByUrl(String endpoint, String stringListUrl) throws Exception {
		// Only the path of the list URL is sent, after fixRelativeListUrl. A malformed URL throws
		// MalformedURLException before any call is made.
		URL listUrl = new URL(stringListUrl);
		String relativeListUrl = listUrl.getPath();

		return soapServiceCache.getService(endpoint, new SiteDataService
				(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getListIdByUrl(SharepointUtil.fixRelativeListUrl(relativeListUrl));
	}

}
