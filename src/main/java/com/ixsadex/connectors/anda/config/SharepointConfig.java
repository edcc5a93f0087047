/*
 * Describes, through annotations alone, the settings form of the on-premises SharePoint connector
 * to the pipeline's schema layer. The outer class carries the type id, title, description and
 * category, plus two fields whose definitions are taken from shared classes. The nested
 * SharepointProps declares the connector's own keys, most of them named "f." plus a constant, and
 * arranges them and inherited keys into labelled groups. Keys shared with SharePoint Online are
 * built from constants statically imported from SharepointOnlineConfig, so both schemas spell them
 * the same way. The only method, getProperties, hands out the nested holder.
 */
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.connectors.anda.ProxyConfig;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

import java.util.List;

import static com.ixsadex.connectors.anda.config.SharepointOnlineConfig.*;

/**
 * Schema of the on-premises SharePoint type. The keys it shares with SharePoint Online take their
 * names, titles and defaults from SharepointOnlineConfig.
 */
@SchemaPropertyOverrides(values = {
        @SchemaPropertyOverride(field = "category", defaultValue = SharepointConfig.CATEGORY),
        @SchemaPropertyOverride(field = "type_description", defaultValue = SharepointConfig.DESCRIPTION)
})
@Schema(title = SharepointConfig.TITLE,
        type = SharepointConfig.TYPE,
        description = SharepointConfig.DESCRIPTION)
public class SharepointConfig extends BaseConfig {
    // Annotation attributes accept only compile-time constants, which is why every value the
    // annotations use is a static final String literal; TYPE becomes the schema's type id.
    public static final String TYPE = "sharepoint";

    public static final String TITLE = "Sharepoint";

    // Serves twice: as the schema description, and through the class-level override as the default
    // of the inherited type_description key.
    public static final String DESCRIPTION = "A crawler for Sharepoint 2010 and 2013 sites, lists, and libraries.";

    // Default of the inherited category key, applied by the class-level override.
    public static final String CATEGORY = "Repository";

    // The username property below takes this description, qualified with SharepointConfig., while
    // its name and title still come from SharepointOnlineConfig.
    public static final String SP_USERNAME_DESCRIPTION = "Name of a Sharepoint user who has the required permissions to access Sharepoint via the SOAP API.";

    // Used the same way for the domain key; of that property, only the description differs from
    // the Online schema.
    public static final String SP_DOMAIN_DESCRIPTION = "NETBIOS domain of the Sharepoint crawl account; required for security trimming. Example: EXAMPLECORP";

    // A string because annotation defaults are strings; it is the default of the hidden
    // sharepointOnline property further down.
    public static final String SP_SHAREPOINT_ONLINE_DEFAULT = "false";

    // Key stem only: the schema name is "f." plus this, f.firstLoginUrl, and the Authentication
    // group lists that same string.
    public static final String SP_FIRST_LOGIN_URL = "firstLoginUrl";
    public static final String SP_FIRST_LOGIN_URL_TITLE = "First login URL";
    public static final String SP_FIRST_LOGIN_URL_DESCRIPTION = "A URL requested once before crawling to obtain the FedAuth cookie, for Sharepoint farms that sign users in through claims-based authentication.";

    // Key stem of f.bulkStartLinks; the property is declared as one String holding a link per
    // line, not as a list.
    public static final String SP_BULK_START_LINKS = "bulkStartLinks";
    public static final String SP_BULK_START_LINKS_TITLE = "Bulk start links";
    public static final String SP_BULK_START_LINKS_DESCRIPTION = "More start links, one per line; they are added to the start links above.";

    // Stems of the Kerberos keys; each gets the "f." prefix where its property is declared below,
    // e.g. f.kerberosSpn.
    public static final String KERBEROS_ENABLED = "kerberosEnabled";
    public static final String KERBEROS_LOGIN_CONTEXT_NAME = "kerberosLoginContextName";
    public static final String KERBEROS_SPN = "kerberosSpn";
    public static final String KERBEROS_PRINCIPAL = "kerberosPrincipal";
    public static final String KERBEROS_KEYTAB_FILE = "kerberosKeytabFile";
    public static final String KERBEROS_KEYTAB_BASE64 = "kerberosKeytabBase64";
    public static final String KERBEROS_PASSWORD = "kerberosPassword";

    // parserId's definition is looked up on CommonSchemaPropertyMetadata instead of being declared
    // here.
    @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private String parserId;

    // Holds the connector's settings; it is typed as the nested class, so getProperties can return
    // it without a cast.
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private SharepointProps properties;

    // Groups sort keys into labelled sections. Keys declared in this class are listed through the
    // same constants their SchemaProperty names use, so renaming a constant moves both together;
    // plain names such as includeRegexes or chunkSize are keys defined in the base or common
    // classes. The overrides that follow make startLinks required, with this connector's
    // description, and turn f.index_items_discarded on by default.
    @SchemaPropertyGroups({
            // Despite its label, this group also holds the time-out, debugging, XML handling,
            // proxy, first-login and bulk link settings.
            @SchemaPropertyGroup(label = "Authentication", properties = {
                    "f." + SP_USERNAME_PROP,
                    "f." + SP_PASSWORD_PROP,
                    "f." + SP_DOMAIN_PROP,
                    "f." + SP_AVOID_SSL_HOSTNAME_VERIFICATION,
                    "f." + SP_SERVICES_TIMEOUT,
                    "f." + SP_ENABLE_HTTP_HEADERS_DEBUGGING,
                    "f." + SP_REMOVE_PREPENDED_IDS,
                    "f." + SP_LOG_SHAREPOINT_XML,
                    "f." + SP_REPLACE_INVALID_XML_ENTITIES,
                    "f." + ProxyConfig.PROXY_TYPE,
                    "f." + ProxyConfig.PROXY_HOST,
                    "f." + ProxyConfig.PROXY_PORT,
                    "f." + SP_FIRST_LOGIN_URL,
                    "f." + SP_BULK_START_LINKS
            }),
            @SchemaPropertyGroup(label = "Security Trimming", properties = {
                    "enable_security_trimming"
            }),
            @SchemaPropertyGroup(label = "Limit Documents", properties = {
                    "includeRegexes",
                    "excludeRegexes",
                    "includeExtensions",
                    "excludeExtensions",
                    "depth",
                    "maxItems",
                    "f." + MAX_SIZE_BYTES_PROP,
                    "f." + MIN_SIZE_BYTES_PROP,
                    "delete",
                    "deleteErrorsAfter",
                    "f.index_items_discarded"
            }),
            @SchemaPropertyGroup(label = "Dedupe", properties = {
                    "dedupe",
                    "dedupeSaveSignature",
                    "dedupeField",
                    "dedupeScript"
            }),
            @SchemaPropertyGroup(label = "Recrawl Rules", properties = {
                    "refreshAll",
                    "refreshStartLinks",
                    "refreshErrors",
                    "refreshOlderThan",
                    "refreshIDPrefixes",
                    "refreshIDRegexes",
                    "refreshScript",
                    "forceRefresh"
            }),
            @SchemaPropertyGroup(label = "Crawl Performance", properties = {
                    "chunkSize",
                    "fetchThreads",
                    "fetchDelayMS",
                    "emitThreads",
                    "retryEmit",
                    "failFastOnStartLinkFailure",
                    "parserRetryCount",
                    "f." + ENABLE_RETRY,
                    "f." + RETRY_ATTEMPTS
            }),
            @SchemaPropertyGroup(label = "Crawl History", properties = {
                    "crawlDBType",
                    "commitAfterItems",
                    "indexCrawlDBToSolr"
            }),
            @SchemaPropertyGroup(label = "Field Mapping", properties = {
                    "initial_mapping"
            }),
    })
    @SchemaPropertyOverrides(values = {
            @SchemaPropertyOverride(field = "startLinks", description = START_LINKS_DESCRIPTION, required = true),
            @SchemaPropertyOverride(field = "f.index_items_discarded", defaultValue = "true")
    })
    private static class SharepointProps extends AndaBaseProps {

        // Like the other SchemaPropertyRef fields below, its definition is looked up on
        // AndaCommonProps; this class only adds the field to the block.
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private SharepointSecurityTrimmingProps enableSecurityTrimming;

        // The four include and exclude filters are shared definitions, and all four sit in the
        // Limit Documents group.
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> excludeExtensions;

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> excludeRegexes;

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> includeExtensions;

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> includeRegexes;

        // Shared definitions that appear in none of the groups above.
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private String rewriteLinkScript;

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean diagnosticMode;

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean trackEmbeddedIDs;

        // Marked required, as the password below is; the key name f. plus SP_USERNAME_PROP is the
        // one the Online schema uses too.
        @SchemaProperty(name = "f." + SP_USERNAME_PROP, title = SP_USERNAME_TITLE, description = SharepointConfig.SP_USERNAME_DESCRIPTION, required = true)
        private String username;

        // The secret hint marks the value as a credential in the schema, like the keytab and
        // Kerberos password further down.
        @SchemaProperty(name = "f." + SP_PASSWORD_PROP, title = SP_PASSWORD_TITLE, description = SP_PASSWORD_DESCRIPTION, required = true, hints = {"secret"})
        private String password;

        // Not required: a blank domain is allowed here.
        @SchemaProperty(name = "f." + SP_DOMAIN_PROP, title = SP_DOMAIN_TITLE, description = SharepointConfig.SP_DOMAIN_DESCRIPTION)
        private String domain;

        // Byte limits whose defaults come from SharepointOnlineConfig; both are listed under Limit
        // Documents rather than Authentication.
        @SchemaProperty(name = "f." + MAX_SIZE_BYTES_PROP, title = MAX_SIZE_BYTES_TITLE, description = MAX_SIZE_BYTES_DESCRIPTION, defaultValue = MAX_SIZE_BYTES_DEFAULT)
        private Integer maxSizeBytes;

        @SchemaProperty(name = "f." + MIN_SIZE_BYTES_PROP, title = MIN_SIZE_BYTES_TITLE, description = MIN_SIZE_BYTES_DESCRIPTION, defaultValue = MIN_SIZE_BYTES_DEFAULT)
        private Integer minSizeBytes;

        // Its default, like those of the advanced switches that follow, is taken from
        // SharepointOnlineConfig, so both connectors start from the same value.
        @SchemaProperty(name = "f." + SP_AVOID_SSL_HOSTNAME_VERIFICATION, title = SP_AVOID_SSL_HOSTNAME_VERIFICATION_TITLE, description = SP_AVOID_SSL_HOSTNAME_VERIFICATION_DESCRIPTION, defaultValue = SP_AVOID_SSL_HOSTNAME_VERIFICATION_DEFAULT)
        private Boolean avoidSslHostnameVerification;

        // Typed Long, unlike the Integer size limits; the advanced hint places it among the
        // advanced settings.
        @SchemaProperty(name = "f." + SP_SERVICES_TIMEOUT, title = SP_SERVICES_TIMEOUT_TITLE, description = SP_SERVICES_TIMEOUT_DESCRIPTION, defaultValue = SP_SERVICES_TIMEOUT_DEFAULT, hints = {"advanced"})
        private Long sharepointServicesTimeout;

        @SchemaProperty(name = "f." + SP_ENABLE_HTTP_HEADERS_DEBUGGING, title = SP_ENABLE_HTTP_HEADERS_DEBUGGING_TITLE, description = SP_ENABLE_HTTP_HEADERS_DEBUGGING_DESCRIPTION, defaultValue = SP_ENABLE_HTTP_HEADERS_DEBUGGING_DEFAULT, hints = {"advanced"})
        private Boolean enableHttpHeadersDebugging;

        @SchemaProperty(name = "f." + SP_REMOVE_PREPENDED_IDS, title = SP_REMOVE_PREPENDED_IDS_TITLE, description = SP_REMOVE_PREPENDED_IDS_DESCRIPTION, defaultValue = SP_REMOVE_PREPENDED_IDS_DEFAULT, hints = {"advanced"})
        private Boolean removePrependedIds;

        @SchemaProperty(name = "f." + SP_LOG_SHAREPOINT_XML, title = SP_LOG_SHAREPOINT_XML_TITLE, description = SP_LOG_SHAREPOINT_XML_DESCRIPTION, defaultValue = SP_LOG_SHAREPOINT_XML_DEFAULT, hints = {"advanced"})
        private Boolean logSharepointXml;

        // Turns on rewriting of character references in responses before they are parsed; the
        // default again comes from SharepointOnlineConfig.
        @SchemaProperty(name = "f." + SP_REPLACE_INVALID_XML_ENTITIES, title = SP_REPLACE_INVALID_XML_ENTITIES_TITLE, description = SP_REPLACE_INVALID_XML_ENTITIES_DESCRIPTION, defaultValue = SP_REPLACE_INVALID_XML_ENTITIES_DEFAULT, hints = {"advanced"})
        private Boolean replaceInvalidXmlEntities;

        // Hidden and false: tells the shared fetcher and filter code that this is on premises.
        @SchemaProperty(name = "f." + SP_SHAREPOINT_ONLINE, title = SP_SHAREPOINT_ONLINE_TITLE, defaultValue = SharepointConfig.SP_SHAREPOINT_ONLINE_DEFAULT, hints = {"hidden"})
        private Boolean sharepointOnline;

        // The IntegerProperty bounds admit 0 to 4: minimum 0 is inclusive and maximum 5 is
        // exclusive, so a value of 5 is out of range.
        @SchemaProperty(name = "parserRetryCount", description = "The maximum number of times the configured parser will try getting content before giving up", title = "Max Parser Retries", defaultValue = "0")
        @IntegerProperty(minimum = 0, maximum = 5, exclusiveMaximum = true)
        private Integer parserRetryCount;

        // Hidden, with its default from ProxyConfig; the host and port below stay visible.
        @SchemaProperty(title = ProxyConfig.PROXY_TYPE_TITLE, name = "f." + ProxyConfig.PROXY_TYPE, description = ProxyConfig.PROXY_TYPE_DESC, defaultValue = ProxyConfig.PROXY_TYPE_DEFAULT, hints = {"hidden"})
        private String proxyType;

        @SchemaProperty(title = ProxyConfig.PROXY_HOST_TITLE, name = "f." + ProxyConfig.PROXY_HOST, description = ProxyConfig.PROXY_HOST_DESC)
        private String proxyHost;

        // An Integer, so "no port" is a null value rather than 0.
        @SchemaProperty(title = ProxyConfig.PROXY_PORT_TITLE, name = "f." + ProxyConfig.PROXY_PORT, description = ProxyConfig.PROXY_PORT_DESC)
        private Integer proxyPort;

        @SchemaProperty(name = "f." + SP_FIRST_LOGIN_URL, title = SP_FIRST_LOGIN_URL_TITLE, description = SP_FIRST_LOGIN_URL_DESCRIPTION)
        private String firstLoginUrl;

        @SchemaProperty(name = "f." + SP_BULK_START_LINKS, title = SP_BULK_START_LINKS_TITLE, description = SP_BULK_START_LINKS_DESCRIPTION)
        private String bulkStartLinks;

        // Kerberos is off by default; none of the Kerberos keys that follow is marked required, so
        // the schema accepts any combination of them.
        @SchemaProperty(name = "f." + KERBEROS_ENABLED, title = "Kerberos", description = "Authenticate to Sharepoint with Kerberos (SPNEGO) instead of NTLM.", defaultValue = "false", hints = {"advanced"})
        private Boolean kerberosEnabled;

        @SchemaProperty(name = "f." + KERBEROS_LOGIN_CONTEXT_NAME, title = "Kerberos login context name", description = "Name of the JAAS login context to use for Kerberos.", hints = {"advanced"})
        private String kerberosLoginContextName;

        @SchemaProperty(name = "f." + KERBEROS_SPN, title = "Kerberos service principal name", description = "Service principal name of the Sharepoint web application. Example: HTTP@sharepoint.corp.example", hints = {"advanced"})
        private String kerberosSpn;

        @SchemaProperty(name = "f." + KERBEROS_PRINCIPAL, title = "Kerberos principal", description = "Kerberos principal of the crawl account. Example: crawler@CORP.EXAMPLE", hints = {"advanced"})
        private String kerberosPrincipal;

        @SchemaProperty(name = "f." + KERBEROS_KEYTAB_FILE, title = "Kerberos keytab file", description = "Path of the keytab file of the Kerberos principal.", hints = {"advanced"})
        private String kerberosKeytabFile;

        // Carries the secret hint as well, since the keytab holds key material just as the
        // password does.
        @SchemaProperty(name = "f." + KERBEROS_KEYTAB_BASE64, title = "Kerberos keytab (base64)", description = "The keytab of the Kerberos principal, base64 encoded; used instead of a keytab file.", hints = {"advanced", "secret"})
        private String kerberosKeytabBase64;

        @SchemaProperty(name = "f." + KERBEROS_PASSWORD, title = "Kerberos password", description = "Password of the Kerberos principal; used when no keytab is given.", hints = {"advanced", "secret"})
        private String kerberosPassword;

        // Retry switch and attempt count, with defaults from SharepointOnlineConfig; both are
        // listed in the Crawl Performance group.
        @SchemaProperty(title = ENABLE_RETRY_TITLE, name = "f." + ENABLE_RETRY, description = ENABLE_RETRY_DESC, defaultValue = ENABLE_RETRY_DEFAULT)
        private Boolean enableRetries;

        @SchemaProperty(title = RETRY_ATTEMPTS_TITLE, name = "f." + RETRY_ATTEMPTS, description = RETRY_ATTEMPTS_DESC, defaultValue = RETRY_ATTEMPTS_DEFAULT)
        private Integer retryAttempts;

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean indexDiscardedItems;
    }

    // Covariant override that returns the nested type. Nothing in this class assigns properties,
    // so the value is whatever was set on the field from outside, and null if nothing was.
    @Override
    public SharepointProps getProperties() {
        return properties;
    }
}
