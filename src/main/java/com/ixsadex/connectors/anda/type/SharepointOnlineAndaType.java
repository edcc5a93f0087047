/*
 * Specialises the SharePoint repository type for SharePoint Online by replacing its title text,
 * its schema source, its input check and its Authentication property group. Everything else,
 * including the fetcher class and security trimming, is inherited from SharepointAndaType.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.anda.config.SharepointOnlineConfig;
import com.ixsadex.connectors.suggester.Suggester;

import java.util.LinkedHashMap;

public class SharepointOnlineAndaType extends SharepointAndaType{
  public SharepointOnlineAndaType() {
    // Uses the three-argument parent constructor so the parent's on-premises text is not used.
    super("Repository", "A crawler for Sharepoint online", "Sharepoint Online");
  }

  @Override
  public ObjectType getSchema() {
    return SchemaGenerator.processObject(SharepointOnlineConfig.class);
  }

  @Override
  public boolean canHandleInput(String input) {
    return Suggester.DataSourceSuggestionChecker.SHAREPOINT_ONLINE.test(input);
  }

  @Override
  public LinkedHashMap<String, String[]> getFetcherPropertyGroups() {
    return new LinkedHashMap<String, String[]>() {{
      // Compared with the parent's group, this one adds AD credentials, dnsSuffix and
      // loginCookieRefreshRateMs, and drops firstLoginUrl and bulkStartLinks.
      put("Authentication", new String[]{
          "username",
          "password",
          "adUsername",
          "adPassword",
          "domain",
          "dnsSuffix",
          "loginCookieRefreshRateMs",
          "avoid_ssl_hostname_verification",
          "sharepoint_services_timeout",
          "enable_http_headers_debugging",
          "remove_prepended_ids",
          "log_sharepoint_xml",
          "replace_invalid_xml_entities",
          "proxyType",
          "proxyHost",
          "proxyPort"
      });
    }};
  }
}
