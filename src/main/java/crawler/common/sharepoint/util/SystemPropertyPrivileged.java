package crawler.common.sharepoint.util;

import java.security.PrivilegedAction;

/**
 * Sets one system property when run, e.g. through AccessController.doPrivileged; returns the
 * previous value.
 */
public class SystemPropertyPrivileged implements PrivilegedAction<String> {

  private final String key;
  private final String value;

  public SystemPropertyPrivileged(String key, String value) {
    this.key = key;
    this.value = value;
  }

  @Override
  public String run() {
    // Returns the previous value, or null when the property was unset.
    return System.setProperty(key, value);
  }
}
