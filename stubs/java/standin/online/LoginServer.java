// Stand-in for Microsoft Online's sign-in service (login.microsoftonline.com: GetUserRealm.srf and RST2.srf) and for
// the federation servers of a tenant's federated domains (an ADFS STS and a PingFederate STS): one HTTPS server on
// 127.0.0.1 whose certificate keytool makes at start, answering from the "online" section of the farm file.
package standin.online;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.sharepoint.Farm;

/**
 * The farm's "online" section: {@code accounts} (login, password) and {@code federation} (login domain to "adfs" or
 * "ping"; other domains are managed). Assertions and binary security tokens are random values kept in a table with
 * the login they were issued to, and only for a password the farm file gives.
 */
public class LoginServer {
  private static final Logger LOG = LoggerFactory.getLogger(LoginServer.class);
  public static final String ADFS_PATH = "/adfs/services/trust/2005/usernamemixed";
  public static final String PING_PATH = "/idp/sts.wst";
  private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
  private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
  private static final String PASSWORD = "changeit";
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Map<String, String> ASSERTIONS = new ConcurrentHashMap<>();
  private static final Map<String, String> BINARY_TOKENS = new ConcurrentHashMap<>();

  private final Path farmFile;
  private final HttpsServer server;

  public LoginServer(Path farmFile, int port, Path tlsDir) throws Exception {
    this.farmFile = farmFile;
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext(tlsDir)));
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool());
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** The login a binary security token of RST2.srf was issued to, or null. */
  public static String binaryTokenLogin(String token) {
    // Tokens stay in this static table for the life of the process, and the lookup ignores the
    // Expires time that rst2 writes into its response. The real sign-in service's tokens expire.
    return token == null ? null : BINARY_TOKENS.get(token.trim());
  }

  /** The trust store (JKS, no password needed) holding the certificate; keytool makes both stores if missing. */
  public static Path trustStore(Path tlsDir) throws Exception {
    Path trustStore = tlsDir.resolve("truststore.jks");
    if (!Files.exists(trustStore)) {
      Files.createDirectories(tlsDir);
      Path keyStore = tlsDir.resolve("login.p12");
      Path cert = tlsDir.resolve("login.cer");
      Files.deleteIfExists(keyStore);
      // The certificate is self-signed, so a client reaches this server only if it trusts
      // truststore.jks. The real login.microsoftonline.com presents a certificate from a public
      // certificate authority.
      keytool("-genkeypair", "-alias", "login", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=login.microsoftonline.com", "-ext", "SAN=dns:login.microsoftonline.com,dns:localhost,ip:127.0.0.1",
          "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
      keytool("-exportcert", "-alias", "login", "-keystore", keyStore.toString(), "-storepass", PASSWORD,
          "-file", cert.toString());
      keytool("-importcert", "-noprompt", "-alias", "login", "-file", cert.toString(), "-storetype", "JKS",
          "-keystore", trustStore.toString(), "-storepass", PASSWORD);
    }
    return trustStore;
  }

  private static void keytool(String... args) throws Exception {
    String[] command = new String[args.length + 1];
    command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
    System.arraycopy(args, 0, command, 1, args.length);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (process.waitFor() != 0) {
      throw new IOException("keytool " + args[0] + " failed: " + output);
    }
  }

  private static SSLContext sslContext(Path tlsDir) throws Exception {
    trustStore(tlsDir);
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(tlsDir.resolve("login.p12"))) {
      keyStore.load(in, PASSWORD.toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, PASSWORD.toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    return context;
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (InputStream in = exchange.getRequestBody()) {
      String request = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      JsonNode online = Farm.load(farmFile).online;
      String path = exchange.getRequestURI().getPath();
      if (path.equalsIgnoreCase("/GetUserRealm.srf")) {
        // The login is read only from the form-encoded body. A login passed in the query string,
        // which the real GetUserRealm.srf also accepts, gives an empty login here.
        send(exchange, 200, "text/xml; charset=utf-8", userRealm(online, form(request).getOrDefault("login", "")));
        return;
      }
      Document document = parse(request);
      switch (path) {
        case "/RST2.srf":
          rst2(exchange, online, document);
          break;
        case ADFS_PATH:
          assertion(exchange, online, document, "adfs", SOAP12);
          break;
        case PING_PATH:
          assertion(exchange, online, document, "ping", SOAP11);
          break;
        default:
          send(exchange, 404, "text/plain", "");
      }
    } catch (Exception e) {
      LOG.error("Failed to answer {} {}", exchange.getRequestMethod(), exchange.getRequestURI(), e);
      send(exchange, 500, "text/plain", String.valueOf(e));
    } finally {
      exchange.close();
    }
  }

  private String userRealm(JsonNode online, String login) {
    String domain = login.substring(login.indexOf('@') + 1).toLowerCase();
    String sts = online.path("federation").path(domain).asText("");
    String url = "https://127.0.0.1:" + port() + ("adfs".equals(sts) ? ADFS_PATH : PING_PATH);
    return "<RealmInfo Success=\"true\"><State>" + (sts.isEmpty() ? 4 : 3) + "</State><UserState>"
        + (sts.isEmpty() ? 1 : 2) + "</UserState><Login>" + esc(login) + "</Login><NameSpaceType>"
        + (sts.isEmpty() ? "Managed" : "Federated") + "</NameSpaceType><DomainName>" + esc(domain) + "</DomainName>"
        + "<IsFederatedNS>" + !sts.isEmpty() + "</IsFederatedNS>" + (sts.isEmpty() ? "" : "<STSAuthURL>" + url
        + "</STSAuthURL>") + "<CloudInstanceName>microsoftonline.com</CloudInstanceName></RealmInfo>";
  }

  /** A binary security token for a managed account's password or for an assertion the tenant's STS issued. */
  private void rst2(HttpExchange exchange, JsonNode online, Document request) throws IOException {
    NodeList assertions = request.getElementsByTagNameNS("*", "Assertion");
    String login;
    if (assertions.getLength() > 0) {
      // An assertion is accepted only by looking up its AssertionID, and each ID works once
      // because remove drops it. There is no signature, audience or validity-time check, whereas
      // the real service validates these for assertions from a federation server.
      login = ASSERTIONS.remove(((Element) assertions.item(0)).getAttribute("AssertionID"));
    } else {
      login = account(online, text(request, "Username"), text(request, "Password"), "");
    }
    if (login == null) {
      send(exchange, 500, "application/soap+xml; charset=utf-8", fault(SOAP12, "wst:FailedAuthentication",
          "Authentication Failure (0x80048821)"));
      return;
    }
    String token = "t=" + random();
    BINARY_TOKENS.put(token, login);
    Instant now = Instant.now();
    send(exchange, 200, "application/soap+xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        + "<S:Envelope xmlns:S=\"" + SOAP12 + "\" xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\""
        + " xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
        + " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><S:Body>"
        + "<wst:RequestSecurityTokenResponse><wst:TokenType>urn:passport:compact</wst:TokenType><wst:Lifetime>"
        + "<wsu:Created>" + now + "</wsu:Created><wsu:Expires>" + now.plusSeconds(86400) + "</wsu:Expires>"
        + "</wst:Lifetime><wst:RequestedSecurityToken><wsse:BinarySecurityToken Id=\"Compact0\">" + esc(token)
        + "</wsse:BinarySecurityToken></wst:RequestedSecurityToken></wst:RequestSecurityTokenResponse></S:Body>"
        + "</S:Envelope>");
  }

  /** An ADFS or Ping STS: a SAML 1.1 assertion for an account of a domain federated to it, with its password. */
  private void assertion(HttpExchange exchange, JsonNode online, Document request, String sts, String soap)
      throws IOException {
    String type = (soap.equals(SOAP12) ? "application/soap+xml" : "text/xml") + "; charset=utf-8";
    // each STS speaks one SOAP version (ADFS 1.2, Ping 1.1)
    String login = soap.equals(request.getDocumentElement().getNamespaceURI())
        ? account(online, text(request, "Username"), text(request, "Password"), sts) : null;
    if (login == null) {
      send(exchange, 500, type, fault(soap, "a:FailedAuthentication",
          "ID3242: The security token could not be authenticated or authorized."));
      return;
    }
    String id = "_" + random();
    ASSERTIONS.put(id, login);
    Instant now = Instant.now();
    // The assertion carries no XML signature, while real federation servers sign the assertions
    // they issue.
    send(exchange, 200, type, "<s:Envelope xmlns:s=\"" + soap + "\"><s:Body><t:RequestSecurityTokenResponse"
        + " xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><t:RequestedSecurityToken><saml:Assertion"
        + " MajorVersion=\"1\" MinorVersion=\"1\" AssertionID=\"" + id + "\" Issuer=\"https://127.0.0.1:" + port()
        + "/" + sts + "\" IssueInstant=\"" + now + "\" xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\">"
        + "<saml:Conditions NotBefore=\"" + now + "\" NotOnOrAfter=\"" + now.plusSeconds(3600) + "\">"
        + "<saml:AudienceRestrictionCondition><saml:Audience>urn:federation:MicrosoftOnline</saml:Audience>"
        + "</saml:AudienceRestrictionCondition></saml:Conditions><saml:AttributeStatement><saml:Subject>"
        + "<saml:NameIdentifier>" + esc(login) + "</saml:NameIdentifier></saml:Subject></saml:AttributeStatement>"
        + "</saml:Assertion></t:RequestedSecurityToken></t:RequestSecurityTokenResponse></s:Body></s:Envelope>");
  }

  /** The account's login when the password is its own and its domain signs in at this STS ("" for managed). */
  private static String account(JsonNode online, String login, String password, String sts) {
    String domain = login.substring(login.indexOf('@') + 1).toLowerCase();
    for (JsonNode account : online.path("accounts")) {
      if (account.path("login").asText().equalsIgnoreCase(login) && account.path("password").asText().equals(password)
          && online.path("federation").path(domain).asText("").equals(sts)) {
        return account.path("login").asText();
      }
    }
    LOG.info("Sign-in refused for {} at {}", login, sts.isEmpty() ? "RST2.srf" : sts);
    return null;
  }

  private static String fault(String soap, String code, String reason) {
    return "<s:Envelope xmlns:s=\"" + soap + "\"><s:Body><s:Fault><faultcode>" + code + "</faultcode><faultstring>"
        + esc(reason) + "</faultstring></s:Fault></s:Body></s:Envelope>";
  }

  private static Document parse(String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  private static String text(Document document, String localName) {
    NodeList nodes = document.getElementsByTagNameNS("*", localName);
    return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
  }

  private static Map<String, String> form(String body) {
    Map<String, String> params = new HashMap<>();
    for (String pair : body.split("&")) {
      String[] parts = pair.split("=", 2);
      params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
          parts.length == 2 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
    }
    return params;
  }

  private static String random() {
    byte[] bytes = new byte[24];
    RANDOM.nextBytes(bytes);
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  private static String esc(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
