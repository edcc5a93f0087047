// Stand-in for SharePoint's web services and content: an HTTP server on 127.0.0.1 answering the SOAP operations of
// Webs, UserGroup, SiteData and Lists and serving page, file and attachment bodies, all computed from the farm file;
// a farm file with an "online" section makes it SharePoint Online (sign-in cookie from idcrl.svc).
package standin.sharepoint;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.asynchttpclient.ntlm.NtlmEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import standin.online.LoginServer;
import standin.sharepoint.Farm.Item;
import standin.sharepoint.Farm.Permission;
import standin.sharepoint.Farm.Principal;
import standin.sharepoint.Farm.SpList;
import standin.sharepoint.Farm.Web;

/**
 * SOAP calls (POST .../_vti_bin/*.asmx) need the crawl account through a Basic challenge; page, file and attachment
 * requests (HEAD, GET) take NTLM (as the connector's HTTP client sends it) or Basic. The farm file is read again
 * when its modification time changes.
 */
public class SharePointServer {
  private static final Logger LOG = LoggerFactory.getLogger(SharePointServer.class);
  private static final String SOAP_NS = "http://schemas.microsoft.com/sharepoint/soap/";
  private static final String DIRECTORY_NS = "http://schemas.microsoft.com/sharepoint/soap/directory/";
  private static final DateTimeFormatter SITE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
  private static final DateTimeFormatter LIST_TIME = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss").withZone(ZoneOffset.UTC);
  private static final DateTimeFormatter ITEM_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
  private static final String DATABASE_ID = Farm.guid("content-database");
  private static final String NOT_FOUND_CODE = "0x80131600";

  private final Path farmFile;
  private final HttpServer server;
  private final byte[] ntlmChallenge = new byte[8];
  private Farm farm;
  /** SharePoint Online's SPOIDCRL cookies and the logins they were given to. */
  private final Map<String, String> onlineCookies = new ConcurrentHashMap<>();
  private long farmTime = -1;

  public SharePointServer(Path farmFile, int port) throws IOException {
    this.farmFile = farmFile;
    // One challenge is drawn when the server starts and is sent in every type 2 message.
    // SharePoint's IIS instead draws a fresh challenge for each NTLM handshake and binds the
    // handshake to its connection. Here each request is checked on its own.
    new SecureRandom().nextBytes(ntlmChallenge);
    farm();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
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

  private String base() {
    return "http://127.0.0.1:" + port();
  }

  /** The farm, read again when the file has changed. */
  synchronized Farm farm() throws IOException {
    long time = Files.getLastModifiedTime(farmFile).toMillis();
    if (time != farmTime) {
      farm = Farm.load(farmFile);
      farmTime = time;
      LOG.info("Farm read from {}", farmFile);
    }
    return farm;
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (InputStream in = exchange.getRequestBody()) {
      byte[] request = in.readAllBytes();
      Farm farm = farm();
      exchange.getResponseHeaders().set("MicrosoftSharePointTeamServices", farm.version);
      String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
      int services = path.toLowerCase().indexOf("/_vti_bin/");
      boolean soap = services >= 0 && "POST".equals(exchange.getRequestMethod());
      // SharePoint Online checks its sign-in cookie instead of the crawl account
      if (farm.isOnline() ? !onlineSignedIn(exchange, path) : !authorized(exchange, farm, soap)) {
        return;
      }
      if (soap) {
        Web web = farm.web(path.substring(0, services));
        if (web == null) {
          send(exchange, 404, "text/plain", new byte[0]);
          return;
        }
        String response;
        int status = 200;
        try {
          response = soap(farm, web, parse(request));
        } catch (SoapFault fault) {
          status = 500;
          response = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(fault.getMessage())
              + "</faultstring><detail><errorstring xmlns=\"" + SOAP_NS + "\">" + esc(fault.getMessage())
              + "</errorstring><errorcode xmlns=\"" + SOAP_NS + "\">" + fault.code + "</errorcode></detail></soap:Fault>";
        }
        send(exchange, status, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + response
            + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
      } else {
        body(exchange, farm, path, exchange.getRequestURI().getQuery());
      }
    } catch (Exception e) {
      LOG.error("Failed to answer {} {}", exchange.getRequestMethod(), exchange.getRequestURI(), e);
      send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    } finally {
      exchange.close();
    }
  }

  private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    if ("HEAD".equals(exchange.getRequestMethod())) {
      exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
      exchange.sendResponseHeaders(status, -1);
      return;
    }
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /* authentication */

  /** True when the request carries the crawl account; otherwise a 401 with the next challenge has been sent. */
  private boolean authorized(HttpExchange exchange, Farm farm, boolean soap) throws IOException {
    if (!farm.requireAuth && !soap) {
      return true;
    }
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    String challenge = null;
    if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
      String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
      int colon = credentials.indexOf(':');
      if (colon > 0 && isCrawlAccount(farm, credentials.substring(0, colon), credentials.substring(colon + 1))) {
        return true;
      }
    } else if (!soap && authorization != null && authorization.regionMatches(true, 0, "NTLM ", 0, 5)) {
      byte[] message = Base64.getDecoder().decode(authorization.substring(5).trim());
      if (message.length > 8 && message[8] == 1) {
        challenge = "NTLM " + Base64.getEncoder().encodeToString(ntlmType2());
      } else if (message.length > 8 && message[8] == 3 && ntlmType3Valid(farm, message)) {
        return true;
      }
    }
    if (challenge != null) {
      exchange.getResponseHeaders().add("WWW-Authenticate", challenge);
    } else {
      // as IIS with Windows authentication; without a KDC clients fall back to the next scheme
      exchange.getResponseHeaders().add("WWW-Authenticate", "Negotiate");
      exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"127.0.0.1\"");
      if (!soap) {
        exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM");
      }
    }
    send(exchange, 401, "text/plain", "401 UNAUTHORIZED".getBytes(StandardCharsets.UTF_8));
    return false;
  }

  /**
   * SharePoint Online: idcrl.svc turns a binary security token of the sign-in stand-in (Authorization: BPOSIDCRL
   * token) into an SPOIDCRL cookie; any other request without a cookie it gave gets a 403.
   */
  private boolean onlineSignedIn(HttpExchange exchange, String path) throws IOException {
    if (path.toLowerCase().endsWith("/_vti_bin/idcrl.svc")) {
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      String login = authorization != null && authorization.regionMatches(true, 0, "BPOSIDCRL ", 0, 10)
          ? LoginServer.binaryTokenLogin(authorization.substring(10)) : null;
      if (login != null) {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        String cookie = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // Cookies are kept for the server's whole lifetime and never expire. SharePoint Online's
        // SPOIDCRL cookies lapse and must be fetched again.
        onlineCookies.put(cookie, login);
        exchange.getResponseHeaders().add("Set-Cookie", "SPOIDCRL=" + cookie + "; path=/; HttpOnly");
      }
      send(exchange, login != null ? 200 : 401, "text/plain", new byte[0]);
      return false;
    }
    String cookies = String.join(";", exchange.getRequestHeaders().getOrDefault("Cookie", List.of()));
    Matcher cookie = Pattern.compile("(?:^|[;,]\\s*)SPOIDCRL=([^;,\\s]+)").matcher(cookies);
    if (cookie.find() && onlineCookies.containsKey(cookie.group(1))) {
      return true;
    }
    send(exchange, 403, "text/plain", "403 FORBIDDEN".getBytes(StandardCharsets.UTF_8));
    return false;
  }

  /** A user name given as DOMAIN\name, name@domain or name, with the crawl account's password. */
  private static boolean isCrawlAccount(Farm farm, String user, String password) {
    String domain = null;
    if (user.contains("\\")) {
      domain = user.substring(0, user.indexOf('\\'));
      user = user.substring(user.indexOf('\\') + 1);
    } else if (user.contains("@")) {
      domain = user.substring(user.indexOf('@') + 1).split("\\.")[0];
      user = user.substring(0, user.indexOf('@'));
    }
    return user.equalsIgnoreCase(farm.username) && (domain == null || domain.isEmpty()
        || domain.equalsIgnoreCase(farm.domain)) && password.equals(farm.password);
  }

  /** A challenge asking for NTLM (v1) responses in Unicode, with no target information. */
  private byte[] ntlmType2() {
    ByteBuffer message = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
    message.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2);
    message.putShort((short) 0).putShort((short) 0).putInt(48);
    message.putInt(0x00000201);
    message.put(ntlmChallenge).putLong(0);
    message.putShort((short) 0).putShort((short) 0).putInt(48);
    return message.array();
  }

  /** The user and domain of the response are the crawl account's, and its NT response is the one its password gives. */
  private boolean ntlmType3Valid(Farm farm, byte[] message) {
    try {
      ByteBuffer buffer = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
      byte[] ntResponse = securityBuffer(buffer, 20);
      String domain = new String(securityBuffer(buffer, 28), StandardCharsets.UTF_16LE);
      String user = new String(securityBuffer(buffer, 36), StandardCharsets.UTF_16LE);
      // the MD4 hash of the password and the DES response of the NTLM engine the connector's HTTP client uses
      Method hash = NtlmEngine.class.getDeclaredMethod("ntlmHash", String.class);
      Method response = NtlmEngine.class.getDeclaredMethod("lmResponse", byte[].class, byte[].class);
      hash.setAccessible(true);
      response.setAccessible(true);
      byte[] expected = (byte[]) response.invoke(null, hash.invoke(null, farm.password), ntlmChallenge);
      return isCrawlAccount(farm, domain.isEmpty() ? user : domain + "\\" + user, farm.password)
          && Arrays.equals(expected, ntResponse);
    } catch (Exception e) {
      LOG.warn("Bad NTLM response", e);
      return false;
    }
  }

  private static byte[] securityBuffer(ByteBuffer message, int at) {
    byte[] bytes = new byte[message.getShort(at) & 0xffff];
    message.position(message.getInt(at + 4));
    message.get(bytes);
    return bytes;
  }

  /* SOAP */

  private static Element parse(byte[] request) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
    Element body = (Element) document.getDocumentElement().getElementsByTagNameNS("*", "Body").item(0);
    for (Node node = body.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        return (Element) node;
      }
    }
    throw new IllegalArgumentException("Empty SOAP body");
  }

  private static String param(Element operation, String name) {
    NodeList nodes = operation.getElementsByTagNameNS("*", name);
    return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
  }

  private String soap(Farm farm, Web web, Element operation) throws SoapFault {
    String name = operation.getLocalName();
    String result;
    switch (name) {
      case "GetWebCollection":
        result = "<Webs>" + join(web.webs, sub -> "<Web" + attr("Title", sub.title) + attr("Url", base() + url(sub.path))
            + "/>") + "</Webs>";
        break;
      case "GetUserCollectionFromSite":
        result = "<GetUserCollectionFromSite xmlns=\"" + DIRECTORY_NS + "\"><Users>"
            + join(web.collection.users, user -> user(farm, user)) + "</Users></GetUserCollectionFromSite>";
        break;
      case "GetGroupCollectionFromSite":
        result = "<GetGroupCollectionFromSite xmlns=\"" + DIRECTORY_NS + "\"><Groups>"
            + join(web.collection.groups, this::group) + "</Groups></GetGroupCollectionFromSite>";
        break;
      case "GetGroupCollectionFromUser": {
        String login = param(operation, "userLoginName");
        Principal user = web.collection.users.stream()
            .filter(u -> u.login.equalsIgnoreCase(login.substring(login.lastIndexOf('|') + 1))).findFirst()
            .orElseThrow(() -> new SoapFault("User cannot be found.", NOT_FOUND_CODE));
        result = "<GetGroupCollectionFromUser xmlns=\"" + DIRECTORY_NS + "\"><Groups>"
            + join(web.collection.groups, g -> g.members.contains(user.id) ? group(g) : "")
            + "</Groups></GetGroupCollectionFromUser>";
        break;
      }
      case "GetUserCollectionFromGroup": {
        String groupName = param(operation, "groupName");
        Principal group = web.collection.groups.stream().filter(g -> g.name.equalsIgnoreCase(groupName)).findFirst()
            .orElseThrow(() -> new SoapFault("Group cannot be found.", NOT_FOUND_CODE));
        result = "<GetUserCollectionFromGroup xmlns=\"" + DIRECTORY_NS + "\"><Users>"
            + join(group.members, id -> web.principal(id) == null ? "" : user(farm, web.principal(id)))
            + "</Users></GetUserCollectionFromGroup>";
        break;
      }
      case "GetListCollection":
        result = "<Lists>" + join(web.lists, list -> "<List" + attr("ID", list.id) + attr("Title", list.title)
            + attr("Description", list.description) + attr("InternalName", list.id) + attr("BaseType", list.type)
            + attr("BaseTemplate", list.type) + attr("DefaultViewUrl", list.defaultViewUrl())
            + attr("LastModified", SITE_TIME.format(list.lastModified())) + attr("ItemCount", list.items.size()) + "/>")
            + "</Lists>";
        break;
      case "GetContent":
        result = content(web, param(operation, "objectType"), param(operation, "objectId"), param(operation, "itemId"),
            Boolean.parseBoolean(param(operation, "retrieveChildItems")));
        break;
      case "GetList": {
        SpList list = list(web, param(operation, "listName"));
        result = "<List" + attr("ID", list.id) + attr("Name", list.id) + attr("Title", list.title)
            + attr("Description", list.description) + attr("DefaultViewUrl", list.defaultViewUrl())
            + attr("BaseType", list.isLibrary() ? 1 : 0) + attr("ServerTemplate", list.isLibrary() ? 101 : 100)
            + attr("Created", LIST_TIME.format(list.modified)) + attr("Modified", LIST_TIME.format(list.lastModified()))
            + attr("ItemCount", list.items.size()) + attr("EnableAttachments", list.isLibrary() ? "False" : "True") + "/>";
        break;
      }
      case "GetAttachmentCollection": {
        Item item = item(list(web, param(operation, "listName")), param(operation, "listItemID"));
        result = "<Attachments>" + join(List.copyOf(item.attachments.keySet()), file -> "<Attachment>"
            + esc(base() + url(attachmentPath(item, file))) + "</Attachment>") + "</Attachments>";
        break;
      }
      case "GetListItemChangesSinceToken":
        result = changes(list(web, param(operation, "listName")), param(operation, "rowLimit"), operation);
        break;
      default:
        throw new SoapFault("Operation " + name + " is not supported by this stand-in", "0x80004005");
    }
    String namespace = operation.getNamespaceURI();
    return "<" + name + "Response xmlns=\"" + namespace + "\"><" + name + "Result>" + result + "</" + name + "Result></"
        + name + "Response>";
  }

  private String user(Farm farm, Principal user) {
    // SharePoint 2013 and later give claims logins, SharePoint Online membership claims (tenant claims for AD groups)
    String login = farm.isOnline() ? (user.domainGroup ? "c:0t.c|tenant|" : "i:0#.f|membership|") + user.login.toLowerCase()
        : farm.majorVersion() < 15 ? user.login
        : (user.domainGroup ? "c:0+.w|" : "i:0#.w|") + user.login.toLowerCase();
    return "<User" + attr("ID", user.id) + attr("Sid", "") + attr("Name", user.name) + attr("LoginName", login)
        + attr("Email", user.email) + attr("Notes", "") + attr("IsSiteAdmin", user.siteAdmin ? "True" : "False")
        + attr("IsDomainGroup", user.domainGroup ? "True" : "False") + attr("Flags", 0) + "/>";
  }

  private String group(Principal group) {
    // OwnerID is the group's first member and OwnerIsUser is always True. SharePoint reports the
    // group's actual owner, which can itself be a group (OwnerIsUser False).
    return "<Group" + attr("ID", group.id) + attr("Name", group.name) + attr("Description", group.description)
        + attr("OwnerID", group.members.isEmpty() ? 0 : group.members.get(0)) + attr("OwnerIsUser", "True") + "/>";
  }

  private static SpList list(Web web, String id) throws SoapFault {
    SpList list = web.list(id);
    if (list == null) {
      throw new SoapFault("List does not exist. The page you selected contains a list that does not exist.", "0x82000006");
    }
    return list;
  }

  private static Item item(SpList list, String id) throws SoapFault {
    Item item = list.item(id);
    if (item == null) {
      throw new SoapFault("Item does not exist. It may have been deleted by another user.", "0x81020016");
    }
    return item;
  }

  private String content(Web web, String objectType, String objectId, String itemId, boolean children)
      throws SoapFault {
    switch (objectType) {
      case "VirtualServer":
        return "<VirtualServer><Metadata" + attr("URL", base() + "/") + "/><ContentDatabases><ContentDatabase"
            + attr("ID", DATABASE_ID) + "/></ContentDatabases></VirtualServer>";
      case "ContentDatabase":
        if (!DATABASE_ID.equalsIgnoreCase(objectId)) {
          throw new SoapFault("Content database " + objectId + " does not exist.", "0x80004005");
        }
        return "<ContentDatabase><Metadata" + attr("ID", DATABASE_ID) + "/><Sites>" + (children ? join(
            farm.siteCollections, site -> "<Site" + attr("URL", base() + url(site.path)) + attr("ID", site.id) + "/>")
            : "") + "</Sites></ContentDatabase>";
      case "Site":
        return "<Web><Metadata" + attr("ID", web.id) + attr("Title", web.title) + attr("Description", web.description)
            + attr("URL", base() + url(web.path)) + attr("LastModified", SITE_TIME.format(web.lastModified()))
            + attr("DefaultHomePage", web.homePage) + "/>" + acl(web.permissions) + "</Web>";
      case "List": {
        SpList list = list(web, objectId);
        return "<List><Metadata" + attr("ID", list.id) + attr("Title", list.title)
            + attr("LastModified", SITE_TIME.format(list.lastModified())) + attr("DefaultViewUrl", list.defaultViewUrl())
            + attr("BaseType", list.type) + "/>" + acl(list.permissions) + "</List>";
      }
      case "ListItem": {
        // an item that is gone comes back without a row
        Item item = list(web, objectId).item(itemId);
        return "<Item><Metadata>" + (item == null ? "" : "<scope" + attr("id", Farm.guid("scope:" + item.path()))
            + "><permissions>" + permissions(item.permissions) + "</permissions></scope>") + "</Metadata>"
            + "<xml xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\"><rs:data"
            + attr("ItemCount", item == null ? 0 : 1) + ">" + (item == null ? "" : row(item)) + "</rs:data></xml></Item>";
      }
      default:
        throw new SoapFault("Object type " + objectType + " is not supported by this stand-in", "0x80004005");
    }
  }

  private static String acl(List<Permission> permissions) {
    return "<ACL><permissions>" + permissions(permissions) + "</permissions></ACL>";
  }

  private static String permissions(List<Permission> permissions) {
    return join(permissions, p -> "<permission" + attr("memberid", p.memberId) + attr("mask", p.mask) + "/>");
  }

  /** All items of the list (the change token only tells the farm's state), a page of rowLimit at a time. */
  private String changes(SpList list, String rowLimit, Element operation) {
    int limit = rowLimit.isEmpty() ? 100 : Integer.parseInt(rowLimit);
    int after = 0;
    NodeList paging = operation.getElementsByTagNameNS("*", "Paging");
    if (paging.getLength() > 0) {
      String position = ((Element) paging.item(0)).getAttribute("ListItemCollectionPositionNext");
      Matcher matcher = Pattern.compile("p_ID=(\\d+)").matcher(position);
      after = matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }
    StringBuilder rows = new StringBuilder();
    int count = 0;
    String next = "";
    for (Item item : list.items) {
      if (item.id <= after) {
        continue;
      }
      if (count == limit) {
        next = "Paged=TRUE&p_ID=" + list.items.get(list.items.indexOf(item) - 1).id;
        break;
      }
      rows.append(row(item));
      count++;
    }
    StringBuilder state = new StringBuilder();
    list.items.forEach(item -> state.append(item.id).append(item.modified).append(item.title));
    String token = "1;3;" + list.id.replaceAll("[{}]", "") + ";" + list.lastModified().toEpochMilli() + ";"
        + Integer.toHexString(state.toString().hashCode());
    // The Changes element never lists anything, so a deleted item is never reported as a change,
    // as SharePoint does inside Changes. A client sees a removal only as a row that is missing
    // from the full item list.
    return "<listitems xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\"><Changes"
        + attr("LastChangeToken", token) + "/><rs:data" + attr("ItemCount", count)
        + (next.isEmpty() ? "" : attr("ListItemCollectionPositionNext", next)) + ">" + rows + "</rs:data></listitems>";
  }

  private String row(Item item) {
    String ref = item.id + ";#";
    // ows_Created repeats the item's modified time, where SharePoint gives the time the item was
    // created. A client comparing the two fields always sees them equal.
    StringBuilder row = new StringBuilder("<z:row").append(attr("ows_ID", item.id)).append(attr("ows_Title", item.title))
        .append(attr("ows_Modified", ITEM_TIME.format(item.modified))).append(attr("ows_Created", ITEM_TIME.format(item.modified)))
        .append(attr("ows_ContentType", item.contentType)).append(attr("ows_EncodedAbsUrl", base() + url(item.path())))
        .append(attr("ows_FileRef", ref + item.path().substring(1))).append(attr("ows_FileLeafRef", ref + item.name))
        .append(attr("ows_FSObjType", ref + (item.isFolder() ? 1 : 0)))
        .append(attr("ows_Attachments", item.attachments.isEmpty() ? 0 : 1));
    if (item.list.isLibrary() && !item.isFolder()) {
      row.append(attr("ows_File_x0020_Size", ref + item.content().length));
    }
    item.fields.forEach((name, value) -> row.append(attr("ows_" + name, value)));
    return row.append("/>").toString();
  }

  private static String attachmentPath(Item item, String file) {
    return item.list.folder + "/Attachments/" + item.id + "/" + file;
  }

  /* page, file and attachment bodies */

  private void body(HttpExchange exchange, Farm farm, String path, String query) throws IOException {
    Web web = farm.webHolding(path);
    byte[] body = null;
    String type = "text/html; charset=utf-8";
    if (web != null) {
      String rest = path.substring(web.path.length());
      if (rest.isEmpty() || rest.equalsIgnoreCase("/" + web.homePage) || rest.equalsIgnoreCase("/default.aspx")) {
        body = page(web.title, web.text, web.lists.stream().map(l -> l.title));
      }
      for (SpList list : web.lists) {
        if (body != null || !Farm.within(path, list.folder)) {
          continue;
        }
        String inList = path.substring(list.folder.length());
        Map<String, String> params = query(query);
        if (inList.equalsIgnoreCase(list.defaultViewUrl().substring(list.folder.length()))) {
          body = page(list.title, list.description, list.items.stream().map(i -> i.title));
        } else if (inList.equalsIgnoreCase("/DispForm.aspx") && list.item(params.get("ID")) != null) {
          Item item = list.item(params.get("ID"));
          body = page(item.title, item.text, item.fields.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue()));
        } else if (inList.regionMatches(true, 0, "/Attachments/", 0, 13)) {
          String[] parts = inList.substring(13).split("/", 2);
          Item item = list.item(parts[0]);
          if (item != null && parts.length == 2 && item.attachments.containsKey(parts[1])) {
            body = item.attachments.get(parts[1]).getBytes(StandardCharsets.UTF_8);
            type = contentType(parts[1]);
          }
        } else if (list.isLibrary()) {
          for (Item item : list.items) {
            if (!item.isFolder() && item.path().equalsIgnoreCase(path)) {
              body = item.content();
              type = contentType(item.name);
            }
          }
        }
      }
    }
    if (body == null) {
      send(exchange, 404, "text/html; charset=utf-8", page("404 NOT FOUND", path, Stream.empty()));
    } else {
      send(exchange, 200, type, body);
    }
  }

  private static byte[] page(String title, String text, Stream<String> entries) {
    StringBuilder html = new StringBuilder("<html><head><title>").append(esc(title)).append("</title></head><body><h1>")
        .append(esc(title)).append("</h1><p>").append(esc(text)).append("</p><ul>");
    entries.forEach(entry -> html.append("<li>").append(esc(entry)).append("</li>"));
    return html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
  }

  private static String contentType(String name) {
    String lower = name.toLowerCase();
    if (lower.endsWith(".txt")) {
      return "text/plain; charset=utf-8";
    }
    String type = URLConnection.guessContentTypeFromName(lower);
    return type != null ? type : lower.endsWith(".zip") ? "application/zip" : "application/octet-stream";
  }

  private static Map<String, String> query(String query) {
    Map<String, String> params = new HashMap<>();
    if (query != null) {
      for (String pair : query.split("&")) {
        String[] parts = pair.split("=", 2);
        params.put(parts[0], parts.length == 2 ? parts[1] : "");
      }
    }
    return params;
  }

  /* XML and URL helpers */

  /** A server-relative path as it appears in a URL ("/" for the root site). */
  private static String url(String path) {
    try {
      return new URI(null, null, path.isEmpty() ? "/" : path, null).toASCIIString();
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private static String attr(String name, Object value) {
    return " " + name + "=\"" + esc(String.valueOf(value)) + "\"";
  }

  private static String esc(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static <T> String join(List<T> values, Function<T, String> toXml) {
    StringBuilder xml = new StringBuilder();
    for (T value : values) {
      xml.append(toXml.apply(value));
    }
    return xml.toString();
  }

  /** A SOAP fault with SharePoint's error code. */
  static class SoapFault extends Exception {
    final String code;

    SoapFault(String message, String code) {
      super(message + " (" + code + ")");
      this.code = code;
    }
  }
}
