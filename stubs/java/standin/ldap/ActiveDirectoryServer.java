// Stand-in for Active Directory (the domain controller the connector reads users' groups from over LDAP): UnboundID's
// in-memory LDAP server on 127.0.0.1 with the farm file's domain, users and groups, and the AD behaviour the connector
// relies on (binds as user@DOMAIN, the LDAP_MATCHING_RULE_IN_CHAIN filter, string SIDs and short objectCategory values
// in filters, objectSid;binary and tokenGroups;binary).
package standin.ldap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.schema.Schema;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The farm file's {@code "domain"} section: {@code {"name":"CORP","dns":"corp.example","baseDn":"DC=corp,DC=example",
 * "sid":"S-1-5-21-...","users":[{"sAMAccountName","password","memberOf":[group names],"primaryGroup"}],
 * "groups":[{"sAMAccountName","rid","memberOf":[group names]}]}}. Users and groups live under CN=Users; RIDs not given
 * are numbered from 1100; a user's primary group ("Domain Users" unless named) is in its primaryGroupID and tokenGroups
 * but, as in AD, not in memberOf/member. The server re-reads the farm file when it changes.
 */
public class ActiveDirectoryServer {
  private static final Logger LOG = LoggerFactory.getLogger(ActiveDirectoryServer.class);
  static final String IN_CHAIN = "1.2.840.113556.1.4.1941";
  private static final String STRING = "SYNTAX 1.3.6.1.4.1.1466.115.121.1.15";
  private static final String OCTETS = "EQUALITY octetStringMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.40";
  private static final String DNS = "EQUALITY distinguishedNameMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.12";
  private static final String[] SCHEMA = {"dn: cn=schema", "objectClass: subschema",
      "attributeTypes: ( 1.2.840.113556.1.4.221 NAME 'sAMAccountName' EQUALITY caseIgnoreMatch " + STRING + " )",
      "attributeTypes: ( 1.2.840.113556.1.4.146 NAME 'objectSid' " + OCTETS + " SINGLE-VALUE )",
      "attributeTypes: ( 1.2.840.113556.1.4.1301 NAME 'tokenGroups' " + OCTETS + " )",
      "attributeTypes: ( 1.2.840.113556.1.4.98 NAME 'primaryGroupID' EQUALITY integerMatch "
          + "SYNTAX 1.3.6.1.4.1.1466.115.121.1.27 SINGLE-VALUE )",
      "attributeTypes: ( 1.2.840.113556.1.2.102 NAME 'memberOf' " + DNS + " )",
      "attributeTypes: ( 1.2.840.113556.1.4.782 NAME 'objectCategory' " + DNS + " SINGLE-VALUE )",
      "attributeTypes: ( 1.2.840.113556.1.2.3 NAME 'whenChanged' EQUALITY generalizedTimeMatch "
          + "ORDERING generalizedTimeOrderingMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.24 SINGLE-VALUE )",
      "objectClasses: ( 1.2.840.113556.1.3.23 NAME 'container' SUP top STRUCTURAL MUST cn )",
      "objectClasses: ( 1.2.840.113556.1.5.9 NAME 'user' SUP organizationalPerson STRUCTURAL MAY ( sAMAccountName $ "
          + "objectSid $ tokenGroups $ primaryGroupID $ memberOf $ objectCategory $ whenChanged $ name $ "
          + "distinguishedName ) )",
      "objectClasses: ( 1.2.840.113556.1.5.8 NAME 'group' SUP top STRUCTURAL MUST cn MAY ( member $ sAMAccountName $ "
          + "objectSid $ memberOf $ objectCategory $ whenChanged $ name $ distinguishedName ) )"};

  private final Path farmFile;
  private final InMemoryDirectoryServer server;
  private volatile Domain domain;
  private long loadedModified;

  public ActiveDirectoryServer(Path farmFile, int port) throws Exception {
    this.farmFile = farmFile;
    Domain first = Domain.load(farmFile);
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(first.baseDn);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port,
        null));
    config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), new Schema(new Entry(SCHEMA))));
    config.addInMemoryOperationInterceptor(new ActiveDirectoryBehaviour());
    server = new InMemoryDirectoryServer(config);
    load(first);
  }

  public void start() throws LDAPException {
    server.startListening();
  }

  public int port() {
    return server.getListenPort();
  }

  public void stop() {
    server.shutDown(true);
  }

  private synchronized void load(Domain next) throws LDAPException {
    server.clear();
    server.addEntries(next.entries);
    domain = next;
    loadedModified = next.modified;
  }

  private void reloadIfChanged() {
    try {
      if (Files.getLastModifiedTime(farmFile).toMillis() != loadedModified) {
        load(Domain.load(farmFile));
        LOG.info("Reloaded the domain of {}", farmFile);
      }
    } catch (Exception e) {
      LOG.warn("Could not reload {}; keeping the previous domain", farmFile, e);
    }
  }

  /** A SID's binary form: revision, count, 6-byte big-endian authority, little-endian 32-bit sub-authorities. */
  static byte[] sid(String sid) {
    String[] parts = sid.split("-");
    ByteBuffer bytes = ByteBuffer.allocate(8 + 4 * (parts.length - 3)).order(ByteOrder.LITTLE_ENDIAN);
    bytes.put((byte) Integer.parseInt(parts[1])).put((byte) (parts.length - 3));
    long authority = Long.parseLong(parts[2]);
    for (int shift = 40; shift >= 0; shift -= 8) {
      bytes.put((byte) (authority >> shift));
    }
    for (int i = 3; i < parts.length; i++) {
      bytes.putInt((int) Long.parseLong(parts[i]));
    }
    return bytes.array();
  }

  /** The domain's entries and the direct group memberships of every entry (for IN_CHAIN). */
  static class Domain {
    String name;
    String dns;
    String baseDn;
    long modified;
    final List<Entry> entries = new ArrayList<>();
    final Map<String, String> dnByAccount = new HashMap<>();
    final Map<DN, List<DN>> memberOf = new HashMap<>();

    static Domain load(Path farmFile) throws IOException, LDAPException {
      JsonNode node = new ObjectMapper().readTree(farmFile.toFile()).path("domain");
      Domain d = new Domain();
      d.modified = Files.getLastModifiedTime(farmFile).toMillis();
      d.name = node.path("name").asText("CORP");
      d.dns = node.path("dns").asText(d.name.toLowerCase(Locale.ROOT) + ".example");
      d.baseDn = node.path("baseDn").asText("DC=" + d.dns.replace(".", ",DC="));
      String domainSid = node.path("sid").asText("S-1-5-21-1-2-3");
      String changed = DateTimeFormatter.ofPattern("yyyyMMddHHmmss'.0Z'").withZone(ZoneOffset.UTC)
          .format(Files.getLastModifiedTime(farmFile).toInstant());
      String users = "CN=Users," + d.baseDn;
      d.entries.add(new Entry(d.baseDn, new Attribute("objectClass", "top", "domain"),
          new Attribute("dc", new DN(d.baseDn).getRDN().getAttributeValues()[0])));
      d.entries.add(new Entry(users, new Attribute("objectClass", "top", "container"), new Attribute("cn", "Users")));

      // groups first: their DNs and RIDs, then each object's direct memberships
      Map<String, String> groupDn = new HashMap<>();
      Map<String, Integer> rids = new HashMap<>();
      int nextRid = 1100;
      for (JsonNode group : node.path("groups")) {
        String sam = group.path("sAMAccountName").asText();
        groupDn.put(sam.toLowerCase(Locale.ROOT), "CN=" + sam + "," + users);
        rids.put(sam.toLowerCase(Locale.ROOT), group.path("rid").asInt(nextRid++));
      }
      List<JsonNode> objects = new ArrayList<>();
      node.path("groups").forEach(objects::add);
      node.path("users").forEach(objects::add);
      Map<DN, Set<String>> members = new HashMap<>();
      for (JsonNode object : objects) {
        String sam = object.path("sAMAccountName").asText();
        boolean user = object.has("password");
        String dn = user ? "CN=" + object.path("cn").asText(sam) + "," + users
            : groupDn.get(sam.toLowerCase(Locale.ROOT));
        d.dnByAccount.put(sam.toLowerCase(Locale.ROOT), dn);
        List<DN> parents = new ArrayList<>();
        for (JsonNode parent : object.path("memberOf")) {
          String parentDn = groupDn.get(parent.asText().toLowerCase(Locale.ROOT));
          if (parentDn == null) {
            throw new IllegalArgumentException("Unknown group " + parent + " of " + sam);
          }
          parents.add(new DN(parentDn));
          members.computeIfAbsent(new DN(parentDn), k -> new LinkedHashSet<>()).add(dn);
        }
        d.memberOf.put(new DN(dn), parents);
      }
      for (JsonNode object : objects) {
        String sam = object.path("sAMAccountName").asText();
        String dn = d.dnByAccount.get(sam.toLowerCase(Locale.ROOT));
        Entry entry = new Entry(dn);
        entry.addAttribute("cn", new DN(dn).getRDN().getAttributeValues()[0]);
        entry.addAttribute("name", new DN(dn).getRDN().getAttributeValues()[0]);
        entry.addAttribute("sAMAccountName", sam);
        entry.addAttribute("distinguishedName", dn);
        // Every entry gets the farm file's modification time as its whenChanged, unlike AD, where
        // an object's whenChanged moves only when that object itself changes.
        entry.addAttribute("whenChanged", changed);
        d.memberOf.get(new DN(dn)).forEach(parent -> entry.addAttribute("memberOf", parent.toString()));
        if (object.has("password")) {
          String primary = object.path("primaryGroup").asText("Domain Users").toLowerCase(Locale.ROOT);
          if (!rids.containsKey(primary)) {
            throw new IllegalArgumentException("Unknown primary group " + primary + " of " + sam);
          }
          entry.addAttribute("objectClass", "top", "person", "organizationalPerson", "user");
          entry.addAttribute("sn", sam);
          entry.addAttribute("userPassword", object.path("password").asText());
          entry.addAttribute("objectSid", sid(domainSid + "-" + object.path("rid").asInt(nextRid++)));
          entry.addAttribute("primaryGroupID", String.valueOf(rids.get(primary)));
          entry.addAttribute("objectCategory", "CN=Person,CN=Schema,CN=Configuration," + d.baseDn);
          // the transitive groups of the user and of its primary group, as SIDs
          List<DN> start = new ArrayList<>(d.memberOf.get(new DN(dn)));
          start.add(new DN(groupDn.get(primary)));
          for (DN group : d.closure(start)) {
            String groupSam = group.getRDN().getAttributeValues()[0].toLowerCase(Locale.ROOT);
            entry.addAttribute(new Attribute("tokenGroups", sid(domainSid + "-" + rids.get(groupSam))));
          }
        } else {
          entry.addAttribute("objectClass", "top", "group");
          entry.addAttribute("objectSid", sid(domainSid + "-" + rids.get(sam.toLowerCase(Locale.ROOT))));
          entry.addAttribute("objectCategory", "CN=Group,CN=Schema,CN=Configuration," + d.baseDn);
          // All members come back in one attribute, unlike AD, which hands out a member attribute
          // with more than 1500 values only through ranged retrieval (member;range=...).
          for (String member : members.getOrDefault(new DN(dn), Set.of())) {
            entry.addAttribute("member", member);
          }
        }
        d.entries.add(entry);
      }
      return d;
    }

    /** The groups reached from these groups through memberOf, these included. */
    Set<DN> closure(List<DN> groups) {
      Set<DN> seen = new LinkedHashSet<>();
      Deque<DN> queue = new ArrayDeque<>(groups);
      while (!queue.isEmpty()) {
        DN group = queue.poll();
        if (seen.add(group)) {
          queue.addAll(memberOf.getOrDefault(group, List.of()));
        }
      }
      return seen;
    }

    /** AD's filter forms the connector uses, turned into ones the in-memory server evaluates. */
    Filter rewrite(Filter filter) throws LDAPException {
      List<Filter> parts = new ArrayList<>();
      switch (filter.getFilterType()) {
        case Filter.FILTER_TYPE_AND:
        case Filter.FILTER_TYPE_OR:
          for (Filter component : filter.getComponents()) {
            parts.add(rewrite(component));
          }
          return filter.getFilterType() == Filter.FILTER_TYPE_AND ? Filter.createANDFilter(parts)
              : Filter.createORFilter(parts);
        case Filter.FILTER_TYPE_NOT:
          return Filter.createNOTFilter(rewrite(filter.getNOTComponent()));
        case Filter.FILTER_TYPE_EQUALITY:
          String attribute = filter.getAttributeName();
          String value = filter.getAssertionValue();
          if (attribute.equalsIgnoreCase("objectSid") && value.startsWith("S-")) {
            return Filter.createEqualityFilter(attribute, sid(value));
          }
          if (attribute.equalsIgnoreCase("objectCategory") && !value.contains("=")) {
            // A short value becomes CN=<value> under the schema container as given, so
            // objectCategory=person matches users here but objectCategory=user matches nothing,
            // unlike AD, which maps a class name to that class's default category (user to
            // Person).
            return Filter.createEqualityFilter(attribute, "CN=" + value + ",CN=Schema,CN=Configuration," + baseDn);
          }
          return filter;
        case Filter.FILTER_TYPE_EXTENSIBLE_MATCH:
          if (IN_CHAIN.equals(filter.getMatchingRuleID()) && "member".equalsIgnoreCase(filter.getAttributeName())) {
            // the groups holding the DN directly or through nested groups
            for (DN group : closure(memberOf.getOrDefault(new DN(filter.getAssertionValue()), List.of()))) {
              parts.add(Filter.createEqualityFilter("distinguishedName", group.toString()));
            }
            return Filter.createORFilter(parts);
          }
          // Only member with the in-chain rule is expanded; an in-chain filter on any other
          // attribute, such as memberOf, passes through unchanged, whereas AD evaluates the rule
          // on other DN attributes too.
          return filter;
        default:
          return filter;
      }
    }
  }

  private class ActiveDirectoryBehaviour extends InMemoryOperationInterceptor {

    /** user@DOMAIN, user@dns.name and DOMAIN\\user bind as the user's entry. */
    @Override
    public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
      reloadIfChanged();
      SimpleBindRequest bind = request.getRequest();
      String name = bind.getBindDN();
      int at = name.indexOf('@');
      int slash = name.indexOf('\\');
      if (at < 0 && slash < 0) {
        return;
      }
      Domain d = domain;
      String account = at >= 0 ? name.substring(0, at) : name.substring(slash + 1);
      String realm = at >= 0 ? name.substring(at + 1) : name.substring(0, slash);
      String dn = realm.equalsIgnoreCase(d.name) || realm.equalsIgnoreCase(d.dns)
          ? d.dnByAccount.get(account.toLowerCase(Locale.ROOT)) : null;
      // an unknown account binds as an entry that does not exist: invalid credentials
      request.setRequest(new SimpleBindRequest(dn != null ? dn : "CN=Unknown," + d.baseDn,
          bind.getPassword().getValue(), bind.getControls()));
    }

    @Override
    public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
      reloadIfChanged();
      SearchRequest search = request.getRequest().duplicate();
      search.setFilter(domain.rewrite(search.getFilter()));
      List<String> attributes = new ArrayList<>();
      for (String attribute : search.getAttributes()) {
        attributes.add(attribute.replaceAll("(?i);binary$", ""));
      }
      search.setAttributes(attributes);
      request.setRequest(search);
    }

    /** objectSid and tokenGroups come back as ;binary; tokenGroups only to a base search; never a password. */
    @Override
    public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
      Entry entry = result.getSearchEntry().duplicate();
      entry.removeAttribute("userPassword");
      for (String binary : new String[]{"objectSid", "tokenGroups"}) {
        Attribute values = entry.getAttribute(binary);
        if (values != null) {
          entry.removeAttribute(binary);
          if (binary.equals("objectSid") || result.getRequest().getScope() == SearchScope.BASE) {
            entry.addAttribute(new Attribute(binary + ";binary", values.getValueByteArrays()));
          }
        }
      }
      result.setSearchEntry(entry);
    }
  }
}
