package crawler.common.sharepoint.ldap;

import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;

import java.util.Hashtable;

import javax.naming.Context;

import org.apache.commons.lang.StringUtils;

public class LdapUtil
{

	/**
	 * Method to create a new {@link Hashtable} instance prepopulated with the Active Directory values via
	 * {@link SharepointPropertiesWrapper} values
	 * 
	 * @param sharepointPropertiesWrapper
	 *            {@link SharepointPropertiesWrapper} instance
	 * @return a {@link Hashtable} with all the AD-related values prepopulated
	 */
	public static Hashtable<String, String> buildLdapEnv(final SharepointPropertiesWrapper sharepointPropertiesWrapper)
	{
		final Hashtable<String, String> environment = new Hashtable<>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		environment.put(Context.SECURITY_AUTHENTICATION, "simple");
		environment.put(Context.PROVIDER_URL, sharepointPropertiesWrapper.getLdapUrl());
		// Referrals are followed only when ldapFollowReferrals is set; otherwise they are ignored.
		environment.put(Context.REFERRAL, sharepointPropertiesWrapper.ldapFollowReferrals
				? "follow"
				: "ignore");

		// The AD credentials are used only for SharePoint Online and only when both the AD
		// username and password are non-blank; any other case falls back to username@domain with
		// the plain password.
		if (sharepointPropertiesWrapper.sharepointOnline
				&& StringUtils.isNotBlank(sharepointPropertiesWrapper.adUsername)
				&& StringUtils.isNotBlank(sharepointPropertiesWrapper.adPassword))
		{
			// Qualify the AD username with the domain when it has none
			String adUsername = sharepointPropertiesWrapper.adUsername;
			// A username such as "jdoe" becomes "jdoe@" plus the domain, while "jdoe@corp" is kept
			// as it is.
			if (!sharepointPropertiesWrapper.adUsername.contains("@"))
				adUsername = adUsername + "@" + sharepointPropertiesWrapper.domain;
			environment.put(Context.SECURITY_PRINCIPAL, adUsername);
			environment.put(Context.SECURITY_CREDENTIALS, sharepointPropertiesWrapper.adPassword);
		}
		else
		{
			// The domain is always appended here, even when username already holds an "@".
			environment.put(Context.SECURITY_PRINCIPAL,
					sharepointPropertiesWrapper.username + "@" + sharepointPropertiesWrapper.domain);
			environment.put(Context.SECURITY_CREDENTIALS, sharepointPropertiesWrapper.password);
		}
		return environment;
	}

}
