// Stand-in for the host platform's AndaType: a connector type (its fetcher, schema, property groups, fixed
// properties and the inputs it handles).
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.schema.ObjectType;

import crawler.fetch.Fetcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AndaType {

  private final String name;
  private final String description;
  private final String title;

  protected AndaType(String name, String description, String title) {
    this.name = name;
    this.description = description;
    this.title = title;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getTitle() {
    return title;
  }

  public abstract Class<? extends Fetcher> getFetcherClass();

  public abstract ObjectType getSchema();

  /** Whether this type serves the given input, such as a URL. */
  public abstract boolean canHandleInput(String input);

  /** Keys (without the "f." prefix) of the fetcher's own properties that the common groups list. */
  public String[] getFetcherProperties() {
    return new String[0];
  }

  /** Groups of fetcher property keys, without the "f." prefix. */
  public LinkedHashMap<String, String[]> getFetcherPropertyGroups() {
    return new LinkedHashMap<>();
  }

  /** Properties the host sets on every datasource of this type, over any user setting. */
  public Map<String, Object> getGlobalStaticProperties() {
    return Collections.emptyMap();
  }

  protected String[] getLimitDocumentsProps() {
    return new String[0];
  }

  protected String[] getRecrawlRulesProps() {
    return new String[0];
  }

  protected String[] getCrawlPerformanceProps() {
    return new String[0];
  }

  protected boolean enableSecurityTrimming() {
    return false;
  }

  /**
   * The property groups shown for this type: the fetcher groups, security trimming when enabled, then limit
   * documents, recrawl rules and crawl performance. Fetcher keys get the "f." prefix of their schema name.
   */
  public LinkedHashMap<String, String[]> getPropertyGroups() {
    List<String> fetcherProperties = Arrays.asList(getFetcherProperties());
    LinkedHashMap<String, String[]> groups = new LinkedHashMap<>();
    getFetcherPropertyGroups().forEach((label, keys) ->
        groups.put(label, Arrays.stream(keys).map(key -> key.startsWith("f.") ? key : "f." + key).toArray(String[]::new)));
    if (enableSecurityTrimming()) {
      groups.put("Security Trimming", new String[]{"enable_security_trimming"});
    }
    groups.put("Limit Documents", getLimitDocumentsProps());
    groups.put("Recrawl Rules", getRecrawlRulesProps());
    groups.put("Crawl Performance", getCrawlPerformanceProps());
    groups.replaceAll((label, keys) ->
        Arrays.stream(keys).map(key -> fetcherProperties.contains(key) ? "f." + key : key).toArray(String[]::new));
    return groups;
  }
}
