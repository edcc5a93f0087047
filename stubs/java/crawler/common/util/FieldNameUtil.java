// Stand-in for the host platform's crawler field-name rule (crawler.common.util.FieldNameUtil).
package crawler.common.util;

import java.util.Locale;

public class FieldNameUtil {

  /** Lower-cases a field name and replaces each run of characters other than a-z, 0-9 and _ with one "_". */
  public static String normalize(String name) {
    return name.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_");
  }
}
