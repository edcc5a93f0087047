// Stand-in for the host platform's AndaBaseProps: the crawl properties every connector's properties object inherits.
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.List;
import java.util.Map;

public class AndaBaseProps {

  @SchemaProperty(name = "startLinks", title = "Start links", description = "The URLs the crawl starts from.")
  private List<String> startLinks;

  // Limit documents
  @SchemaProperty(name = "depth", title = "Max crawl depth", description = "Number of levels of links to follow from the start links; -1 for no limit.", defaultValue = "-1")
  private Integer depth;

  @SchemaProperty(name = "maxItems", title = "Max items", description = "Maximum number of items to crawl; -1 for no limit.", defaultValue = "-1")
  private Integer maxItems;

  @SchemaProperty(name = "delete", title = "Delete dropped items", description = "Delete from the index the items a later crawl no longer finds.", defaultValue = "true")
  private Boolean delete;

  @SchemaProperty(name = "deleteErrorsAfter", title = "Delete errors after", description = "Delete an item after this many failed fetches in a row; -1 never.", defaultValue = "-1", hints = {"advanced"})
  private Integer deleteErrorsAfter;

  // Dedupe
  @SchemaProperty(name = "dedupe", title = "Dedupe", description = "Skip documents whose content has the same signature as one already crawled.", defaultValue = "false")
  private Boolean dedupe;

  @SchemaProperty(name = "dedupeSaveSignature", title = "Save dedupe signature", description = "Store the dedupe signature in the document.", defaultValue = "false")
  private Boolean dedupeSaveSignature;

  @SchemaProperty(name = "dedupeField", title = "Dedupe field", description = "Field whose value gives the dedupe signature; the content when empty.")
  private String dedupeField;

  @SchemaProperty(name = "dedupeScript", title = "Dedupe script", description = "A script that computes the dedupe signature.", hints = {"advanced"})
  private String dedupeScript;

  // Recrawl rules
  @SchemaProperty(name = "refreshAll", title = "Recrawl all items", description = "Fetch every known item again on each crawl.", defaultValue = "true")
  private Boolean refreshAll;

  @SchemaProperty(name = "refreshStartLinks", title = "Recrawl start links", description = "Fetch the start links again on each crawl.", defaultValue = "false")
  private Boolean refreshStartLinks;

  @SchemaProperty(name = "refreshErrors", title = "Recrawl errors", description = "Fetch the items that failed on the last crawl again.", defaultValue = "false")
  private Boolean refreshErrors;

  @SchemaProperty(name = "refreshOlderThan", title = "Recrawl items older than (seconds)", description = "Fetch again the items last fetched longer ago than this; -1 off.", defaultValue = "-1")
  private Integer refreshOlderThan;

  @SchemaProperty(name = "refreshIDPrefixes", title = "Recrawl ID prefixes", description = "Fetch again the items whose ID starts with one of these prefixes.")
  private List<String> refreshIDPrefixes;

  @SchemaProperty(name = "refreshIDRegexes", title = "Recrawl ID regexes", description = "Fetch again the items whose ID matches one of these regular expressions.")
  private List<String> refreshIDRegexes;

  @SchemaProperty(name = "refreshScript", title = "Recrawl script", description = "A script that decides whether an item is fetched again.", hints = {"advanced"})
  private String refreshScript;

  @SchemaProperty(name = "forceRefresh", title = "Force recrawl", description = "Fetch every item again as if it were new, ignoring what the crawl DB holds.", defaultValue = "false")
  private Boolean forceRefresh;

  // Crawl performance
  @SchemaProperty(name = "chunkSize", title = "Fetch batch size", description = "Number of items handed to a fetch thread at once.", defaultValue = "1", hints = {"advanced"})
  private Integer chunkSize;

  @SchemaProperty(name = "fetchThreads", title = "Fetch threads", description = "Number of threads that fetch items.", defaultValue = "5")
  private Integer fetchThreads;

  @SchemaProperty(name = "fetchDelayMS", title = "Fetch delay (ms)", description = "Time to wait between two fetches.", defaultValue = "0")
  private Integer fetchDelayMS;

  @SchemaProperty(name = "emitThreads", title = "Emit threads", description = "Number of threads that send documents to the index.", defaultValue = "5", hints = {"advanced"})
  private Integer emitThreads;

  @SchemaProperty(name = "retryEmit", title = "Retry emits", description = "Send a document again when sending it to the index fails.", defaultValue = "true", hints = {"advanced"})
  private Boolean retryEmit;

  @SchemaProperty(name = "failFastOnStartLinkFailure", title = "Fail on start link failure", description = "Stop the crawl when a start link cannot be fetched.", defaultValue = "true")
  private Boolean failFastOnStartLinkFailure;

  @SchemaProperty(name = "parserRetryCount", title = "Max parser retries", description = "The maximum number of times the parser will try getting content before giving up.", defaultValue = "0")
  private Integer parserRetryCount;

  // Crawl history
  @SchemaProperty(name = "crawlDBType", title = "Crawl DB type", description = "Where the crawl DB is kept: on-disk or in-memory.", defaultValue = "on-disk", hints = {"advanced"})
  private String crawlDBType;

  @SchemaProperty(name = "commitAfterItems", title = "Commit crawl DB after items", description = "Number of items after which the crawl DB is committed.", defaultValue = "10000", hints = {"advanced"})
  private Integer commitAfterItems;

  @SchemaProperty(name = "indexCrawlDBToSolr", title = "Index crawl DB to Solr", description = "Also index the crawl DB's records into Solr.", defaultValue = "false", hints = {"advanced"})
  private Boolean indexCrawlDBToSolr;

  // Field mapping
  @SchemaProperty(name = "initial_mapping", title = "Initial field mapping", description = "Field mapping applied to each document before it is indexed.", hints = {"advanced"})
  private Map<String, Object> initialMapping;
}
