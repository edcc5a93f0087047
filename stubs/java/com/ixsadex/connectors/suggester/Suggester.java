// Stand-in for the host platform's Suggester: checks that tell which connector type suits an input URL.
package com.ixsadex.connectors.suggester;

import java.net.URI;
import java.util.Locale;
import java.util.function.Predicate;

public final class Suggester {

  private Suggester() {
  }

  public enum DataSourceSuggestionChecker implements Predicate<String> {
    /** An https URL on a *.sharepoint.com host. */
    SHAREPOINT_ONLINE {
      @Override
      public boolean test(String input) {
        URI uri = parse(input);
        return uri != null && "https".equals(uri.getScheme()) && uri.getHost().endsWith(".sharepoint.com");
      }
    },
    /** Any other http(s) URL whose path has marks of SharePoint: /sites/, /Lists/, /Forms/, /_layouts/ or an .aspx page. */
    SHAREPOINT {
      @Override
      public boolean test(String input) {
        URI uri = parse(input);
        if (uri == null || SHAREPOINT_ONLINE.test(input)) {
          return false;
        }
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT) + "/";
        return path.contains("/sites/") || path.contains("/lists/") || path.contains("/forms/")
            || path.contains("/_layouts/") || path.endsWith(".aspx/");
      }
    };

    private static URI parse(String input) {
      try {
        URI uri = new URI(input == null ? "" : input.trim());
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        return (scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null
            ? new URI(scheme, uri.getUserInfo(), uri.getHost().toLowerCase(Locale.ROOT), uri.getPort(), uri.getPath(), null, null)
            : null;
      } catch (Exception e) {
        return null;
      }
    }
  }
}
