/*
 * Checks the JNDI environment that LdapUtil.buildLdapEnv derives from the properties: which
 * account binds, how referrals are handled and which provider URL is used. The same wrapper is
 * rebuilt after switching to SharePoint Online to show the credentials being swapped.
 */
package crawler.common.sharepoint.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;

import java.util.Hashtable;

import javax.naming.Context;

import org.junit.jupiter.api.Test;

class LdapUtilTest {

  @Test
  void bindsAsTheCrawlAccountOnPremisesAndAsTheAdAccountOnline() {
    SharepointPropertiesWrapper wrapper = new SharepointPropertiesWrapper();
    wrapper.username = "crawler";
    wrapper.password = "secret";
    wrapper.domain = "CORP";
    wrapper.adUsername = "adreader";
    wrapper.adPassword = "adsecret";
    wrapper.ldapHost = "localhost";
    wrapper.ldapPort = 3389;

    Hashtable<String, String> env = LdapUtil.buildLdapEnv(wrapper);
    // On premises the principal is username@domain, here crawler@CORP.
    assertEquals("crawler@CORP", env.get(Context.SECURITY_PRINCIPAL));
    assertEquals("secret", env.get(Context.SECURITY_CREDENTIALS));
    assertEquals("ignore", env.get(Context.REFERRAL));
    assertEquals(wrapper.getLdapUrl(), env.get(Context.PROVIDER_URL));

    wrapper.sharepointOnline = true;
    wrapper.ldapFollowReferrals = true;
    env = LdapUtil.buildLdapEnv(wrapper);
    // With sharepointOnline set, adUsername and adPassword replace the crawl account, still
    // suffixed with the domain. ldapFollowReferrals turns "ignore" into "follow".
    assertEquals("adreader@CORP", env.get(Context.SECURITY_PRINCIPAL));
    assertEquals("adsecret", env.get(Context.SECURITY_CREDENTIALS));
    assertEquals("follow", env.get(Context.REFERRAL));

    // An adUsername that already contains @ is used unchanged, with no domain appended.
    wrapper.adUsername = "adreader@corp.example";
    assertEquals("adreader@corp.example", LdapUtil.buildLdapEnv(wrapper).get(Context.SECURITY_PRINCIPAL));
  }
}
