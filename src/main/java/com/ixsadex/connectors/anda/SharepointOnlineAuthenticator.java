/*
 * Signs a user in to SharePoint Online and returns the SPOIDCRL cookie string used by later
 * requests. getAuthCookies runs every step on one HTTP client. If the instance holds an STS URL,
 * it first posts a username/password RST to that STS and extracts the SAML Assertion. It then
 * posts either that assertion or the raw credentials to RST2.srf to get a BinarySecurityToken, and
 * finally sends the token to the site's idcrl.svc endpoint and reads back the SPOIDCRL cookies the
 * client stored. The STS URL comes from the static getStsAuthUrl, which asks GetUserRealm.srf and
 * caches the answer per username; request bodies are four classpath XML templates filled with
 * String.format.
 */
package com.ixsadex.connectors.anda;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;
import com.ixsadex.util.XMLUtils;

import crawler.common.sharepoint.xml.SharepointXMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SharepointOnlineAuthenticator {
  private static final Logger LOG = LoggerFactory.getLogger(SharepointOnlineAuthenticator.class);
  
  /**
   * Both token exchanges post here: the assertion-based request and the credential-based one each
   * get a BinarySecurityToken back.
   */
  private static final String MICROSOFT_ONLINE_LOGIN_SRF_URL = "https://login.microsoftonline.com/RST2.srf";
  private static final String ID_CRL_URL = "%s/_vti_bin/idcrl.svc/";
  private static final String GET_USER_REALM_URL = "https://login.microsoftonline.com/GetUserRealm.srf";
  private static final String IDCTL_AUTHORIZATION_HEADER_TEMPLATE = "BPOSIDCRL %s";
  /**
   * An STS URL ending in this path selects the ADFS request; any other STS URL gets the
   * PING_RST_TEMPLATE request.
   */
  private static final String ADFS_SERVICES_TRUST_2005_USERNAMEMIXED = "/adfs/services/trust/2005/usernamemixed";
  /**
   * Applied to usernames and passwords before they enter a template, so characters such as & and <
   * stay text inside the XML.
   */
  private static final Escaper XML_ESCAPER = XmlEscapers.xmlContentEscaper();

  /**
   * Caches the GetUserRealm result per username. An empty Optional records a user with no STS URL,
   * so that lookup is not repeated; failed lookups are not stored and are retried on the next
   * call.
   */
  private static Map<String, Optional<String>> FEDERATED_AUTH = Maps.newConcurrentMap();
  /**
   * Read once in the static block below; the placeholder order in each file must match the
   * String.format call that fills it.
   */
  private static final String STS_BINARY_TOKEN_REQUEST_RESULT_TEMPLATE;
  private static final String MSO_BINARY_TOKEN_REQUEST_RESULT_TEMPLATE;

  private static final String ADFS_RST_TEMPLATE;
  private static final String PING_RST_TEMPLATE;

  static {
    // Each template is read the same way: on an IOException the error is logged and the constant
    // is left null, so the class still loads.
    String resultTemplate;
    try (InputStream resultIs = SharepointOnlineAuthenticator.class.getResourceAsStream("/crawler/common/sharepoint/xml/sts-binary-token-request-template.xml")) {
      resultTemplate = IOUtils.toString(resultIs, "UTF-8");
    } catch (IOException io) {
      LOG.error("Couldn't initialize sts binary security request template XML file", io);
      resultTemplate = null;
    }
    STS_BINARY_TOKEN_REQUEST_RESULT_TEMPLATE = resultTemplate;

    String rstTemplate;
    try (InputStream rstIs = SharepointOnlineAuthenticator.class.getResourceAsStream("/crawler/common/sharepoint/xml/mso-binary-token-request-template.xml")) {
      rstTemplate = IOUtils.toString(rstIs, "UTF-8");
    } catch (IOException io) {
      LOG.error("Couldn't initialize mso binary security request template XML file", io);
      rstTemplate = null;
    }
    MSO_BINARY_TOKEN_REQUEST_RESULT_TEMPLATE = rstTemplate;

    String adfsRstTemplate;
    try (InputStream adfsRstIs = SharepointOnlineAuthenticator.class.getResourceAsStream("/crawler/common/sharepoint/xml/adfs-rst-template.xml")) {
      adfsRstTemplate = IOUtils.toString(adfsRstIs, "UTF-8");
    } catch (IOException io) {
      LOG.error("Couldn't initialize ADFS Rst XML file", io);
      adfsRstTemplate = null;
    }
    ADFS_RST_TEMPLATE = adfsRstTemplate;

    String pingRstTemplate;
    try (InputStream pingRstIs = SharepointOnlineAuthenticator.class.getResourceAsStream("/crawler/common/sharepoint/xml/ping-rst-template.xml")) {
      pingRstTemplate = IOUtils.toString(pingRstIs, "UTF-8");
    } catch (IOException io) {
      LOG.error("Couldn't initialize Ping Rst XML file", io);
      pingRstTemplate = null;
    }
    PING_RST_TEMPLATE = pingRstTemplate;
  }

  /**
   * getAuthCookies may set a proxy on this shared builder, and that proxy stays for every later
   * call on this instance.
   */
  private HttpClientBuilder builder;
  /**
   * Given to the builder in the constructor as its default store, so it collects cookies from
   * every response of clients built from it. Replacing this field later does not change the store
   * that builder already holds.
   */
  private CookieStore basicCookieStore = new BasicCookieStore();

  /**
   * Null means no federated STS: the SAML step is skipped and the credentials go straight to
   * RST2.srf.
   */
  private String stsAuthUrl;

  /**
   * LaxRedirectStrategy makes built clients follow redirects for POST requests as well as GET.
   */
  public SharepointOnlineAuthenticator(Optional<String> stsAuthUrl) {
    this.stsAuthUrl = stsAuthUrl.isPresent() ? stsAuthUrl.get() : null;
    this.builder = HttpClients.custom()
      .setRedirectStrategy(new LaxRedirectStrategy())
      .setDefaultCookieStore(basicCookieStore);
  }

  @VisibleForTesting
  void setHttpClientBuilder(HttpClientBuilder builder) {
    this.builder = builder;
  }

  @VisibleForTesting
  void setBasicCookieStore(BasicCookieStore basicCookieStore) {
    this.basicCookieStore = basicCookieStore;
  }

  /**
   * All steps share one client, so cookies set by earlier responses are sent with later requests;
   * the client is closed on return or exception. HTTP, XML and missing-element failures propagate
   * as exceptions.
   */
  public String getAuthCookies(String username, String password, String sharepointUrl, HttpHost proxy, boolean diagnosticMode)
    throws Exception {

    if (null != proxy) {
      this.builder.setProxy(proxy);
    }

    try (CloseableHttpClient client = builder.build()) {
      // Fetched only for federated users; a null assertion makes getBinarySecurityToken send the
      // credentials instead.
      String assertionXmlString = stsAuthUrl != null ? getSamlAssertionXmlString(client, username, password, diagnosticMode) : null;

      String binarySecurityToken = getBinarySecurityToken(diagnosticMode, client, assertionXmlString, sharepointUrl, username, password);
      if (diagnosticMode) {
        LOG.info("Got binarySecurityToken from {}: {}", MICROSOFT_ONLINE_LOGIN_SRF_URL, binarySecurityToken);
      }

      return getCookiesFromSharepointUsingToken(sharepointUrl, diagnosticMode, client, basicCookieStore, binarySecurityToken);
    }
  }

  /**
   * Returns the cached value when present; otherwise queries GetUserRealm.srf on a separate
   * client. A null URL is cached as an empty Optional, while an exception returns an empty
   * Optional without caching it. Get and put are separate steps, so simultaneous first calls for
   * one username may each send the request.
   */
  public static Optional<String> getStsAuthUrl(String username, boolean diagnosticMode, HttpHost proxy) {
    Optional<String> optionalFederatedAuthUrl = FEDERATED_AUTH.get(username);
    if (optionalFederatedAuthUrl == null) {
      try {
        String stsAuthUrl = getStsAuthUrlImpl(diagnosticMode, username, proxy);
        optionalFederatedAuthUrl = stsAuthUrl != null ? Optional.of(stsAuthUrl) : Optional.empty();
        FEDERATED_AUTH.put(username, optionalFederatedAuthUrl);
      } catch (Exception e) {
        LOG.error("Could not get federated auth URL. Assuming it is not federated login.");
        optionalFederatedAuthUrl = Optional.empty();
      }
    }

    return optionalFederatedAuthUrl;
  }

  /**
   * The assertion goes in unescaped because it is itself XML; the site URL fills the second
   * placeholder.
   */
  public static String getStsBinarySecurityTokenRequest(String assertionXmlString, String sharepointUrl) {
    return String.format(STS_BINARY_TOKEN_REQUEST_RESULT_TEMPLATE, assertionXmlString, sharepointUrl);
  }

  /**
   * The username and password are XML-escaped, so XML special characters in them stay text.
   */
  public static String getMsoBinarySecurityTokenRequest(String msoDomain, String username, String password) {
    return String.format(MSO_BINARY_TOKEN_REQUEST_RESULT_TEMPLATE, msoDomain, XML_ESCAPER.escape(username), XML_ESCAPER.escape(password));
  }

  private static Random random = new Random();
  /**
   * Synchronized because every ID draws from the one shared Random.
   */
  private static synchronized byte[] generatePingFederateIDBytes(int length) {
    byte[] data = new byte[length];
    random.nextBytes(data);
    return data;
  }

  /**
   * Creates a random ID for the Ping RST request: "i" followed by the Base64 encoding of random bytes,
   * with '+' and '/' replaced by '_' and padding removed.
   * @return the generated ID
   */
  private static String createPingFederateID()  {
    // 20 bytes encode to 28 Base64 characters ending in one '=' (six full 3-byte groups plus 2
    // bytes), so the ID is "i" plus 27 characters, 28 in all, within the buffer capacity of 29.
    byte[] data = generatePingFederateIDBytes(20);

    StringBuffer result = new StringBuffer(29);

    result.append("i");

    byte[] encoded = Base64.encodeBase64(data);

    for (int i = 0; i < encoded.length; ++i) {
      byte current = encoded[i];
      // '+' and '/' both become '_', and the '=' padding is dropped, so the ID holds only letters,
      // digits and '_'.
      switch (current) {
        case '+': {
          result.append('_');
          break;
        }
        case '=': {
          break;
        }
        case '/': {
          result.append('_');
          break;
        }
        default: {
          result.append((char)current);
          break;
        }
      }
    }

    return result.toString();
  }

  @VisibleForTesting
  static String getPingRstRequest(String username, String password) {
    String id1 = createPingFederateID();
    String id2 = createPingFederateID();
    String id3 = createPingFederateID();
    String id4 = createPingFederateID();
    String createdUtc = Instant.now().minusSeconds(300).toString();
    String expiresUtc = Instant.now().plusSeconds(300).toString();

    return String.format(PING_RST_TEMPLATE, id1, id2, createdUtc, expiresUtc, id3, XML_ESCAPER.escape(username), XML_ESCAPER.escape(password), id4, id3);
  }

  /**
   * Same ten-minute window as the Ping request; the STS URL and a random UUID fill the first two
   * placeholders, then the escaped credentials.
   */
  private static String getAdfsRstRequest(String username, String password, String stsAuthUrl) {
    String uuid = UUID.randomUUID().toString();
    String createdUtc = Instant.now().minusSeconds(300).toString();
    String expiresUtc = Instant.now().plusSeconds(300).toString();
    return String.format(ADFS_RST_TEMPLATE, stsAuthUrl, uuid, XML_ESCAPER.escape(username), XML_ESCAPER.escape(password), createdUtc, expiresUtc);
  }

  /**
   * Gets the binary security token, exchanging the SAML assertion if present, otherwise the user credentials.
   *
   * @param assertionXmlString        SAML assertions
   * @param sharepointLoginUrl        sharepoint url
   * @param diagnosticMode            flag tells to additionally log requests and responses
   * @param client                    HTTP client
   * @return binary security token used to get SPOIDCRL cookies.
   * @throws Exception                if authentication fails
   */
  private String getBinarySecurityToken(boolean diagnosticMode, CloseableHttpClient client, String assertionXmlString, String sharepointLoginUrl, String username, String password) throws Exception {
    URI uri = new URI(sharepointLoginUrl);
    String msoDomain = uri.getHost();
    msoDomain = msoDomain.startsWith("www.") ? msoDomain.substring(4) : msoDomain;
    msoDomain = msoDomain.endsWith("sharepoint.com") ? "sharepoint.com" : msoDomain;

    String requestSecurityTokenXmlString = (assertionXmlString != null) ?
            getStsBinarySecurityTokenRequest(assertionXmlString, sharepointLoginUrl)
      :
            getMsoBinarySecurityTokenRequest(msoDomain, username, password);

    if (diagnosticMode) {
      // The request holds the escaped password, so the escaped form is what gets masked. An empty
      // password is skipped because replacing "" would insert the mask between every character.
      String loggedRequest = StringUtils.isEmpty(password) ? requestSecurityTokenXmlString
        : requestSecurityTokenXmlString.replace(XML_ESCAPER.escape(password), "***PASSWORD***");
      LOG.info("Sending RequestSecurityToken request to {}. requestSecurityTokenXmlString={}", MICROSOFT_ONLINE_LOGIN_SRF_URL, loggedRequest);
    }

    HttpPost wsFedPost = new HttpPost(MICROSOFT_ONLINE_LOGIN_SRF_URL);
    wsFedPost.setHeader("Content-Type", "text/xml");
    wsFedPost.setEntity(new StringEntity(requestSecurityTokenXmlString, StandardCharsets.UTF_8));
    try (CloseableHttpResponse response = client.execute(wsFedPost)) {
      if (diagnosticMode) {
        LOG.info("Received binary security token from MS login endpoint={}, statusLine={}", MICROSOFT_ONLINE_LOGIN_SRF_URL, response.getStatusLine());
      }
      // The body is read whatever the status code; an error response then fails when no
      // BinarySecurityToken element is found.
      String binarySecTokenRes = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
      if (diagnosticMode) {
        LOG.info("Attempting to binary security token out of the MS login endpoint response:\n{}", binarySecTokenRes);
      }
      return getBinarySecurityTokenFromResponse(binarySecTokenRes);
    }
  }

  /**
   * Get binary security token from the response of RequestSecurityToken request.
   *
   * @param fedAuthTokenResponse  xml response
   * @return federated authentication token
   * @throws Exception            if federated token is not found
   */
  @VisibleForTesting
  String getBinarySecurityTokenFromResponse(String fedAuthTokenResponse) throws Exception {
    Document document = SharepointXMLUtils.loadDocument(fedAuthTokenResponse);
    // local-name() matches the element whatever namespace prefix the response uses.
    Node binarySecTokenNode = SharepointXMLUtils.getNode("//*[local-name() = 'BinarySecurityToken']", document);
    if (binarySecTokenNode == null) {
      throw new Exception("Could not find BinarySecurityToken element from " + fedAuthTokenResponse);
    }

    return StringUtils.trim(binarySecTokenNode.getTextContent());
  }

  /**
   * Gets SPOIDCRL cookies from sharepoint.
   *
   * @param sharepointUrl       sharepoint server url
   * @param diagnosticMode      flag tells to additionally log requests and responses
   * @param client              http client
   * @param cookieStore         cookies might be required for later requests. cookieStore will persist those cookies.
   * @param binarySecurityToken security token exchange result.
   * @return the SPOIDCRL cookies
   * @throws Exception          if error occur
   */
  private String getCookiesFromSharepointUsingToken(String sharepointUrl, boolean diagnosticMode, CloseableHttpClient client, CookieStore cookieStore, String binarySecurityToken) throws Exception {
    // The token travels in the Authorization header. The cookies are not parsed from this
    // response; they arrive through Set-Cookie and land in the client's cookie store.
    String idctlEndpoint = String.format(ID_CRL_URL, sharepointUrl);
    HttpGet getCookiesRequest = new HttpGet(idctlEndpoint);
    getCookiesRequest.setHeader("Authorization", String.format(IDCTL_AUTHORIZATION_HEADER_TEMPLATE, binarySecurityToken));

    StringBuilder cookies = new StringBuilder();
    int numCookies = 0;

    try (CloseableHttpResponse response = client.execute(getCookiesRequest)) {

      // The store can also hold cookies from the STS and login steps and from earlier calls on
      // this instance. Only cookies named SPOIDCRL are kept, joined with ";", so two matches give
      // "SPOIDCRL=a;SPOIDCRL=b".
      for (Cookie cookie : cookieStore.getCookies()) {
        if (diagnosticMode) {
          LOG.info("SharePoint cookie found: {}", cookie.getName());
        }
        if (cookie.getName().equals("SPOIDCRL")) {
          if (cookies.length() > 0) {
            cookies.append(";");
          }
          cookies.append(cookie.getName() + "=" + cookie.getValue());
          numCookies++;
        }
      }

      if (numCookies <= 0) {
        // The body is read only on this path, so the log can show why no cookie came back before
        // the exception.
        String responseText = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
        LOG.error("Did not get cookies from sharepoint IDCTL endpoint={}, statusLine={}, responseContent={}", idctlEndpoint, response.getStatusLine(), responseText);
        throw new Exception("Could not get auth cookies from sharepoint using binary security token.");
      }
    }

    return cookies.toString();
  }

  /**
   * Sends a Request Security Token (RST) request to the STS (ADFS or Ping).
   *
   * @param username              username for the basic authentication
   * @param password              password for the basic authentication
   * @param diagnosticMode        flag what we should put more logs
   * @param client                http client
   * @return SAML security assertion
   * @throws Exception            if error occur
   */
  private String getSamlAssertionXmlString(CloseableHttpClient client, String username, String password, boolean diagnosticMode) throws Exception {
    HttpPost postRST = new HttpPost(stsAuthUrl);

    // The header value is two quote characters, an empty quoted action.
    String soapAction = "\"\"";
    String template;
    // ADFS endpoints get a SOAP 1.2 content type with the ADFS template; any other STS gets
    // text/xml with PING_RST_TEMPLATE.
    if (stsAuthUrl.endsWith(ADFS_SERVICES_TRUST_2005_USERNAMEMIXED)) {
      postRST.setHeader("Content-type", "application/soap+xml; charset=utf-8");
      template = getAdfsRstRequest(username, password, stsAuthUrl);
    } else {
      postRST.setHeader("Content-type", "text/xml; charset=utf-8");
      template = getPingRstRequest(username, password);
    }

    postRST.setEntity(new StringEntity(template, StandardCharsets.UTF_8));
    postRST.setHeader("SOAPAction", soapAction);

    postRST.setHeader("Accept", "appication/soap+xml, application/dime, multipart/related, text/*");
    postRST.setHeader("Cache-control", "no-cache");
    postRST.setHeader("Pragma", "no-cache");

    try (CloseableHttpResponse rstResponse = client.execute(postRST)) {
      // The status is only logged, never checked, so an error page fails later in
      // getSamlAssertionFromRSTResponse; the diagnostic log masks occurrences of the plain
      // password.
      final String responseStr = IOUtils.toString(rstResponse.getEntity().getContent(), "UTF-8");
      if (diagnosticMode) {
        LOG.info("RST response from {} statusLine={}, responsePayload={}", stsAuthUrl, rstResponse.getStatusLine(),
          responseStr.replace(password, "***PASSWORD***"));
      }

      return getSamlAssertionFromRSTResponse(responseStr);
    }
  }

  @VisibleForTesting
  String getSamlAssertionFromRSTResponse(String rstResponse) throws Exception {
    Document document = null;
    try {
      document = XMLUtils.loadDocument(rstResponse);
    } catch (IOException | ParserConfigurationException | SAXException e) {
      throw new Exception("XML load document failed " + rstResponse, e);
    }

    Node assertionNode = XMLUtils.getNode("//*[local-name() = 'Assertion']", document);
    if (assertionNode == null) {
      throw new Exception("Could not find RST element from " + rstResponse);
    }
    return StringUtils.trim(XMLUtils.toString(assertionNode, XMLUtils.OMIT_XML));
  }

  /**
   * Gets the STS auth url using the GetUserRealm request.
   *
   * @param diagnosticMode flag tells to additionally log requests and responses
   * @param username       sharepoint online user name
   * @param proxy          proxy settings
   * @return STS auth URL
   * @throws Exception     if error occur
   */
  private static String getStsAuthUrlImpl(boolean diagnosticMode, String username, HttpHost proxy) throws Exception {
    // Static, so it builds its own client with a fresh cookie store, and the cookies it collects
    // are dropped when that client closes.
    CookieStore httpCookieStore = new BasicCookieStore();
    HttpClientBuilder builder = HttpClients.custom()
      .setRedirectStrategy(new LaxRedirectStrategy())
      .setDefaultCookieStore(httpCookieStore);

    if (null != proxy) {
      builder.setProxy(proxy);
    }

    try (CloseableHttpClient client = builder.build()) {
      // Sends the form body "xml=1&login=<username>", URL-encoded by UrlEncodedFormEntity.
      List<NameValuePair> wsFedFormParams = new ArrayList<>(1);
      wsFedFormParams.add(new BasicNameValuePair("xml", "1"));
      wsFedFormParams.add(new BasicNameValuePair("login", username));

      HttpPost getUserRealmPost = new HttpPost(GET_USER_REALM_URL);
      getUserRealmPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

      getUserRealmPost.setEntity(new UrlEncodedFormEntity(wsFedFormParams));

      try (CloseableHttpResponse response = client.execute(getUserRealmPost)) {
        if (diagnosticMode) {
          LOG.info("Received GetUserRealm.srf from endpoint={}, statusLine={}", GET_USER_REALM_URL, response.getStatusLine());
        }
        String userRealmResponseXml = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
        if (diagnosticMode) {
          LOG.info("Attempting to parse STSAuthUrl from the MS login endpoint GetUserRealm response {}", userRealmResponseXml);
        }
        return extractSTSAuthURLFromUserRealmResponse(userRealmResponseXml);
      }
    }
  }

  /**
   * Extracts STS auth URL from the response. STS auth URL is required to get SAML assertion XML.
   *
   * @param userRealmResponseXml            user realm response in XML format
   * @return  STS auth URL
   * @throws ParserConfigurationException   if parse response failed
   * @throws SAXException                   if parse response failed
   * @throws IOException                    if parse response failed
   * @throws XPathExpressionException       if find STSAuthURL failed
   */
  @VisibleForTesting
  static String extractSTSAuthURLFromUserRealmResponse(String userRealmResponseXml)
    throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
    // The text of STSAuthURL is returned unchanged; getStsAuthUrl treats a null result as a user
    // without federation.
    Document userRealmResponseDoc = SharepointXMLUtils.loadDocument(userRealmResponseXml);
    return SharepointXMLUtils.getTextNode("//STSAuthURL", userRealmResponseDoc);
  }

  /**
   * Null when the instance was built with an empty Optional.
   */
  public String getStsAuthUrl() {
    return stsAuthUrl;
  }
}
