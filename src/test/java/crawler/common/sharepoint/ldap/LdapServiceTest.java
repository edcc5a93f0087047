/*
 * Runs LdapService against a local directory server loaded from stubs/farm.json, which is started
 * once for the whole class and stopped after it. Each test gets its service from the service
 * helper. The helper points the service at that server's port with the CORP domain and a search
 * base, then calls init. The tests check transitive group lookup in each read-group mode,
 * distinguished-name resolution, nested-group and member expansion, and that a wrong password
 * fails the auth check.
 */
package crawler.common.sharepoint.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.ldap.ActiveDirectoryServer;

/** LdapService's lookups against the AD stand-in built from the sample farm's domain. */
class LdapServiceTest {
  private static ActiveDirectoryServer ad;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the server take a free port; service() reads the actual port back through
    // port().
    ad = new ActiveDirectoryServer(Paths.get("stubs/farm.json"), 0);
    ad.start();
  }

  @AfterAll
  static void stop() {
    ad.stop();
  }

  private static LdapService service(String mode, String password) {
    SharepointPropertiesWrapper wrapper = new SharepointPropertiesWrapper();
    wrapper.username = "spcrawl";
    wrapper.password = password;
    wrapper.domain = "CORP";
    wrapper.ldapHost = "127.0.0.1";
    wrapper.ldapPort = ad.port();
    wrapper.ldapSearchBase = "DC=corp,DC=example";
    wrapper.ldapReadGroupType = mode;
    LdapService service = new LdapService(wrapper);
    // Called here so that every service the helper returns is ready for lookups; the tests never
    // call init themselves.
    service.init();
    return service;
  }

  /** alice is in developers (in engineers, in staff) and hr-team (in staff); her primary group is Domain Users. */
  @ParameterizedTest
  @CsvSource({"TOKEN_GROUPS,true", "IN_CHAIN,false", "RECURSIVE,true"})
  void findsTransitiveGroupsInEveryMode(String mode, boolean withPrimaryGroup) {
    LdapService service = service(mode, "Crawl-Pass-1");
    Set<String> expected = new HashSet<>(Set.of("CORP\\DEVELOPERS", "CORP\\ENGINEERS", "CORP\\STAFF", "CORP\\HR-TEAM"));
    // Only TOKEN_GROUPS and RECURSIVE are expected to report the primary group; the IN_CHAIN
    // expectation leaves it out.
    if (withPrimaryGroup) {
      expected.add("CORP\\DOMAIN USERS");
    }
    assertEquals(expected, service.findAdGroups("alice", false).stream().map(g -> g.nameInAcl)
        .collect(Collectors.toSet()));
    // An account that does not exist yields an empty list rather than null or an exception.
    assertEquals(List.of(), service.findAdGroups("nobody", false));
    service.close();
  }

  @Test
  void resolvesGroupDnsNestedGroupsAndMembers() throws Exception {
    LdapService service = service("TOKEN_GROUPS", "Crawl-Pass-1");
    String staff = service.getDistinguishedName("CORP\\staff");
    assertEquals("CN=staff,CN=Users,DC=corp,DC=example", staff);
    List<Group> nested = new ArrayList<>();
    // Only the third argument is checked: it should collect every group nested under staff at any
    // depth. Names keep the case stored in the directory, unlike the upper-cased names
    // findAdGroups returns.
    service.getADGroupMembers(staff, new ArrayList<>(), nested, null);
    assertEquals(Set.of("CORP\\engineers", "CORP\\developers", "CORP\\hr-team"),
        nested.stream().map(g -> g.nameInAcl).collect(Collectors.toSet()));
    // Members already carry the SP_ALLOW_USER_ prefix in nameInAcl, and a bare group name without
    // a domain still resolves to a DN.
    assertEquals(Set.of("SP_ALLOW_USER_CORP\\alice", "SP_ALLOW_USER_CORP\\carol"),
        service.getGroupUsers(service.getDistinguishedName("developers")).stream().map(u -> u.nameInAcl)
            .collect(Collectors.toSet()));
    service.close();
    // A separate service built with a wrong password reports false from testAuth instead of
    // throwing.
    assertFalse(service("TOKEN_GROUPS", "Wrong-Pass").testAuth());
  }
}
