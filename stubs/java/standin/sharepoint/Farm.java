// Stand-in for SharePoint's web services and content: the farm (site collections, sites, lists, items, users,
// groups and permissions) read from the farm file (JSON).
package standin.sharepoint;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The farm a farm file describes. Paths are server-relative without a trailing slash ("" is the root site); the
 * server turns them into absolute URLs with its own host and port.
 */
public class Farm {
  public final String version;
  public final String domain;
  public final String username;
  public final String password;
  /**
   * False lets page and file requests in without credentials (the connector's HTTP client cannot sign in with Kerberos
   * without a KDC); SOAP calls still need the crawl account.
   */
  public final boolean requireAuth;
  /** SharePoint Online's sign-in section (accounts, federation); a missing node on premises. */
  public final JsonNode online;
  public final List<Web> siteCollections = new ArrayList<>();
  /** Every site of the farm. */
  public final List<Web> allWebs = new ArrayList<>();

  public Farm(JsonNode root) {
    version = root.path("version").asText("15.0.0.4420");
    JsonNode account = root.path("crawlAccount");
    domain = account.path("domain").asText("");
    username = account.path("username").asText();
    password = account.path("password").asText();
    requireAuth = root.path("requireAuth").asBoolean(true);
    online = root.path("online");
    for (JsonNode node : root.path("siteCollections")) {
      siteCollections.add(new Web(node, null, null));
    }
  }

  public static Farm load(Path file) throws IOException {
    return new Farm(new ObjectMapper().readTree(file.toFile()));
  }

  /** SharePoint Online: requests need the SPOIDCRL cookie, logins are membership claims. */
  public boolean isOnline() {
    return !online.isMissingNode();
  }

  /** The major version of the version header (15 for 15.0.0.4420). */
  public int majorVersion() {
    return Integer.parseInt(version.split("\\.")[0]);
  }

  /** The site at exactly this path, or null. */
  public Web web(String path) {
    for (Web web : allWebs) {
      if (web.path.equalsIgnoreCase(path)) {
        return web;
      }
    }
    return null;
  }

  /** The deepest site whose path holds this path, or null. */
  public Web webHolding(String path) {
    Web found = null;
    for (Web web : allWebs) {
      if (within(path, web.path) && (found == null || web.path.length() > found.path.length())) {
        found = web;
      }
    }
    return found;
  }

  static boolean within(String path, String folder) {
    return folder.isEmpty() || path.equalsIgnoreCase(folder)
        || path.regionMatches(true, 0, folder + "/", 0, folder.length() + 1);
  }

  static String guid(String seed) {
    // The GUID is derived from the seed, so a site or list without an "id" keeps the same GUID on
    // every load; SharePoint gives random GUIDs when it creates them.
    return "{" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)) + "}";
  }

  static Instant time(JsonNode node, String field) {
    // A missing time gives a fixed instant, not the creation time that SharePoint records.
    return node.hasNonNull(field) ? Instant.parse(node.get(field).asText()) : Instant.parse("2024-01-01T00:00:00Z");
  }

  static Instant latest(Instant a, Instant b) {
    return a.isAfter(b) ? a : b;
  }

  /** A user, an AD group added to a site collection, or a SharePoint group. */
  public static class Principal {
    public final int id;
    public final String name;
    public final String login;
    public final String email;
    public final boolean domainGroup;
    public final boolean siteAdmin;
    public final String description;
    /** Member IDs of a SharePoint group. */
    public final List<Integer> members = new ArrayList<>();
    final JsonNode memberRefs;

    Principal(JsonNode node, boolean sharepointGroup) {
      // IDs are taken as the file gives them, with no check for duplicates, which SharePoint never
      // hands out within a site collection; principal(int) returns the first match.
      id = node.path("id").asInt();
      login = node.path("login").asText(node.path("name").asText());
      name = node.path("name").asText(login);
      email = node.path("email").asText("");
      domainGroup = !sharepointGroup && node.path("domainGroup").asBoolean(false);
      siteAdmin = node.path("siteAdmin").asBoolean(false);
      description = node.path("description").asText("");
      memberRefs = node.path("members");
    }
  }

  /** A permission: a member of the site collection and its rights mask (-1: all rights; bit 0: view). */
  public static class Permission {
    public final int memberId;
    public final long mask;

    Permission(int memberId, long mask) {
      this.memberId = memberId;
      this.mask = mask;
    }
  }

  /** A site; a site collection's top site also holds the collection's users and groups. */
  public class Web {
    public final String path;
    public final String id;
    public final String title;
    public final String description;
    public final String text;
    public final String homePage;
    public final Instant modified;
    public final Web parent;
    public final Web collection;
    public final List<Web> webs = new ArrayList<>();
    public final List<SpList> lists = new ArrayList<>();
    public final List<Principal> users = new ArrayList<>();
    public final List<Principal> groups = new ArrayList<>();
    public final List<Permission> permissions;

    Web(JsonNode node, Web parent, Web collection) {
      String url = node.path(parent == null ? "url" : "name").asText();
      String relative = url.replaceAll("^/+|/+$", "");
      this.path = parent == null ? (relative.isEmpty() ? "" : "/" + relative) : parent.path + "/" + relative;
      this.parent = parent;
      this.collection = collection == null ? this : collection;
      id = node.path("id").asText(guid("web:" + path));
      title = node.path("title").asText(relative);
      description = node.path("description").asText("");
      text = node.path("text").asText(title);
      homePage = node.path("homePage").asText("SitePages/Home.aspx");
      modified = time(node, "modified");
      allWebs.add(this);
      if (parent == null) {
        node.path("users").forEach(user -> users.add(new Principal(user, false)));
        node.path("groups").forEach(group -> groups.add(new Principal(group, true)));
        for (Principal group : groups) {
          group.memberRefs.forEach(ref -> group.members.add(memberId(ref)));
        }
      }
      permissions = node.has("permissions") ? permissions(node.path("permissions"))
          : parent != null ? parent.permissions : new ArrayList<>();
      node.path("lists").forEach(list -> lists.add(new SpList(list, this)));
      node.path("webs").forEach(web -> webs.add(new Web(web, this, this.collection)));
    }

    /** A member given by its ID or by its login or name. */
    int memberId(JsonNode ref) {
      if (ref.isNumber()) {
        return ref.asInt();
      }
      for (Principal principal : principals()) {
        if (principal.login.equalsIgnoreCase(ref.asText()) || principal.name.equalsIgnoreCase(ref.asText())) {
          return principal.id;
        }
      }
      throw new IllegalArgumentException("Unknown member " + ref + " in site collection " + collection.path);
    }

    List<Permission> permissions(JsonNode node) {
      List<Permission> result = new ArrayList<>();
      node.forEach(p -> result.add(new Permission(collection.memberId(p.path("member")), p.path("mask").asLong(-1))));
      return result;
    }

    /** The site collection's users, AD groups and SharePoint groups. */
    public List<Principal> principals() {
      List<Principal> all = new ArrayList<>(collection.users);
      all.addAll(collection.groups);
      return all;
    }

    public Principal principal(int id) {
      for (Principal principal : principals()) {
        if (principal.id == id) {
          return principal;
        }
      }
      return null;
    }

    /** The site's own time or that of its latest changed list. */
    public Instant lastModified() {
      Instant latest = modified;
      for (SpList list : lists) {
        latest = latest(latest, list.lastModified());
      }
      return latest;
    }

    public SpList list(String id) {
      for (SpList list : lists) {
        if (list.id.equalsIgnoreCase(id) || list.title.equalsIgnoreCase(id)) {
          return list;
        }
      }
      return null;
    }
  }

  /** A list or document library. */
  public class SpList {
    public final Web web;
    public final String id;
    public final String title;
    public final String type;
    public final String description;
    public final String folder;
    public final Instant modified;
    public final List<Permission> permissions;
    public final List<Item> items = new ArrayList<>();

    SpList(JsonNode node, Web web) {
      this.web = web;
      String name = node.path("name").asText();
      type = node.path("type").asText("GenericList");
      folder = web.path + (isLibrary() ? "/" : "/Lists/") + name;
      id = node.path("id").asText(guid("list:" + folder)).toUpperCase();
      title = node.path("title").asText(name);
      description = node.path("description").asText("");
      modified = time(node, "modified");
      permissions = node.has("permissions") ? web.permissions(node.path("permissions")) : web.permissions;
      node.path("items").forEach(item -> items.add(new Item(item, this)));
      items.sort((a, b) -> Integer.compare(a.id, b.id));
    }

    public boolean isLibrary() {
      return "DocumentLibrary".equals(type);
    }

    public String defaultViewUrl() {
      return folder + (isLibrary() ? "/Forms/AllItems.aspx" : "/AllItems.aspx");
    }

    /** The list's own time or that of its latest changed item. */
    public Instant lastModified() {
      Instant latest = modified;
      for (Item item : items) {
        latest = latest(latest, item.modified);
      }
      return latest;
    }

    public Item item(String id) {
      for (Item item : items) {
        if (String.valueOf(item.id).equals(id)) {
          return item;
        }
      }
      return null;
    }
  }

  /** A list item, a library's document, or a folder. */
  public class Item {
    public final SpList list;
    public final int id;
    public final String contentType;
    public final String name;
    public final String title;
    public final String text;
    public final Instant modified;
    public final List<Permission> permissions;
    public final Map<String, String> attachments = new LinkedHashMap<>();
    public final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, String> zip = new LinkedHashMap<>();
    /** The folder holding the item, server-relative. */
    public final String parentFolder;

    Item(JsonNode node, SpList list) {
      this.list = list;
      // Item IDs come from the file as given. They are neither checked for duplicates nor numbered
      // from 1, as SharePoint does in each list.
      id = node.path("id").asInt();
      contentType = node.path("type").asText(list.isLibrary() ? "Document" : "Item");
      name = node.path("name").asText(isFolder() || list.isLibrary() ? "" : id + "_.000");
      title = node.path("title").asText(name);
      text = node.path("text").asText("");
      modified = time(node, "modified");
      String path = node.path("path").asText("").replaceAll("^/+|/+$", "");
      parentFolder = list.folder + (path.isEmpty() ? "" : "/" + path);
      permissions = node.has("permissions") ? list.web.permissions(node.path("permissions")) : list.permissions;
      node.path("attachments").fields().forEachRemaining(e -> attachments.put(e.getKey(), e.getValue().asText()));
      node.path("fields").fields().forEachRemaining(e -> fields.put(e.getKey(), e.getValue().asText()));
      node.path("zip").fields().forEachRemaining(e -> zip.put(e.getKey(), e.getValue().asText()));
    }

    public boolean isFolder() {
      return "Folder".equals(contentType);
    }

    /** The item's server-relative URL: the file or folder, or for a list item "ID_.000" in its folder. */
    public String path() {
      return parentFolder + "/" + name;
    }

    /** The document's bytes: a zip of the "zip" entries, or the text. */
    public byte[] content() {
      if (zip.isEmpty()) {
        return text.getBytes(StandardCharsets.UTF_8);
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ZipOutputStream out = new ZipOutputStream(bytes)) {
        for (Map.Entry<String, String> entry : zip.entrySet()) {
          ZipEntry zipEntry = new ZipEntry(entry.getKey());
          zipEntry.setTime(modified.toEpochMilli());
          out.putNextEntry(zipEntry);
          out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
          out.closeEntry();
        }
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      return bytes.toByteArray();
    }
  }
}
