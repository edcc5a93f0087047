/*
 * Starts two SharePointServer instances, one from farm-online.json and one from farm.json, plus a
 * LoginServer keeping TLS files in a temporary directory and a LoginProxy given the login server's
 * port. Each gets 0 as its port, and the real port is read back through port(). Every sign-in goes
 * through the proxy HttpHost, and the JVM trust store points at the login server's store so TLS
 * handshakes succeed. The tests cover realm discovery and a cookie SharePoint accepts, and they
 * check the exact failure for a wrong managed password, a wrong federated password and a server
 * that sets no cookie.
 */
package com.ixsadex.connectors.anda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.http.HttpHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.online.LoginProxy;
import standin.online.LoginServer;
import standin.sharepoint.SharePointServer;

/** Sign-in through the Microsoft Online stand-ins, reached as the connector does: through its proxy setting. */
class SharepointOnlineSignInTest {
  /**
   * A static TempDir is shared by all tests in the class, so the trust store built from it stays
   * valid for every sign-in.
   */
  @TempDir
  static Path tls;
  static SharePointServer online;
  static SharePointServer onPremises;
  static LoginServer login;
  static LoginProxy proxyServer;
  static HttpHost proxy;

  @BeforeAll
  static void start() throws Exception {
    online = new SharePointServer(Paths.get("stubs/farm-online.json"), 0);
    onPremises = new SharePointServer(Paths.get("stubs/farm.json"), 0);
    login = new LoginServer(Paths.get("stubs/farm-online.json"), 0, tls);
    proxyServer = new LoginProxy(0, login.port());
    online.start();
    onPremises.start();
    login.start();
    proxyServer.start();
    proxy = new HttpHost("127.0.0.1", proxyServer.port(), "http");
    // This is set after the login server has written its files into tls and before any test signs
    // in.
    System.setProperty("javax.net.ssl.trustStore", LoginServer.trustStore(tls).toString());
  }

  @AfterAll
  static void stop() throws Exception {
    // The property is cleared so later test classes in the same JVM do not inherit this trust
    // store. Servers stop in reverse order of starting.
    System.clearProperty("javax.net.ssl.trustStore");
    proxyServer.stop();
    login.stop();
    onPremises.stop();
    online.stop();
  }

  /**
   * Discovers the STS URL through the proxy first, then requests cookies from the chosen
   * SharePoint's base URL through the same proxy.
   */
  private static String signIn(String user, String password, SharePointServer sharepoint) throws Exception {
    return new SharepointOnlineAuthenticator(SharepointOnlineAuthenticator.getStsAuthUrl(user, false, proxy))
        .getAuthCookies(user, password, "http://127.0.0.1:" + sharepoint.port(), proxy, false);
  }

  @ParameterizedTest
  @CsvSource({"spcrawl@contoso.onmicrosoft.com, Online-Pass-1, ''",
      "alice@contoso.example, Alice-Pass-1, /adfs/services/trust/2005/usernamemixed",
      "bob@fabrikam.example, Bob-Pass-1, /idp/sts.wst",
      // XML special characters and one outside Latin-1 reach each token request as the password's own text
      "erin@contoso.onmicrosoft.com, Erin&<Pass>€1, ''",
      "carol@contoso.example, Carol&<Pass>€1, /adfs/services/trust/2005/usernamemixed",
      "dave@fabrikam.example, Dave&<Pass>€1, /idp/sts.wst"})
  void managedAdfsAndPingUsersGetAnSpoidcrlCookieSharePointAccepts(String user, String password, String stsPath)
      throws Exception {
    Optional<String> sts = SharepointOnlineAuthenticator.getStsAuthUrl(user, false, proxy);
    assertEquals(stsPath, sts.map(url -> url.substring(url.indexOf('/', 8))).orElse(""));
    String cookies = signIn(user, password, online);
    // The result must be exactly one SPOIDCRL pair, with no semicolon and no other cookie.
    assertTrue(cookies.matches("SPOIDCRL=[^;]+"), cookies);
    HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:" + online.port() + "/").openConnection();
    page.setRequestProperty("Cookie", cookies);
    // A 200 for the site root shows the server accepts the cookie.
    assertEquals(200, page.getResponseCode());
  }

  @Test
  void aWrongManagedPasswordGivesNoBinarySecurityToken() {
    // A managed account fails at the binary-token step, while a federated one fails earlier, when
    // its assertion is read.
    Exception e = assertThrows(Exception.class, () -> signIn("spcrawl@contoso.onmicrosoft.com", "wrong", online));
    assertTrue(e.getMessage().startsWith("Could not find BinarySecurityToken"), e.getMessage());
  }

  @Test
  void aWrongFederatedPasswordGivesNoAssertion() {
    Exception e = assertThrows(Exception.class, () -> signIn("alice@contoso.example", "wrong", online));
    assertTrue(e.getMessage().startsWith("Could not find RST element"), e.getMessage());
  }

  @Test
  void aSharePointThatSetsNoSpoidcrlCookieFailsTheSignIn() {
    // the on-premises stand-in answers idcrl.svc with a 401 challenge and no cookie
    Exception e = assertThrows(Exception.class, () -> signIn("spcrawl@contoso.onmicrosoft.com", "Online-Pass-1", onPremises));
    // The whole message must match, not just its start.
    assertEquals("Could not get auth cookies from sharepoint using binary security token.", e.getMessage());
  }
}
