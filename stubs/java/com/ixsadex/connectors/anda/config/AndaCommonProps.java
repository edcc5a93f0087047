// Stand-in for the host platform's AndaCommonProps: definitions of connector properties that configs take through
// @SchemaPropertyRef (the referring field gives the type, this class the name, title, description and default).
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.List;
import java.util.Map;

public final class AndaCommonProps {

  private AndaCommonProps() {
  }

  @SchemaProperty(name = "properties", title = "Properties", description = "The connector's crawl properties.", required = true)
  private Map<String, Object> properties;

  @SchemaProperty(name = "enable_security_trimming", title = "Enable security trimming", description = "Index each document's access-control list and restrict query results to the documents the querying user may see.")
  private Map<String, Object> enableSecurityTrimming;

  @SchemaProperty(name = "includeRegexes", title = "Inclusive regexes", description = "Regular expressions for the URLs to crawl; when set, only matching URLs are crawled.")
  private List<String> includeRegexes;

  @SchemaProperty(name = "excludeRegexes", title = "Exclusive regexes", description = "Regular expressions for URLs not to crawl.")
  private List<String> excludeRegexes;

  @SchemaProperty(name = "includeExtensions", title = "Included file extensions", description = "File extensions to crawl; when set, only files with these extensions are crawled.")
  private List<String> includeExtensions;

  @SchemaProperty(name = "excludeExtensions", title = "Excluded file extensions", description = "File extensions not to crawl.")
  private List<String> excludeExtensions;

  @SchemaProperty(name = "rewriteLinkScript", title = "Link rewriting script", description = "A script that rewrites each link found in content before it is crawled.", hints = {"advanced"})
  private String rewriteLinkScript;

  @SchemaProperty(name = "diagnosticMode", title = "Diagnostic mode", description = "Log details of each step of the crawl.", defaultValue = "false", hints = {"advanced"})
  private Boolean diagnosticMode;

  @SchemaProperty(name = "trackEmbeddedIDs", title = "Track embedded IDs", description = "Track the IDs of items embedded in a document, such as archive entries, so they are removed together with it.", defaultValue = "true", hints = {"advanced"})
  private Boolean trackEmbeddedIDs;

  @SchemaProperty(name = "f.index_items_discarded", title = "Index discarded items", description = "Index a document without content for each item that the limits (such as its size) discard.", defaultValue = "false")
  private Boolean indexDiscardedItems;
}
