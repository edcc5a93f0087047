// Stand-in for the host platform's SpnegoAsyncHttpClientUtil: the async-http-client SPNEGO realm of a SpnegoAuth.
package com.ixsadex.connectors.spnego.http;

import com.ixsadex.connectors.spnego.SpnegoAuth;

import org.asynchttpclient.Realm;

public final class SpnegoAsyncHttpClientUtil {

  private SpnegoAsyncHttpClientUtil() {
  }

  public static Realm createAsyncHttpClientRealm(SpnegoAuth spnegoAuth) {
    return new Realm.Builder(spnegoAuth.getPrincipal(), spnegoAuth.getPassword() == null ? "" : spnegoAuth.getPassword())
        .setScheme(Realm.AuthScheme.SPNEGO)
        .setServicePrincipalName(spnegoAuth.getSpn())
        .setUseCanonicalHostname(false)
        .setLoginContextName(spnegoAuth.getLoginContextName())
        .setCustomLoginConfig(spnegoAuth.getLoginOptions().isEmpty() ? null : spnegoAuth.getLoginOptions())
        .build();
  }
}
