/*
 * Works out which groups each user belongs to and keeps those memberships as per-user documents in
 * a Solr sidecar collection, which the lookup methods then read back.
 * populateUserGroupsSidecarCollection runs the two steps in order: first constructGroupsMaps fills
 * two concurrent maps keyed by the upper-cased login name, one holding SharePoint group names and
 * one holding AD group names. Then updateSolrCollection creates the collection if it cannot be
 * found, writes one document per login and deletes documents for logins that were indexed before
 * but not seen this time. The lookup methods query the collection by login name and data source id
 * and return group Principals or a NETBIOS domain.
 */
package crawler.common.sharepoint.client.impl;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.connectors.security.Principal;

import crawler.common.config.CrawlConfig;
import crawler.common.sharepoint.client.UserGroupCache;
import crawler.common.sharepoint.ldap.LdapService;
import crawler.common.sharepoint.service.UserGroupService;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.Site;
import crawler.common.sharepoint.wrapper.User;
import crawler.fetch.Fetcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sharepoint user group cache implementation. Implements methods inside of a UserGroupCache for pushing/getting document
 * acl entitlements to/from solr represented by user to group mappings.
 */
public class UserGroupCacheImpl implements UserGroupCache {
    private static final Logger LOG = LoggerFactory.getLogger(UserGroupCacheImpl.class);
    /**
     * Milliseconds passed to every Solr add so each document is committed within that window. It
     * comes from a system property and defaults to 20000. updateSolrCollection also commits
     * explicitly before reading and after deleting.
     */
    private int commitWithin = Integer.parseInt(System.getProperty("sharepoint.userInformationListIndex.commitWithin", "20000"));

    public UserGroupCacheImpl() {
    }

    /**
     * Populate the provided sidecar collection with all
     * users and Sharepoint/AD groups the users are part of.
     */
    @Override
    public void populateUserGroupsSidecarCollection(String dsId, CrawlConfig.View<Fetcher> config,
                                                    SharepointPropertiesWrapper sharepointPropertiesWrapper,
                                                    Map<String, Map<String, User>> users, FusionClient fusionClient,
                                                    SearchClusterComponent searchClusterComponent, ExecutorService executorService,
                                                    Set<Site> sites, boolean sp2010OrEarlier)
            throws Exception {

        // These maps are concurrent because executor tasks fill them in parallel. serviceCache
        // holds one service pair per worker thread and site.
        final Map<String, Set<String>> userSharepointGroups = Maps.newConcurrentMap();
        final Map<String, Set<String>> userLdapGroups = Maps.newConcurrentMap();
        final Map<String, ServiceCache> serviceCache = Maps.newConcurrentMap();

        // Null services make every ServiceCache build and initialise its own UserGroupService and
        // LdapService.
        constructGroupsMaps(config, sharepointPropertiesWrapper, users, sites, userSharepointGroups, userLdapGroups,
                serviceCache, executorService, sp2010OrEarlier, null, null);

        updateSolrCollection(dsId, config, sharepointPropertiesWrapper, searchClusterComponent, fusionClient,
                userSharepointGroups, userLdapGroups, executorService);

        LOG.info("Populate user groups sidecar collection finished.");
    }

    public void constructGroupsMaps(final CrawlConfig.View<Fetcher> config,
                                    final SharepointPropertiesWrapper sharepointPropertiesWrapper,
                                    Map<String, Map<String, User>> users, Set<Site> sites,
                                    final Map<String, Set<String>> userSharepointGroups,
                                    final Map<String, Set<String>> userLdapGroups,
                                    final Map<String, ServiceCache> serviceCache,
                                    final ExecutorService executorService,
                                    final boolean sp2010OrEarlier,
                                    final UserGroupService userGroupService,
                                    final LdapService ldapService)
            throws Exception {
        // One task is submitted per user per site, and the loop below waits for all of them. A
        // stop request returns early, before the remaining sites are submitted.
        List<Future<?>> futures = Lists.newArrayList();
        for (final Site site : SharepointUtil.filterSitesOutOfBoundary(sharepointPropertiesWrapper, sites)) {
            if (SharepointUtil.shouldStopCrawling(config)) {
                LOG.info("Exiting user group cache builder thread because crawl status is stopped.");
                return;
            }
            LOG.info("Populating user groups sidecar collection for site {}", site.url);
            // users is keyed by site URL, the same key used for filtered sites here.
            final Map<String, User> siteUserMap = users.get(site.url);
            for (final String userMemberId : siteUserMap.keySet()) {
                futures.add(executorService.submit(() -> {
                    if (SharepointUtil.shouldStopCrawling(config)) {
                        LOG.info("Exiting user group cache builder thread because crawl status is stopped.");
                        return;
                    }
                    // Keys the service pair by worker thread and site, so tasks that run on the
                    // same thread for the same site reuse initialised services. For example,
                    // thread 17 on a site gives the key 17_ followed by the site URL.
                    String threadKey = Thread.currentThread().getId() + "_" + site.url;
                    try {
                        // The pair is created lazily on a thread's first task for this site. The
                        // ServiceCache constructor calls init on both services, so the pair is
                        // ready once it is stored.
                        if (!serviceCache.containsKey(threadKey)) {
                            serviceCache.put(threadKey, new ServiceCache(site.url, sharepointPropertiesWrapper,
                                                                         userGroupService, ldapService));
                        }

                        final User nextUser = siteUserMap.get(userMemberId);
                        // Skip built-in system accounts
                        if (StringUtils.startsWithIgnoreCase(nextUser.loginName, "NT AUTHORITY\\")
                                || StringUtils.startsWithIgnoreCase(nextUser.loginName, "SHAREPOINT\\SYSTEM")) {
                            return;
                        }

                        if (SharepointUtil.shouldStopCrawling(config)) {
                            return;
                        }

                        // putIfAbsent keeps an existing set, so a user listed on several sites
                        // collects groups from all of them into one entry. Upper-casing the key
                        // merges logins that differ only in case.
                        userSharepointGroups.putIfAbsent(StringUtils.upperCase(nextUser.loginName), Sets.newHashSet());
                        final Stopwatch stopwatch = Stopwatch.createStarted();

                        // SharePoint group lookup goes through the LdapService, which ServiceCache
                        // has wired to this site's UserGroupService.
                        final List<Group> sharepointGroups = serviceCache
                                .get(threadKey)
                                .ldapService
                                .findSharepointGroups(sp2010OrEarlier, nextUser.loginName);

                        // Only each group's login name is kept. createSolrDocument later prefixes
                        // these names with the domain.
                        userSharepointGroups.get(StringUtils.upperCase(nextUser.loginName))
                                .addAll(sharepointGroups.stream().map(sg -> sg.loginName).collect(Collectors.toSet()));

                        LOG.info("Fetched {} SP groups from site {} for user {} in {} ms",
                                sharepointGroups.size(), site.url, nextUser.loginName,
                                stopwatch.elapsed(TimeUnit.MILLISECONDS));

                        // AD groups are fetched only for on-premises farms, and only once per
                        // login across all sites, because a key that is already present skips the
                        // lookup.
                        if (!sharepointPropertiesWrapper.sharepointOnline &&
                                !userLdapGroups.containsKey(StringUtils.upperCase(nextUser.loginName))) {

                            String samAccountName = nextUser.loginName;
                            if (samAccountName.contains("\\")) {
                                samAccountName = samAccountName.substring(samAccountName.indexOf("\\") + 1);
                            }
                            // Restarts the same stopwatch so the log below times only the AD
                            // lookup.
                            stopwatch.reset();
                            stopwatch.start();
                            List<Group> ldapGroups = serviceCache.get(threadKey).ldapService
                                    .findAdGroups(samAccountName, false);
                            userLdapGroups.put(StringUtils.upperCase(nextUser.loginName), ldapGroups
                                    .stream().map(m -> m.loginName).collect(Collectors.toSet()));
                            LOG.info("Fetched {} AD groups for User {} in {} ms", ldapGroups.size(), samAccountName,
                                    stopwatch.elapsed(TimeUnit.MILLISECONDS));
                        }
                    } catch (Exception e) {
                        // A failure for one user is only logged. That user may then have no groups
                        // or only SharePoint groups, and the other tasks carry on.
                        LOG.warn("Failed to load users and groups for site: {}", site.url, e);
                    }
                }));
            }
        }
        // Blocks until every submitted task is done. The tasks catch Exception themselves, so get
        // only rethrows errors that escape that catch, or interruption.
        for (Future<?> future : futures) {
            future.get();
        }
    }

    /*
     Update the Solr sidecar collection with the current map of users to their map of groups. It also removes logins
     that no longer exist.
     */
    public void updateSolrCollection(String dsId,
                                     CrawlConfig.View<Fetcher> config,
                                     SharepointPropertiesWrapper sharepointPropertiesWrapper,
                                     SearchClusterComponent searchClusterComponent,
                                     FusionClient fusionClient,
                                     Map<String, Set<String>> userSharepointGroups,
                                     Map<String, Set<String>> userLdapGroups,
                                     ExecutorService executorService)
            throws Exception {
        try {
            // Any exception from this lookup is treated as the collection being missing, and
            // creation is attempted.
            searchClusterComponent.getCollection(sharepointPropertiesWrapper.userGroupCacheCollectionName);
        } catch(Exception e) {
            // create collection
            Collection coll = new Collection(sharepointPropertiesWrapper.userGroupCacheCollectionName,
                    new Date(), "default", -1, null, null);
            try {
                FusionTarget<CollectionClientResource> collectionClientResource =
                        fusionClient.target(CollectionClientResource.class);
                FusionResponse resp = collectionClientResource.queryParam("relatedObjects", "false")
                        .queryParam("defaultFeatures", "false")
                        .run(resource -> resource.createCollection(coll, false));
                // Turns an unsuccessful create response into a RESTError, which is handled just
                // below.
                resp.throwIfFailed();
            } catch (RESTError restError) {
                // A 400 response whose message says this collection already exists is accepted,
                // and processing continues. Any other REST error stops the update with a
                // RuntimeException.
                if (restError.getHttpStatus() != Response.Status.BAD_REQUEST.getStatusCode() ||
                        !restError.getMessage().contains("collection already exists: " +
                                sharepointPropertiesWrapper.userGroupCacheCollectionName)) {
                    throw new RuntimeException("Could not find nor create the SharePoint solr user group cache " +
                            "Collection " + sharepointPropertiesWrapper.userGroupCacheCollectionName);
                }
                LOG.info("Create collection (already exists) REST error: " + restError.toString());
            }
        }
        // The union of both maps' keys, so a user who has only SharePoint groups, or only AD
        // groups, still gets a document.
        final Set<String> userIds = Sets.newConcurrentHashSet(userLdapGroups.keySet());
        userIds.addAll(userSharepointGroups.keySet());

        SolrClient solrClient = searchClusterComponent.getSolrServer(sharepointPropertiesWrapper.userGroupCacheCollectionName);
        // Commits pending changes first so the login-name query below sees everything already
        // added.
        solrClient.commit();
        // Snapshot of the logins already stored for this data source. createSolrDocument removes
        // each login it writes, so whatever is left at the end belongs to accounts no longer
        // present.
        final Set<String> previouslyIndexedLoginNames = getAllLoginNames(dsId, solrClient);
        List<Future<?>> futures = new ArrayList<>();
        // One add task per login. A stop request returns before the final wait, the deletes and
        // the closing commit.
        for (final String upperCaseUserLoginName : userIds) {
            if (SharepointUtil.shouldStopCrawling(config)) {
                LOG.info("Exiting user group cache builder thread because crawl status is stopped.");
                return;
            }
            futures.add(executorService.submit(() -> {
                if (SharepointUtil.shouldStopCrawling(config)) {
                    LOG.info("Exiting user group cache builder thread because crawl status is stopped.");
                    return;
                }
                try {
                    // Get the set of AD, then add on the Sharepoint Groups
                    Set<String> groups = Sets.newHashSet();
                    // groups is filled by createSolrDocument and is read here only to log how many
                    // groups were written.
                    final SolrInputDocument solrDoc = createSolrDocument(dsId, sharepointPropertiesWrapper,
                            upperCaseUserLoginName, userSharepointGroups, userLdapGroups, groups,
                            previouslyIndexedLoginNames);

                    // The document's id combines the data source id and the login, so adding it
                    // again overwrites that login's previous document instead of duplicating it.
                    solrClient.add(solrDoc, commitWithin);
                    LOG.info("Added user {} to user group sidecar collection with {} groups",
                            upperCaseUserLoginName, groups.size());
                } catch (Exception e) {
                    // If the add fails after createSolrDocument has already taken the login out of
                    // the snapshot, the old document is neither refreshed nor deleted in this run.
                    LOG.error("Could not add documents to the solr sidecar", e);
                }
            }));
        }

        // Waits for every add so the snapshot has been drained before it is used to decide what to
        // delete.
        for (Future<?> future : futures) {
            future.get();
        }

        // remove users that are no longer in the Sharepoint permissions that we found
        removeNoLongerExistingLoginNamesFromSidecar(dsId, sharepointPropertiesWrapper, solrClient,
                previouslyIndexedLoginNames);
        // Final commit makes the new documents and the deletions visible to searches.
        solrClient.commit();
    }

    private void removeNoLongerExistingLoginNamesFromSidecar(String dsId,
                                                             SharepointPropertiesWrapper sharepointPropertiesWrapper,
                                                             SolrClient solrClient,
                                                             Set<String> previouslyIndexedLoginNames) {
        // Each leftover login is deleted by the same id format createSolrDocument uses,
        // dsId;;;LOGIN. The id is escaped because login names contain backslashes and other query
        // syntax. A Solr failure is logged per login, and the loop continues with the next one.
        for (String remainingLoginName : previouslyIndexedLoginNames) {
            LOG.info("Account {} no longer exists in Sharepoint ds {}. Deleting from the {} sidecar collection.",
                    remainingLoginName, dsId, sharepointPropertiesWrapper.userGroupCacheCollectionName);
            try {
                solrClient.deleteByQuery(sharepointPropertiesWrapper.userGroupCacheCollectionName,
                        String.format("id:%s", ClientUtils.escapeQueryChars(dsId + ";;;" + remainingLoginName)));
            } catch (SolrServerException e) {
                LOG.error("Solr may have died while deleting login name from sidecar.", e);
            } catch (IOException e) {
                LOG.error("Solr may have died while deleting login name from sidecar.", e);
            }
        }
    }

    public SolrInputDocument createSolrDocument(String dsId, SharepointPropertiesWrapper sharepointPropertiesWrapper,
                                                String upperCaseUserLoginName,
                                                Map<String, Set<String>> userSharepointGroups,
                                                Map<String, Set<String>> userLdapGroups,
                                                Set<String> groups, Set<String> previouslyIndexedLoginNames) {
        // The removal both decides the write mode and marks the login as still present, so it is
        // not deleted later. This mutates the shared snapshot set, which is a concurrent set
        // because add tasks call this method in parallel.
        boolean isUpdate = previouslyIndexedLoginNames.remove(upperCaseUserLoginName);

        final SolrInputDocument solrDoc = new SolrInputDocument();
        // Same id format as the deletes and the existing documents, so an update finds the right
        // document.
        solrDoc.setField("id", dsId + ";;;" + upperCaseUserLoginName);
        if (userLdapGroups.containsKey(upperCaseUserLoginName)) {
            for (String nextLdapGroup : userLdapGroups.get(upperCaseUserLoginName)) {
                // AD group names are stored upper-cased, as returned.
                groups.add(StringUtils.upperCase(nextLdapGroup));
            }
        }
        if (userSharepointGroups.containsKey(upperCaseUserLoginName)) {
            for (String spSharepointGroup : userSharepointGroups.get(upperCaseUserLoginName)) {
                // SharePoint group names are qualified with the configured domain. For example,
                // domain Corp and group Site Members give CORP\SITE MEMBERS.
                groups.add(StringUtils.upperCase(sharepointPropertiesWrapper.domain + "\\" + spSharepointGroup));
            }
        }
        if (isUpdate) {
            // A known login gets a Solr atomic update: the set modifier replaces only groups_ss
            // and leaves the stored login and data source fields unchanged.
            solrDoc.setField("groups_ss", Collections.singletonMap("set", groups));
        } else {
            // A new login gets a full document, including the fields the lookup and cleanup
            // queries filter on.
            solrDoc.setField("login_name_s", upperCaseUserLoginName);
            solrDoc.setField("ds_id_s", dsId);
            solrDoc.setField("groups_ss", groups);
        }
        return solrDoc;
    }

    /**
     * @return Find any SAMACCOUNTNAME and change them to NETBIOS or return empty if it doesn't exist
     */
    @Override
    public Optional<String> getNetbiosDomainForUser(String dsId, SearchClusterComponent searchClusterComponent,
                                          String samAccountName, String userGroupCollectionName) {
        // Finds a stored login whose name ends with a backslash followed by the upper-cased
        // account name, within this data source. It strips any claims prefix from the first hit
        // and returns the text before the backslash, upper-cased. For example, I:0#.W|CORP\USER1
        // gives CORP.
        SolrClient solrClient = searchClusterComponent.getSolrServer(userGroupCollectionName);
        final SolrQuery getSpGroupsForUserQuery = new SolrQuery();
        getSpGroupsForUserQuery.set("fl", "login_name_s");
        // The doubled escaping puts an escaped backslash into the query. The leading wildcard
        // accepts any domain or claims prefix before it, and the data source id is quoted rather
        // than escaped.
        getSpGroupsForUserQuery
                .set("q", String.format(
                                "login_name_s:*\\\\%s AND ds_id_s:\"%s\"",
                                ClientUtils.escapeQueryChars(StringUtils.upperCase(samAccountName)),
                        dsId)
                );
        getSpGroupsForUserQuery.set("rows", 50);
        try {
            QueryResponse qr = solrClient.query(userGroupCollectionName, getSpGroupsForUserQuery);
            // Up to 50 rows are requested, but only the first hit is used, so with several
            // matching domains the result depends on Solr's order.
            if (qr.getResults().getNumFound() > 0) {
                final String netbiosDomainAndSamAccountNameMightHaveClaimsPrefix = (String) qr.getResults().get(0).
                    getFirstValue("login_name_s");
                final String netbiosDomainAndSamAccountName = SharepointUtil.
                        removeClaimsPrefix(netbiosDomainAndSamAccountNameMightHaveClaimsPrefix);
                // If the value has no backslash after prefix removal, indexOf returns -1 and
                // substring throws. The catch below turns that into an empty result.
                return Optional.of(StringUtils.upperCase(netbiosDomainAndSamAccountName.
                        substring(0, netbiosDomainAndSamAccountName.indexOf("\\"))));
            }
        } catch (Exception e) {
            LOG.error("Cannot get groups for user.", e);
        }
        return Optional.empty();
    }


    /**
     * Add all groups for a provided user to the provided entitlements set.
     *
     * @param samAccountName         Sam Account name of the user
     * @return boolean if a user was found to get groups for
     */
    @Override
    public boolean getGroupsForUser(String dsId, SearchClusterComponent searchClusterComponent,
                                    Set<Principal> entitlements, String domain,
                                    String samAccountName, String userGroupCollectionName) {
        // Stays false unless at least one group value is added. A login found with an empty groups
        // field still returns false.
        boolean foundUser = false;
        SolrClient solrClient = searchClusterComponent.getSolrServer(userGroupCollectionName);
        final SolrQuery getSpGroupsForUserQuery = new SolrQuery();
        getSpGroupsForUserQuery.set("fl", "id, login_name_s, groups_ss");
        // Matches the plain DOMAIN\ACCOUNT form or the same name behind the upper-cased Windows
        // claims prefix, within this data source. Every input is upper-cased to match how login
        // names are stored.
        getSpGroupsForUserQuery.set("q", String.format(
            "(login_name_s:%1$s\\\\%2$s OR login_name_s:%3$s%1$s\\\\%2$s) AND ds_id_s:\"%4$s\"",
                ClientUtils.escapeQueryChars(StringUtils.upperCase(domain)),
                ClientUtils.escapeQueryChars(StringUtils.upperCase(samAccountName)),
                ClientUtils.escapeQueryChars("i:0#.w|".toUpperCase()), dsId));
        getSpGroupsForUserQuery.set("rows", 100000);
        try {
            QueryResponse qr = solrClient.query(userGroupCollectionName, getSpGroupsForUserQuery);

            for (SolrDocument sd : qr.getResults()) {
                // This check is case-sensitive, while stored names are upper case, so only an
                // account name passed in upper case passes it.
                if (StringUtils.contains((String) sd.getFirstValue("login_name_s"), samAccountName)) {
                    final java.util.Collection<Object> groups = sd.getFieldValues("groups_ss");
                    for (Object groupObj : groups) {
                        foundUser = true;
                        // Each stored group becomes a GROUP principal in the caller's set.
                        // Duplicates collapse if the set implementation ignores them.
                        entitlements.add(new Principal((String) groupObj, "GROUP"));
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("Cannot get groups for user.", e);
        }
        return foundUser;
    }

    /**
     * Add all groups for a provided user to the provided entitlements set.
     *
     * @param userClaimsString userClaimsString is in the form of {@code <claims>\<domain>\<samAccountName>}.
     * @return boolean if a user was found to get groups for
     */
    @Override
    public boolean getGroupsForUserSpOnline(String dsId, SearchClusterComponent searchClusterComponent,
                                            Set<Principal> entitlements, String userClaimsString,
                                            String userGroupCollectionName) {
        boolean foundUser = false;
        SolrClient solrClient = searchClusterComponent.getSolrServer(userGroupCollectionName);
        final SolrQuery getSpGroupsForUserQuery = new SolrQuery();
        getSpGroupsForUserQuery.set("fl", "login_name_s, groups_ss");
        // Looks up the full claims login as a quoted, escaped, upper-cased phrase, so only an
        // exact stored login matches, unlike the wildcard forms above.
        getSpGroupsForUserQuery.set("q", String.format(
                "login_name_s:\"%s\" AND ds_id_s:\"%s\"",
                ClientUtils.escapeQueryChars(StringUtils.upperCase(userClaimsString)), dsId));
        getSpGroupsForUserQuery.set("rows", 100000);
        try {
            QueryResponse qr = solrClient.query(userGroupCollectionName, getSpGroupsForUserQuery);

            for (SolrDocument sd : qr.getResults()) {
                // The recheck ignores case, so the upper-cased stored name matches a claims string
                // given in any case.
                if (StringUtils.containsIgnoreCase((String) sd.getFirstValue("login_name_s"), userClaimsString)) {
                    final java.util.Collection<Object> groups = sd.getFieldValues("groups_ss");
                    for (Object groupObj : groups) {
                        foundUser = true;
                        // Groups are upper-cased here, so principals have a consistent case
                        // whether or not the stored values already were.
                        entitlements.add(new Principal(StringUtils.upperCase((String) groupObj), "GROUP"));
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("Cannot get groups for user.", e);
        }
        return foundUser;
    }

    /**
     * Reads every stored login for the data source using Solr cursor paging, which requires the
     * sort on the unique id field. Each request returns up to 6000 rows, and the loop ends when
     * Solr returns the same cursor mark it was given.
     */
    public Set<String> getAllLoginNames(String dsId, SolrClient solrClient) {
        try {
            Set<String> resSet = Sets.newHashSet();
            SolrQuery getAllLoginNamesQuery = new SolrQuery();
            getAllLoginNamesQuery.set("fl", "login_name_s");
            getAllLoginNamesQuery.set("q", String.format("ds_id_s:\"%s\"", dsId));
            getAllLoginNamesQuery.setRows(6000);
            getAllLoginNamesQuery.setSort(SolrQuery.SortClause.asc("id"));

            String cursorMark = "*";
            boolean done = false;
            try {
                while (!done) {
                    getAllLoginNamesQuery.set("cursorMark", cursorMark);
                    QueryResponse rsp = solrClient.query(getAllLoginNamesQuery);
                    String nextCursorMark = rsp.getNextCursorMark();
                    for (SolrDocument sd : rsp.getResults()) {
                        resSet.add((String) sd.getFieldValue("login_name_s"));
                    }
                    if (cursorMark.equals(nextCursorMark)) {
                        done = true;
                    }
                    cursorMark = nextCursorMark;
                }
            } catch (SolrServerException e) {
                // A Solr or IO failure mid-paging returns the logins gathered so far. The missing
                // ones are then treated as new documents and are never picked for deletion.
                LOG.error("GetAllLoginNames failed", e);
            } catch (IOException e) {
                LOG.error("GetAllLoginNames failed", e);
            }

            return resSet;
        } catch (Exception e) {
            // Any other failure yields an empty set. Every login is then written as a full
            // document, and nothing is deleted in that run.
            LOG.error("Couldn't get all login names previously. Will proceed anyways.", e);
            return Sets.newHashSet();
        }
    }

    /**
     * Holds one initialised UserGroupService and LdapService pair for a site. Services passed in
     * are used as given, and null ones are created from the site URL and the SharePoint
     * properties. init runs on both in either case, and the LdapService is given the
     * UserGroupService, which is how constructGroupsMaps reaches SharePoint groups through
     * ldapService.
     */
    static class ServiceCache {
        public UserGroupService userGroupService;
        public LdapService ldapService;

        public ServiceCache(final String url,
                            final SharepointPropertiesWrapper sharepointPropertiesWrapper,
                            final UserGroupService userGroupService,
                            final LdapService ldapService)
                throws Exception {

            if (userGroupService == null) {
                this.userGroupService = new UserGroupService(SharepointUtil.fixServiceURL(url),
                        sharepointPropertiesWrapper);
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
}
