/*
 * Checks that each principal becomes an allow term required in acls_ss and a deny term excluded
 * from it, named SP, then ALLOW or DENY, then type and name, with the group listed before the user
 * although it was added second.
 */
package com.ixsadex.connectors.anda;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixsadex.connectors.security.Principal;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SharepointAclProcessorTest {

  @Test
  void principalsBecomeEscapedAllowAndDenyTermsOfTheCrawledAcls() {
    Set<Principal> principals = new LinkedHashSet<>();
    principals.add(new Principal("CORP\\BOB", "USER"));
    principals.add(new Principal("CORP\\DOMAIN USERS", "GROUP"));

    String filter = new SharepointAclProcessor("acls_ss", "SP").buildSearchFilter(principals).getFilter();

    // Backslashes are doubled and the space is escaped, so CORP\BOB becomes CORP\\BOB.
    assertEquals("+acls_ss:(SP_ALLOW_GROUP_CORP\\\\DOMAIN\\ USERS OR SP_ALLOW_USER_CORP\\\\BOB)"
        + " -acls_ss:(SP_DENY_GROUP_CORP\\\\DOMAIN\\ USERS OR SP_DENY_USER_CORP\\\\BOB)", filter);
  }
}
