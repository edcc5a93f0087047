/*
 * Checks that the on-premises and Online SharePoint connector types match the code that reads
 * their settings. The first test scans the fetcher and security-filter source text for every key
 * they read and requires each one, with an "f." prefix, in the matching type's crawl schema. It
 * then checks a few defaults and the keys nested under security trimming. The other two tests
 * check that every property group names a real schema key, and which URLs each type accepts.
 * Sources are read by path relative to the working directory, so the tests must run from the
 * module root.
 */
package com.ixsadex.connectors.anda.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.anda.AndaType;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class SharepointAndaTypeTest {

  /**
   * Captures the key of a config getter call with a literal key; for example,
   * config.getLong("sharepoint_services_timeout" gives sharepoint_services_timeout as group 1.
   */
  private static final Pattern FETCHER_KEY = Pattern.compile("config\\.get(?:String|Boolean|Integer|Long)\\(\"([^\"]+)\"");
  /**
   * The security filter reads keys that already carry the "f." prefix, with getInt rather than
   * getInteger; group 1 is the key after "f.", so .getInt("f.ldap_port" gives ldap_port.
   */
  private static final Pattern FILTER_KEY = Pattern.compile("\\.get(?:String|Boolean|Int|Long)\\(\"f\\.([^\"]+)\"");
  /**
   * Keys only the Online type has; the on-premises schema is not required to contain them.
   */
  private static final List<String> ONLINE_ONLY = Arrays.asList("adUsername", "adPassword", "dnsSuffix", "loginCookieRefreshRateMs");
  /**
   * Keys only the on-premises type has; keys starting with "kerberos" are also excluded from the
   * Online check.
   */
  private static final List<String> ON_PREMISES_ONLY = Arrays.asList("firstLoginUrl", "bulkStartLinks");

  /**
   * The crawl settings live under the schema's top-level "properties" object, keyed by their
   * "f."-prefixed names; a type without that object fails here with a NullPointerException.
   */
  private static Map<String, ObjectType.Property> crawlProperties(AndaType type) {
    return type.getSchema().getProperties().get("properties").getObject().getProperties();
  }

  /**
   * Decodes with the platform default charset, which is enough for finding ASCII key literals.
   */
  private static String source(String path) throws Exception {
    return new String(Files.readAllBytes(Paths.get("src/main/java", path)));
  }

  @Test
  void everyPropertyTheFetcherAndFilterReadIsInTheSchemaOfEachTypeWithTheCodesDefault() throws Exception {
    Map<String, ObjectType.Property> onPremises = crawlProperties(new SharepointAndaType());
    Map<String, ObjectType.Property> online = crawlProperties(new SharepointOnlineAndaType());
    // The filter source's getters are rewritten to config.getString("key" so that the single
    // FETCHER_KEY matcher finds the keys of both sources in one pass over the joined text.
    Matcher matcher = FETCHER_KEY.matcher(source("crawler/fetch/impl/sharepoint/SharepointFetcher.java")
        + FILTER_KEY.matcher(source("com/ixsadex/connectors/anda/SharepointSecurityFilter.java")).replaceAll("config.getString(\"$1\""));
    while (matcher.find()) {
      String key = matcher.group(1);
      if (!ONLINE_ONLY.contains(key)) {
        assertTrue(onPremises.containsKey("f." + key), "on-premises schema lacks f." + key);
      }
      if (!ON_PREMISES_ONLY.contains(key) && !key.startsWith("kerberos")) {
        assertTrue(online.containsKey("f." + key), "Online schema lacks f." + key);
      }
    }
    // Defaults are compared through Number because the schema may hold them as Integer or Long.
    assertEquals(600000L, ((Number) onPremises.get("f.sharepoint_services_timeout").getDefaultValue()).longValue());
    assertEquals(4, ((Number) onPremises.get("f.retry_attempts").getDefaultValue()).intValue());
    assertEquals(true, onPremises.get("f.remove_prepended_ids").getDefaultValue());
    assertEquals(false, onPremises.get("f.sharepoint_online").getDefaultValue());
    assertEquals(120000L, ((Number) online.get("f.loginCookieRefreshRateMs").getDefaultValue()).longValue());

    // These LDAP and cache keys must appear inside the enable_security_trimming object's own
    // properties.
    Map<String, ObjectType.Property> trimming = onPremises.get("enable_security_trimming").getObject().getProperties();
    for (String key : Arrays.asList("f.ldap_host", "f.ldap_port", "f.ldap_search_base", "f.ldap_read_groups_type",
        "f.user_group_cache", "f.user_group_cache_collection_name", "f.security_filter_cache", "f.global_security_filter_cache")) {
      assertTrue(trimming.containsKey(key), "security trimming lacks " + key);
    }
  }

  @Test
  void everyGroupedKeyExistsInTheTypesSchema() {
    for (AndaType type : Arrays.asList(new SharepointAndaType(), new SharepointOnlineAndaType())) {
      Map<String, ObjectType.Property> properties = crawlProperties(type);
      // Each group maps to a list of keys, and every key must resolve in the schema of that same
      // type.
      type.getPropertyGroups().forEach((group, keys) -> {
        for (String key : keys) {
          assertNotNull(properties.get(key), type.getTitle() + " group " + group + " names unknown " + key);
        }
      });
    }
  }

  @Test
  void eachTypeHandlesOnlyItsOwnUrls() {
    SharepointAndaType onPremises = new SharepointAndaType();
    SharepointOnlineAndaType online = new SharepointOnlineAndaType();
    // A sharepoint.com host is accepted only by the Online type; an intranet list-form URL only by
    // the on-premises type; a bare root URL on another host by neither.
    assertTrue(online.canHandleInput("https://contoso.sharepoint.com/sites/x"));
    assertFalse(onPremises.canHandleInput("https://contoso.sharepoint.com/sites/x"));
    assertTrue(onPremises.canHandleInput("http://intranet.example/sites/hr/Shared%20Documents/Forms/AllItems.aspx"));
    assertFalse(online.canHandleInput("http://intranet.example/sites/hr/Shared%20Documents/Forms/AllItems.aspx"));
    assertFalse(onPremises.canHandleInput("https://example.org/"));
    assertFalse(online.canHandleInput("https://example.org/"));
  }
}
