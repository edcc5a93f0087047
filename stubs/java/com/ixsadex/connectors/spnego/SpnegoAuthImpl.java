// Stand-in for the host platform's SpnegoAuthImpl: holds the Kerberos settings and builds the Krb5LoginModule
// options from them; no login is performed (there is no KDC).
package com.ixsadex.connectors.spnego;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpnegoAuthImpl implements SpnegoAuth {

  private static final Logger LOG = LoggerFactory.getLogger(SpnegoAuthImpl.class);

  private final String loginContextName;
  private final String spn;
  private final Oid spnNameType;
  private final String principal;
  private final String keytabFile;
  private final String keytabBase64;
  private final String password;
  private final boolean diagnosticMode;
  private final Map<String, String> loginOptions = new LinkedHashMap<>();

  public SpnegoAuthImpl(String loginContextName, String spn, Oid spnNameType, String principal, String keytabFile,
      String keytabBase64, String password, boolean diagnosticMode) {
    this.loginContextName = loginContextName;
    this.spn = spn;
    this.spnNameType = spnNameType;
    this.principal = principal;
    this.keytabFile = keytabFile;
    this.keytabBase64 = keytabBase64;
    this.password = password;
    this.diagnosticMode = diagnosticMode;
  }

  @Override
  public void initLoginContext() throws Exception {
    if (StringUtils.isBlank(principal) || StringUtils.isBlank(spn)) {
      throw new IllegalArgumentException("Kerberos needs a principal and an SPN");
    }
    String keytab = keytabFile;
    if (StringUtils.isBlank(keytab) && StringUtils.isNotBlank(keytabBase64)) {
      Path file = Files.createTempFile("spnego", ".keytab");
      file.toFile().deleteOnExit();
      Files.write(file, Base64.getMimeDecoder().decode(keytabBase64));
      keytab = file.toString();
    }
    loginOptions.clear();
    loginOptions.put("principal", principal);
    if (StringUtils.isNotBlank(keytab)) {
      loginOptions.put("useKeyTab", "true");
      loginOptions.put("keyTab", keytab);
      loginOptions.put("storeKey", "true");
      loginOptions.put("doNotPrompt", "true");
    } else if (StringUtils.isBlank(password)) {
      throw new IllegalArgumentException("Kerberos needs a keytab or a password for " + principal);
    }
    if (diagnosticMode) {
      LOG.info("Kerberos settings for principal={} spn={} ({}) loginContext={} keytab={}", principal, spn, spnNameType,
          loginContextName, keytab);
    }
  }

  @Override
  public String getPrincipal() {
    return principal;
  }

  @Override
  public String getPassword() {
    return password;
  }

  @Override
  public String getSpn() {
    return spn;
  }

  @Override
  public String getLoginContextName() {
    return loginContextName;
  }

  @Override
  public Map<String, String> getLoginOptions() {
    return loginOptions;
  }
}
