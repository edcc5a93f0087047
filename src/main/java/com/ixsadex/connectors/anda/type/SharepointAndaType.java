/*
 * Describes the on-premises SharePoint repository type to the AndaType base by supplying its
 * fetcher class, the names of the fetcher properties and how they are grouped, fixed global crawl
 * values, a schema built from SharepointConfig, and a test of whether user input looks like a
 * SharePoint source. Every method builds a new array, map or schema on each call, so callers never
 * share one instance. SharepointOnlineAndaType inherits all of this and replaces only parts of it.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.anda.AndaType;
import com.ixsadex.connectors.anda.config.SharepointConfig;
import com.ixsadex.connectors.suggester.Suggester;

import crawler.fetch.Fetcher;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SharepointAndaType extends AndaType {

  /**
   * Fixes the repository name, description and title passed to the base class for the on-premises
   * type.
   */
  public SharepointAndaType() {
    super("Repository", "A crawler for Sharepoint 2010 and 2013 sites, lists, and libraries.", "Sharepoint");
  }

  /**
   * Lets a subclass pass its own name, description and title while keeping the rest of this type's
   * behaviour.
   */
  public SharepointAndaType(String repoName, String desc, String title) {
    super(repoName, desc, title);
  }

  @Override
  public Class<? extends Fetcher> getFetcherClass() {
    return SharepointFetcher.class;
  }

  @Override
  public String[] getFetcherProperties() {
    // Retry keys appear here without the "f." prefix, while getCrawlPerformanceProps lists them as
    // "f.enable_retry" and "f.retry_attempts".
    return new String[]{
        "maxSizeBytes",
        "minSizeBytes",
        "index_items_discarded",

        // Retry behavior
        "enable_retry",
        "retry_attempts"
    };
  }

  @Override
  public LinkedHashMap<String, String[]> getFetcherPropertyGroups() {

    // Double-brace initialisation creates an anonymous LinkedHashMap subclass, whose insertion
    // order keeps the groups in the order they are put.
    return new LinkedHashMap<String, String[]>() {{
      put("Authentication", new String[]{
          "username",
          "password",
          "domain",
          "avoid_ssl_hostname_verification",
          "sharepoint_services_timeout",
          "enable_http_headers_debugging",
          "remove_prepended_ids",
          "log_sharepoint_xml",
          "replace_invalid_xml_entities",
          "proxyType",
          "proxyHost",
          "proxyPort",
          "firstLoginUrl",
          "bulkStartLinks"
      });
    }};
  }

  @Override
  public Map<String, Object> getGlobalStaticProperties() {
    // A HashMap is used because it accepts the null value stored for
    // restrictToTreeIgnoredHostPrefixes; the values mix booleans, an int, a String array and null.
    return new HashMap<String, Object>() {{
      put("restrictToTree", false);
      put("restrictToTreeAllowSubdomains", false);
      put("restrictToTreeUseHostAndPath", false);
      put("restrictToTreeIgnoredHostPrefixes", null);
      put("legalURISchemes", new String[]{"http", "https"});
      put("reevaluateCrawlDBOnStart", false);
      // This value is a Boolean, not a delay in milliseconds.
      put("fetchDelayMSPerHost", false);
      put("aliasExpiration", 1);
      put("retainOutlinks", true);
      put("trackEmbeddedIDs", false);
    }};
  }

  @Override
  protected String[] getLimitDocumentsProps() {
    // Size bounds and index_items_discarded are also listed in getFetcherProperties, so the same
    // keys appear in two lists.
    return new String[]{
        "includeRegexes",
        "excludeRegexes",
        "includeExtensions",
        "excludeExtensions",
        "depth",
        "maxItems",
        "maxSizeBytes",
        "minSizeBytes",
        "delete",
        "deleteErrorsAfter",
        "index_items_discarded"
    };
  }

  @Override
  protected String[] getRecrawlRulesProps() {
    return new String[]{
        "refreshAll",
        "refreshStartLinks",
        "refreshErrors",
        "refreshOlderThan",
        "refreshIDPrefixes",
        "refreshIDRegexes",
        "refreshScript",
        "forceRefresh"
    };
  }

  @Override
  protected String[] getCrawlPerformanceProps() {
    return new String[]{
        "chunkSize",
        "fetchThreads",
        "fetchDelayMS",
        "emitThreads",
        "retryEmit",
        "failFastOnStartLinkFailure",
        "parserRetryCount",
        // Retry behavior
        "f.enable_retry",
        "f.retry_attempts"
    };
  }

  @Override
  protected boolean enableSecurityTrimming() {
    // Always true, so security trimming is on for this type and for any subclass that does not
    // override it.
    return true;
  }

  @Override
  public ObjectType getSchema() {
    // The schema is generated again from SharepointConfig on every call.
    return SchemaGenerator.processObject(SharepointConfig.class);
  }

  @Override
  public boolean canHandleInput(String input) {
    // Delegates to the SHAREPOINT checker, which is distinct from the one the online subtype uses.
    return Suggester.DataSourceSuggestionChecker.SHAREPOINT.test(input);
  }
}
