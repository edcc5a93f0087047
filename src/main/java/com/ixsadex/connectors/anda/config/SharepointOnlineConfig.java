/*
 * Describes the settings of a SharePoint Online crawler as an annotated schema. The string
 * constants hold every property name, title, description and default, because annotation
 * attributes accept only compile-time constants. The private nested props class declares each
 * "f."-prefixed property with @SchemaProperty, places those and inherited or referenced properties
 * into labelled UI groups, and overrides a few inherited settings. The outer class names the
 * schema type, adds category overrides, and exposes the nested props through getProperties.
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
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

import java.util.List;

/**
 * Class-level overrides set the defaults of the inherited category and type_description fields to
 * this connector's CATEGORY and DESCRIPTION constants, so every saved config of this type starts
 * with "Repository" as its category.
 */
@SchemaPropertyOverrides(values = {
        @SchemaPropertyOverride(field = "category", defaultValue = SharepointOnlineConfig.CATEGORY),
        @SchemaPropertyOverride(field = "type_description", defaultValue = SharepointOnlineConfig.DESCRIPTION)
})
@Schema(title = SharepointOnlineConfig.TITLE,
        type = SharepointOnlineConfig.TYPE,
        description = SharepointOnlineConfig.DESCRIPTION)
public class SharepointOnlineConfig extends BaseConfig {
    // Type identifier written into the schema; the dotted form "sharepoint.online" differs from
    // the underscore form of the hidden sharepoint_online property further down.
    public static final String TYPE = "sharepoint.online";

    public static final String TITLE = "Sharepoint Online";

    public static final String DESCRIPTION = "A crawler for Sharepoint online";

    public static final String CATEGORY = "Repository";

    // Used only by the startLinks override on the nested props class, which also marks startLinks
    // as required; the two URL shapes in the text are the list and library forms accepted as start
    // links.
    public static final String START_LINKS_DESCRIPTION = "Sharepoint Sites, Sharepoint Lists e.g. http(s)://<site_url>/Lists/<list_name>/AllItems.aspx and Sharepoint Libraries e.g. http(s)://<site_url>/<library_name>/Forms/AllItems.aspx are allowed.";

    // Each block of constants below follows one pattern: a bare property name, then its title,
    // description and usually a default; the nested class adds the "f." prefix when it builds the
    // schema name.
    public static final String SP_USERNAME_PROP = "username";
    public static final String SP_USERNAME_TITLE = "Sharepoint username";
    public static final String SP_USERNAME_DESCRIPTION = "Name of a Sharepoint user who has the required permissions to access Sharepoint via the SOAP API. This user must be registered with the Sharepoint Online authentication server; it is not necessarily the same as the user in Active Directory or LDAP.";

    public static final String SP_PASSWORD_PROP = "password";
    public static final String SP_PASSWORD_TITLE = "Sharepoint password";
    public static final String SP_PASSWORD_DESCRIPTION = "Password for the Sharepoint user.";

    // Unlike most names here this one is camelCase, and the nested class exposes it as
    // f.loginCookieRefreshRateMs, so the group entry and the property must keep the same spelling.
    public static final String SP_LOGIN_COOKIE_REFRESH_RATE_MS = "loginCookieRefreshRateMs";
    public static final String SP_LOGIN_COOKIE_REFRESH_RATE_MS_TITLE = "SharePoint Online Cookie Refresh Rate (ms)";
    public static final String SP_LOGIN_COOKIE_REFRESH_RATE_MS_DESCRIPTION = "The amount of time in milliseconds to re-use a SharePoint online cookie until fetching a new one. Ideally this will be set to a small bit less thank the max of the Cookies.";
    // 120000 ms is 120 seconds, or two minutes, before a login cookie is replaced.
    public static final String SP_LOGIN_COOKIE_REFRESH_RATE_MS_DEFAULT = "120000";

    public static final String SP_AD_USERNAME_PROP = "adUsername";
    public static final String SP_AD_USERNAME_TITLE = "Active Directory Username";
    public static final String SP_AD_USERNAME_DESCRIPTION = "The active directory account username.";

    public static final String SP_AD_PASSWORD_PROP = "adPassword";
    public static final String SP_AD_PASSWORD_TITLE = "Active Directory Password";
    public static final String SP_AD_PASSWORD_DESCRIPTION = "The active directory account password.";

    public static final String SP_DOMAIN_PROP = "domain";
    public static final String SP_DOMAIN_TITLE = "NetBIOS domain";
    public static final String SP_DOMAIN_DESCRIPTION = "NETBIOS domain for the SharePoint crawl account. Example: EXAMPLECORP";

    public static final String SP_DNS_SUFFIX_PROP = "dnsSuffix";
    public static final String SP_DNS_SUFFIX_TITLE = "Fully qualified domain name";
    public static final String SP_DNS_SUFFIX_DESCRIPTION = "The Default fully qualified domain for users. Example: corp.example";

    public static final String MAX_SIZE_BYTES_PROP = "maxSizeBytes";
    public static final String MAX_SIZE_BYTES_TITLE = "Maximum file size (bytes)";
    public static final String MAX_SIZE_BYTES_DESCRIPTION = "Maximum size, in bytes, of a document to crawl.";
    // 4194304 is 4 × 1024 × 1024, a 4 MiB ceiling, which fits well within the Integer type of
    // maxSizeBytes.
    public static final String MAX_SIZE_BYTES_DEFAULT = "4194304";

    public static final String MIN_SIZE_BYTES_PROP = "minSizeBytes";
    public static final String MIN_SIZE_BYTES_TITLE = "Minimum file size (bytes)";
    public static final String MIN_SIZE_BYTES_DESCRIPTION = "Minimum size, in bytes, of a document to crawl.";
    // A floor of 0 bytes; together with the 4 MiB default maximum, this is the default size window
    // for documents.
    public static final String MIN_SIZE_BYTES_DEFAULT = "0";

    // The property name is snake_case while the title below carries leading and trailing spaces;
    // both are used exactly as written in the schema.
    public static final String SP_AVOID_SSL_HOSTNAME_VERIFICATION = "avoid_ssl_hostname_verification";
    public static final String SP_AVOID_SSL_HOSTNAME_VERIFICATION_TITLE = " Avoid SSL hostname verification ";
    public static final String SP_AVOID_SSL_HOSTNAME_VERIFICATION_DESCRIPTION = "Enable this in cases when the CN on the SSL certificate does not match the host name of the server.";
    public static final String SP_AVOID_SSL_HOSTNAME_VERIFICATION_DEFAULT = "false";

    public static final String SP_SERVICES_TIMEOUT = "sharepoint_services_timeout";
    public static final String SP_SERVICES_TIMEOUT_TITLE = "Sharepoint services timeout";
    public static final String SP_SERVICES_TIMEOUT_DESCRIPTION = "Time in milliseconds to wait for a server response.";
    // 600000 ms is ten minutes of waiting for a response, held in the Long field
    // sharepointServicesTimeout.
    public static final String SP_SERVICES_TIMEOUT_DEFAULT = "600000";

    public static final String SP_ENABLE_HTTP_HEADERS_DEBUGGING = "enable_http_headers_debugging";
    public static final String SP_ENABLE_HTTP_HEADERS_DEBUGGING_TITLE = "Enable HTTP headers debugging";
    public static final String SP_ENABLE_HTTP_HEADERS_DEBUGGING_DESCRIPTION = "Prints DEBUG level information to the logs.";
    public static final String SP_ENABLE_HTTP_HEADERS_DEBUGGING_DEFAULT = "false";

    public static final String SP_REMOVE_PREPENDED_IDS = "remove_prepended_ids";
    public static final String SP_REMOVE_PREPENDED_IDS_TITLE = "Remove prepended IDs";
    public static final String SP_REMOVE_PREPENDED_IDS_DESCRIPTION = "If fields have been defined to include PrependIds, this option will remove those IDs before indexing.";
    // Defaults to true, unlike the other advanced flags in this file, which default to false.
    public static final String SP_REMOVE_PREPENDED_IDS_DEFAULT = "true";

    public static final String SP_LOG_SHAREPOINT_XML = "log_sharepoint_xml";
    public static final String SP_LOG_SHAREPOINT_XML_DEFAULT = "false";
    public static final String SP_LOG_SHAREPOINT_XML_TITLE = "Log Sharepoint Soap XML";
    public static final String SP_LOG_SHAREPOINT_XML_DESCRIPTION = "When analyzing Sharepoint crawls, it can be helpful to log the Soap XML messages between Fusion and Sharepoint. By selecting this, Sharepoint will log the xml of all messages to the connectors log.";

    public static final String SP_REPLACE_INVALID_XML_ENTITIES = "replace_invalid_xml_entities";
    public static final String SP_REPLACE_INVALID_XML_ENTITIES_DEFAULT = "false";
    public static final String SP_REPLACE_INVALID_XML_ENTITIES_TITLE = "Replace invalid xml entities";
    public static final String SP_REPLACE_INVALID_XML_ENTITIES_DESCRIPTION = "Replace invalid xml entities to avoid the error: \\\"Unmarshalling Error: Illegal character entity: expansion character ...\\\"";

    // Defaults to true and has only a title, since the nested class marks this property hidden and
    // never shows it to users.
    public static final String SP_SHAREPOINT_ONLINE = "sharepoint_online";
    public static final String SP_SHAREPOINT_ONLINE_DEFAULT = "true";
    public static final String SP_SHAREPOINT_ONLINE_TITLE = "Sharepoint Online";

    public static final String ENABLE_RETRY = "enable_retry";
    public static final String ENABLE_RETRY_TITLE = "Retry requests";
    public static final String ENABLE_RETRY_DESC = "Enable this to make the connector automatically try again if a request to sharepoint fails unexpectedly";
    // Works with RETRY_ATTEMPTS: the attempts count is described as applying only while this flag
    // is on.
    public static final String ENABLE_RETRY_DEFAULT = "true";

    public static final String RETRY_ATTEMPTS = "retry_attempts";
    public static final String RETRY_ATTEMPTS_TITLE = "Number of retries";
    public static final String RETRY_ATTEMPTS_DESC = "If Retry requests is enabled, this number determines how many times the connector should retry a request before giving up";
    // Default of 4 retries per failed request when retries are enabled.
    public static final String RETRY_ATTEMPTS_DEFAULT = "4";

    // The referenced class supplies this property's schema metadata, so no name or title is
    // declared here.
    @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
    private String parserId;

    // The field is typed as the private nested class, and getProperties returns it with that
    // narrower type.
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private SharepointProps properties;

    // Eight groups set the UI layout; each entry is a property name string, so entries built as
    // "f." plus a constant match the names declared below only while both use the same constant.
    // The overrides after the groups make startLinks and enable_security_trimming required, and
    // change the default of f.index_items_discarded to true.
    @SchemaPropertyGroups({
            // Besides credentials, this group also holds connection settings: cookie refresh, SSL
            // hostname checks, timeout, header debugging, prepended-ID removal and the three proxy
            // fields.
            @SchemaPropertyGroup(label = "Authentication", properties = {
                    "f." + SP_USERNAME_PROP,
                    "f." + SP_PASSWORD_PROP,
                    "f." + SP_AD_USERNAME_PROP,
                    "f." + SP_AD_PASSWORD_PROP,
                    "f." + SP_DOMAIN_PROP,
                    "f." + SP_DNS_SUFFIX_PROP,
                    "f." + SP_LOGIN_COOKIE_REFRESH_RATE_MS,
                    "f." + SP_AVOID_SSL_HOSTNAME_VERIFICATION,
                    "f." + SP_SERVICES_TIMEOUT,
                    "f." + SP_ENABLE_HTTP_HEADERS_DEBUGGING,
                    "f." + SP_REMOVE_PREPENDED_IDS,
                    "f.proxyType",
                    "f.proxyHost",
                    "f.proxyPort"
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
            @SchemaPropertyOverride(field = "enable_security_trimming", required = true),
            @SchemaPropertyOverride(field = "f.index_items_discarded", defaultValue = "true")
    })
    private static class SharepointProps extends AndaBaseProps {

        // Typed with a dedicated security-trimming props class rather than a Boolean, and its
        // definition comes from the shared common props class.
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private SharepointSecurityTrimmingProps enableSecurityTrimming;

        // These referenced list and flag fields carry no names of their own here; their
        // definitions come from the shared common props class.
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> excludeExtensions;

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> excludeRegexes;

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> includeExtensions;

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private List<String> includeRegexes;

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private String rewriteLinkScript;

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean diagnosticMode;

        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean trackEmbeddedIDs;

        // Required, together with the password below; the Active Directory credentials further
        // down are optional.
        @SchemaProperty(name = "f." + SP_USERNAME_PROP, title = SP_USERNAME_TITLE, description = SP_USERNAME_DESCRIPTION, required = true)
        private String username;

        // The "secret" hint is also put on adPassword, so both password fields receive the same
        // treatment.
        @SchemaProperty(name = "f." + SP_PASSWORD_PROP, title = SP_PASSWORD_TITLE, description = SP_PASSWORD_DESCRIPTION, required = true, hints = {"secret"})
        private String password;

        // Declared as Long to hold millisecond values such as the 120000 default.
        @SchemaProperty(name = "f." + SP_LOGIN_COOKIE_REFRESH_RATE_MS, title = SP_LOGIN_COOKIE_REFRESH_RATE_MS_TITLE, description = SP_LOGIN_COOKIE_REFRESH_RATE_MS_DESCRIPTION, defaultValue = SP_LOGIN_COOKIE_REFRESH_RATE_MS_DEFAULT)
        private Long loginCookieRefreshRateMs;

        @SchemaProperty(name = "f." + SP_AD_USERNAME_PROP, title = SP_AD_USERNAME_TITLE, description = SP_AD_USERNAME_DESCRIPTION)
        private String adUsername;

        @SchemaProperty(name = "f." + SP_AD_PASSWORD_PROP, title = SP_AD_PASSWORD_TITLE, description = SP_AD_PASSWORD_DESCRIPTION, hints = {"secret"})
        private String adPassword;

        @SchemaProperty(name = "f." + SP_DOMAIN_PROP, title = SP_DOMAIN_TITLE, description = SP_DOMAIN_DESCRIPTION)
        private String domain;

        // The Java field is named suffix, but the schema property is f.dnsSuffix, taken from
        // SP_DNS_SUFFIX_PROP.
        @SchemaProperty(name = "f." + SP_DNS_SUFFIX_PROP, title = SP_DNS_SUFFIX_TITLE, description = SP_DNS_SUFFIX_DESCRIPTION)
        private String suffix;

        // The default of 4194304 is given as a string because defaultValue takes a string
        // constant, while the field type is Integer.
        @SchemaProperty(name = "f." + MAX_SIZE_BYTES_PROP, title = MAX_SIZE_BYTES_TITLE, description = MAX_SIZE_BYTES_DESCRIPTION, defaultValue = MAX_SIZE_BYTES_DEFAULT)
        private Integer maxSizeBytes;

        @SchemaProperty(name = "f." + MIN_SIZE_BYTES_PROP, title = MIN_SIZE_BYTES_TITLE, description = MIN_SIZE_BYTES_DESCRIPTION, defaultValue = MIN_SIZE_BYTES_DEFAULT)
        private Integer minSizeBytes;

        @SchemaProperty(name = "f." + SP_AVOID_SSL_HOSTNAME_VERIFICATION, title = SP_AVOID_SSL_HOSTNAME_VERIFICATION_TITLE, description = SP_AVOID_SSL_HOSTNAME_VERIFICATION_DESCRIPTION, defaultValue = SP_AVOID_SSL_HOSTNAME_VERIFICATION_DEFAULT)
        private Boolean avoidSslHostnameVerification;

        // The "advanced" hint is shared by this property and the four that follow: header
        // debugging, prepended-ID removal, XML logging and entity replacement.
        @SchemaProperty(name = "f." + SP_SERVICES_TIMEOUT, title = SP_SERVICES_TIMEOUT_TITLE, description = SP_SERVICES_TIMEOUT_DESCRIPTION, defaultValue = SP_SERVICES_TIMEOUT_DEFAULT, hints = {"advanced"})
        private Long sharepointServicesTimeout;

        @SchemaProperty(name = "f." + SP_ENABLE_HTTP_HEADERS_DEBUGGING, title = SP_ENABLE_HTTP_HEADERS_DEBUGGING_TITLE, description = SP_ENABLE_HTTP_HEADERS_DEBUGGING_DESCRIPTION, defaultValue = SP_ENABLE_HTTP_HEADERS_DEBUGGING_DEFAULT, hints = {"advanced"})
        private Boolean enableHttpHeadersDebugging;

        @SchemaProperty(name = "f." + SP_REMOVE_PREPENDED_IDS, title = SP_REMOVE_PREPENDED_IDS_TITLE, description = SP_REMOVE_PREPENDED_IDS_DESCRIPTION, defaultValue = SP_REMOVE_PREPENDED_IDS_DEFAULT, hints = {"advanced"})
        private Boolean removePrependedIds;

        @SchemaProperty(name = "f." + SP_LOG_SHAREPOINT_XML, title = SP_LOG_SHAREPOINT_XML_TITLE, description = SP_LOG_SHAREPOINT_XML_DESCRIPTION, defaultValue = SP_LOG_SHAREPOINT_XML_DEFAULT, hints = {"advanced"})
        private Boolean logSharepointXml;

        @SchemaProperty(name = "f." + SP_REPLACE_INVALID_XML_ENTITIES, title = SP_REPLACE_INVALID_XML_ENTITIES_TITLE, description = SP_REPLACE_INVALID_XML_ENTITIES_DESCRIPTION, defaultValue = SP_REPLACE_INVALID_XML_ENTITIES_DEFAULT, hints = {"advanced"})
        private Boolean replaceInvalidXmlEntities;

        // Hidden with a default of true, so this props class describes an online deployment unless
        // the value is set explicitly.
        @SchemaProperty(name = "f." + SP_SHAREPOINT_ONLINE, title = SP_SHAREPOINT_ONLINE_TITLE, defaultValue = SP_SHAREPOINT_ONLINE_DEFAULT, hints = {"hidden"})
        private Boolean sharepointOnline;

        // The name has no "f." prefix, matching the plain "parserRetryCount" entry in the Crawl
        // Performance group. With minimum 0 and an exclusive maximum of 5, the allowed values are
        // 0 through 4, and the default of 0 means no retries.
        @SchemaProperty(name = "parserRetryCount", description = "The maximum number of times the configured parser will try getting content before giving up", title = "Max Parser Retries", defaultValue = "0")
        @IntegerProperty(minimum = 0, maximum = 5, exclusiveMaximum = true)
        private Integer parserRetryCount;

        // Hidden with a default of HTTP; the description lists HTTP and SOCKS, and an empty value
        // means no proxy.
        @SchemaProperty(title = "Proxy type", name = "f.proxyType", description = "Type of proxy to use, if any. Allowed values are 'HTTP' and 'SOCKS'. Leave empty for no proxy.", defaultValue = "HTTP", hints = {"hidden"})
        private String proxyType;

        // The proxy host and port have no defaults; they sit in the Authentication group together
        // with the proxy type.
        @SchemaProperty(title = "Proxy host", name = "f.proxyHost", description = "The address to use when connecting through the proxy.")
        private String proxyHost;

        @SchemaProperty(title = "Proxy port", name = "f.proxyPort", description = "The port to use when connecting through the proxy. (HTTP or SOCKS)")
        private Integer proxyPort;

        // Constants are written here with the outer class name, but they are the same values the
        // group entries use, so this property stays tied to "f.enable_retry".
        @SchemaProperty(title = SharepointOnlineConfig.ENABLE_RETRY_TITLE, name = "f." + SharepointOnlineConfig.ENABLE_RETRY, description = SharepointOnlineConfig.ENABLE_RETRY_DESC, defaultValue = SharepointOnlineConfig.ENABLE_RETRY_DEFAULT)
        private Boolean enableRetries;

        // Default of 4; the description ties this count to f.enable_retry being on.
        @SchemaProperty(title = SharepointOnlineConfig.RETRY_ATTEMPTS_TITLE, name = "f." + SharepointOnlineConfig.RETRY_ATTEMPTS, description = SharepointOnlineConfig.RETRY_ATTEMPTS_DESC, defaultValue = SharepointOnlineConfig.RETRY_ATTEMPTS_DEFAULT)
        private Integer retryAttempts;

        // Defined in the shared common props class; the override on this nested class sets the
        // default of f.index_items_discarded to true.
        @SchemaPropertyRef(clazz = AndaCommonProps.class)
        private Boolean indexDiscardedItems;
    }

    // The override narrows the return type to the nested props class, a covariant return that is
    // legal only because SharepointProps extends the base props type.
    @Override
    public SharepointProps getProperties() {
        // Returns the stored instance directly, with no copy or defaulting, so it is null until
        // the properties field has been set.
        return properties;
    }
}
