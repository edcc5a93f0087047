/*
 * Mutable holder of connection, authentication, LDAP, proxy, cache and retry settings for the
 * SharePoint crawler, filled field by field or through the all-arguments constructor. Readers use
 * the public fields directly. getLdapUrl derives a directory URL from the three LDAP fields, and
 * SharepointResponseWrapper reads servicesTimeout as its wait limit in milliseconds.
 */
package crawler.common.sharepoint.wrapper;

import com.ixsadex.connectors.spnego.SpnegoAuth;

import org.apache.cxf.transports.http.configuration.ProxyServerType;

public class SharepointPropertiesWrapper {
    public String username;
    public String password;
    public String domain;
    public boolean avoidSslHostnameVerification;
    /**
     * Milliseconds: SharepointResponseWrapper.waitForResponse passes it to a latch await with
     * TimeUnit.MILLISECONDS.
     */
    public long servicesTimeout;
    public boolean securityTrimming;
    public String[] startLinks;
    public boolean diagnosticMode;
    public boolean logSoapMessages;
    public boolean replaceInvalidXmlEntities;


    public String ldapHost;
    public int ldapPort;
    public String ldapSearchBase;
    public String ldapReadGroupType;
    public boolean ldapSsl;
    public boolean ldapFollowReferrals;
    public boolean enableHttpHeadersDebugging;
    public boolean removePrePendedIds;

    public boolean spSecurityTrimming;

    public boolean sharepointOnline;

    public ProxyServerType proxyType;
    public String proxyHost;
    public Integer proxyPort;

    public String adUsername;
    public String adPassword;
    public String dnsSuffix;
    public Long loginCookieRefreshRateMs;
    public String firstLoginUrl;
    public String firstLoginFedAuthCookieValue;

    public boolean useUserGroupCache;
    public String userGroupCacheCollectionName;

    public SpnegoAuth spnegoAuth;

    public String dsID;

    public boolean enableRetry;
    public int retryAttempts;

    /**
     * Leaves every field at its Java default (null, false or zero), so callers must assign
     * whatever they use.
     */
    public SharepointPropertiesWrapper() {
    }

    /**
     * Copies arguments one to one, except securityTrimming, which is combined with
     * spSecurityTrimming; firstLoginFedAuthCookieValue is not a parameter and stays null.
     */
    public SharepointPropertiesWrapper(String username, String password, String domain, boolean avoidSslHostnameVerification, long servicesTimeout, boolean securityTrimming, boolean spSecurityTrimming, String[] startLinks, boolean diagnosticMode, boolean logSoapMessages, boolean replaceInvalidXmlEntities, boolean sharepointOnline, String ldapHost, int ldapPort, String ldapReadGroupType, String ldapSearchBase, boolean ldapSsl, boolean ldapFollowReferrals, boolean enableHttpHeadersDebugging, boolean removePrePendedIds, String adUsername, String adPassword, String dnsSuffix, ProxyServerType proxyServerType, String proxyHost, Integer proxyPort, long loginCookieRefreshRateMs, String firstLoginUrl, boolean useUserGroupCache, String userGroupCacheCollectionName, SpnegoAuth spnegoAuth, String dsID, boolean enableRetry, int retryAttempts) {
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.avoidSslHostnameVerification = avoidSslHostnameVerification;
        this.servicesTimeout = servicesTimeout;
        // Trimming is on only when both flags are true: securityTrimming=true with
        // spSecurityTrimming=false stores false.
        this.securityTrimming = securityTrimming && spSecurityTrimming;
        this.spSecurityTrimming = spSecurityTrimming;
        this.startLinks = startLinks;
        this.diagnosticMode = diagnosticMode;
        this.logSoapMessages = logSoapMessages;

        this.ldapHost = ldapHost;
        this.ldapPort = ldapPort;
        this.ldapReadGroupType = ldapReadGroupType;
        this.ldapSearchBase = ldapSearchBase;
        this.ldapSsl = ldapSsl;
        this.enableHttpHeadersDebugging = enableHttpHeadersDebugging;
        this.removePrePendedIds = removePrePendedIds;
        this.replaceInvalidXmlEntities=replaceInvalidXmlEntities;
        this.ldapFollowReferrals = ldapFollowReferrals;

        this.sharepointOnline = sharepointOnline;

        // The primitive long argument is boxed, so this Long is never null after this constructor,
        // unlike after the no-argument one.
        this.loginCookieRefreshRateMs = loginCookieRefreshRateMs;
        this.adUsername = adUsername;
        this.adPassword = adPassword;
        this.dnsSuffix = dnsSuffix;

        this.proxyType = proxyServerType;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.firstLoginUrl = firstLoginUrl;

        this.useUserGroupCache = useUserGroupCache;
        this.userGroupCacheCollectionName = userGroupCacheCollectionName;
        this.spnegoAuth = spnegoAuth;
        this.dsID = dsID;
        this.enableRetry = enableRetry;
        this.retryAttempts = retryAttempts;
    }

    public String getLdapUrl() {
        String res;
        if (this.ldapSsl) {
            res = "ldaps://";
        } else {
            res = "ldap://";
        }
        res = res + this.ldapHost;
        // Zero or negative ports, including the int default left by the no-argument constructor,
        // keep the port out of the URL.
        if (this.ldapPort > 0) {
            res = res + ":" + this.ldapPort;
        }
        return res;
    }
}
