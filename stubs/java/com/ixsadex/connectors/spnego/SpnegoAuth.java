// Stand-in for the host platform's SpnegoAuth: the Kerberos (SPNEGO) settings of a crawl account.
package com.ixsadex.connectors.spnego;

import java.util.Map;

public interface SpnegoAuth {

  /** Prepares the Kerberos login settings; the stand-in performs no login (there is no KDC). */
  void initLoginContext() throws Exception;

  String getPrincipal();

  String getPassword();

  /** The service principal name of the SharePoint server. */
  String getSpn();

  String getLoginContextName();

  /** Options of the Krb5LoginModule login (principal, keytab). */
  Map<String, String> getLoginOptions();
}
