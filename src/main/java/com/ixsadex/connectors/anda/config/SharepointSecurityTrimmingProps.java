/*
 * Declares the keys, titles, descriptions and some defaults of the SharePoint security-trimming
 * settings as string constants, and binds each setting to a typed private field through a
 * @SchemaProperty annotation. Each annotation's schema name is "f." joined to a key constant, so
 * the stored key differs from the bare constant. Some defaults come from the matching _DEFAULT
 * constants, while others ("true", "7200", "1000", "389", "false", "TOKEN_GROUPS") are written as
 * literals in the annotation. The fields cover three groups: caching of access-control filters,
 * caching of user groups in a Solr collection, and the LDAP or AD connection used to read groups.
 */
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

public class SharepointSecurityTrimmingProps {

  /**
   * Default values are strings, even for Boolean fields, because the annotation's defaultValue
   * attribute takes a String.
   */
  public static final String SP_SECURITY_FILTER_CACHE = "security_filter_cache";
  public static final String SP_SECURITY_FILTER_CACHE_TITLE = "Enable local security filter cache";
  public static final String SP_SECURITY_FILTER_CACHE_DESCRIPTION = "Cache of document access control rules. This cache will not be shared with any other SharePoint datasources.";
  public static final String SP_SECURITY_FILTER_CACHE_DEFAULT = "false";

  /**
   * Switches the shared cache, as opposed to the per-datasource cache keyed by
   * SP_SECURITY_FILTER_CACHE.
   */
  public static final String SP_GLOBAL_SECURITY_FILTER_CACHE = "global_security_filter_cache";
  public static final String SP_GLOBAL_SECURITY_FILTER_CACHE_DEFAULT = "false";
  public static final String SP_GLOBAL_SECURITY_FILTER_CACHE_TITLE = "Enable global security filter cache";
  public static final String SP_GLOBAL_SECURITY_FILTER_CACHE_DESCRIPTION = "Enable shared caching of access-control filters across datasources. This cache will be shared with other SharePoint datasources.";

  /**
   * There is no _DEFAULT constant for this key; the default of 7200 is the literal on the field's
   * annotation, which is 7200 / 3600 = 2 hours in the seconds the description names.
   */
  public static final String SP_CACHE_EXPIRATION_TIME = "cache_expiration_time";
  public static final String SP_CACHE_EXPIRATION_TIME_TITLE = "Security cache expiration time";
  public static final String SP_CACHE_EXPIRATION_TIME_DESCRIPTION = "Time in seconds before the local and global security filter cache entries expire.";

  /**
   * Turns on the group cache in Solr, which is separate from the two access-control filter caches
   * above.
   */
  public static final String SP_USER_GROUP_CACHE = "user_group_cache";
  public static final String SP_USER_GROUP_CACHE_DEFAULT = "false";
  public static final String SP_USER_GROUP_CACHE_TITLE = "Enable User Group Caching in Solr";
  public static final String SP_USER_GROUP_CACHE_DESCRIPTION = "When this option is selected, the crawl process will store all user's LDAP and SharePoint groups a Solr sidecar collection such that a user's groups do not need to be looked up at query time. This is not to be mistaken with the other global and local security-filter caches of which cache the access-control filter of the user.";

  public static final String SP_USER_GROUP_CACHE_COLLECTION_NAME = "user_group_cache_collection_name";
  /**
   * The braces of {datasource} are kept as written in this default string.
   */
  public static final String SP_USER_GROUP_CACHE_COLLECTION_NAME_DEFAULT = "sp_usr_grp_{datasource}";
  public static final String SP_USER_GROUP_CACHE_COLLECTION_NAME_TITLE = "User group cache Solr collection name";
  public static final String SP_USER_GROUP_CACHE_COLLECTION_NAME_DESCRIPTION = "The name of the solr collection that will store this datsources' user group cache. This user group cache collection can be shared with other datasources. There is a `ds_id_s` field that is used to query user/groups separately.";

  /**
   * There is no _DEFAULT constant here either; the default of 1000 items is written on the
   * cacheMaxSize annotation.
   */
  public static final String SP_CACHE_MAX_SIZE = "cache_max_size";
  public static final String SP_CACHE_MAX_SIZE_TITLE = "Security cache max size";
  public static final String SP_CACHE_MAX_SIZE_DESCRIPTION = "Maximum number of items to hold in the security filter cache.";

  /**
   * This setting has no default anywhere in this class, so its field annotation carries no
   * defaultValue.
   */
  public static final String SP_LDAP_HOST_PROP = "ldap_host";
  public static final String SP_LDAP_HOST_TITLE = "LDAP server host";
  public static final String SP_LDAP_HOST_DESCRIPTION = "Hostname of the LDAP or AD server where user information is stored.";

  /**
   * Its default, 389, appears only as a literal on the ldapPort annotation.
   */
  public static final String SP_LDAP_PORT_PROP = "ldap_port";
  public static final String SP_LDAP_PORT_TITLE = "LDAP server port";
  public static final String SP_LDAP_PORT_DESCRIPTION = "Port for the LDAP or AD server.";

  public static final String SP_LDAP_USE_SSL = "ldap_use_ssl";
  public static final String SP_LDAP_USE_SSL_TITLE = "LDAP server use ssl";
  public static final String SP_LDAP_USE_SSL_DESCRIPTION = "Enable to use SSL when connecting to the LDAP or AD server.";

  public static final String SP_LDAP_SEARCH_BASE = "ldap_search_base";
  public static final String SP_LDAP_SEARCH_BASE_TITLE = "LDAP search base";
  public static final String SP_LDAP_SEARCH_BASE_DESCRIPTION = "Base node for LDAP or AD user and group searches.";

  /**
   * Its default, TOKEN_GROUPS, is a literal on the annotation, and the field is a plain String, so
   * the type does not limit which modes can be given.
   */
  public static final String SP_LDAP_READ_GROUPS_TYPE = "ldap_read_groups_type";
  public static final String SP_LDAP_READ_GROUPS_TYPE_TITLE = "LDAP read groups type";
  public static final String SP_LDAP_READ_GROUPS_TYPE_DESCRIPTION = "Mode for reading groups from LDAP or AD.";

  public static final String SP_ENABLE_SP_SECURITY_TRIMMING = "enable_sharepoint_security_trimming";
  /**
   * The enableSecurityTrimming annotation writes "true" directly and does not use this constant,
   * so editing it does not change that field's default.
   */
  public static final String SP_ENABLE_SP_SECURITY_TRIMMING_DEFAULT = "true";
  public static final String SP_ENABLE_SP_SECURITY_TRIMMING_TITLE = "Enable security trimming";
  public static final String SP_ENABLE_SP_SECURITY_TRIMMING_DESCRIPTION = "Enable indexing and query-time security-trimming of Sharepoint users/groups (i.e. in addition to users/groups in Active Directory)";

  public static final String SP_LDAP_FOLLOW_REFERRALS = "ldap_follow_referrals";
  public static final String SP_LDAP_FOLLOW_REFERRALS_DEFAULT = "true";
  public static final String SP_LDAP_FOLLOW_REFERRALS_TITLE = "LDAP referral";
  /**
   * The escaped quotes keep the words follow and ignore in quotation marks inside the Java string.
   */
  public static final String SP_LDAP_FOLLOW_REFERRALS_DESCRIPTION = "Indicates whether or not to follow LDAP referrals. Select this checkbox to \"follow\" referrals and un-select it to \"ignore\" referrals.";



  /**
   * Joining "f." to a static final String yields a compile-time constant, which annotation
   * attributes require; here the name becomes "f.enable_sharepoint_security_trimming".
   */
  @SchemaProperty(name = "f." + SP_ENABLE_SP_SECURITY_TRIMMING, title = SP_ENABLE_SP_SECURITY_TRIMMING_TITLE, description = SP_ENABLE_SP_SECURITY_TRIMMING_DESCRIPTION, defaultValue = "true")
  private Boolean enableSecurityTrimming;

  @SchemaProperty(name = "f." + SP_SECURITY_FILTER_CACHE, title = SP_SECURITY_FILTER_CACHE_TITLE, description = SP_SECURITY_FILTER_CACHE_DESCRIPTION, defaultValue = SP_SECURITY_FILTER_CACHE_DEFAULT)
  private Boolean securityFilterCache;

  /**
   * Despite its name, this field is bound to the global security filter cache key, not to a
   * trimming switch.
   */
  @SchemaProperty(name = "f." + SP_GLOBAL_SECURITY_FILTER_CACHE, title = SP_GLOBAL_SECURITY_FILTER_CACHE_TITLE, description = SP_GLOBAL_SECURITY_FILTER_CACHE_DESCRIPTION, defaultValue = SP_GLOBAL_SECURITY_FILTER_CACHE_DEFAULT)
  private Boolean enableGlobalSecurityFilterTrimming;

  /**
   * The value is in seconds and is a Long; the "advanced" hint is passed through to the schema.
   */
  @SchemaProperty(name = "f." + SP_CACHE_EXPIRATION_TIME, title = SP_CACHE_EXPIRATION_TIME_TITLE, description = SP_CACHE_EXPIRATION_TIME_DESCRIPTION, defaultValue = "7200", hints = "advanced")
  private Long cacheExpirationTime;

  @SchemaProperty(name = "f." + SP_USER_GROUP_CACHE, title = SP_USER_GROUP_CACHE_TITLE, description = SP_USER_GROUP_CACHE_DESCRIPTION, defaultValue = SP_USER_GROUP_CACHE_DEFAULT)
  private Boolean userGroupCache;

  /**
   * The default carries the {datasource} placeholder as is.
   */
  @SchemaProperty(name = "f." + SP_USER_GROUP_CACHE_COLLECTION_NAME, title = SP_USER_GROUP_CACHE_COLLECTION_NAME_TITLE, description = SP_USER_GROUP_CACHE_COLLECTION_NAME_DESCRIPTION, defaultValue = SP_USER_GROUP_CACHE_COLLECTION_NAME_DEFAULT)
  private String userGroupCacheCollectionName;

  /**
   * A Long holding a count of items, also hinted "advanced".
   */
  @SchemaProperty(name = "f." + SP_CACHE_MAX_SIZE, title = SP_CACHE_MAX_SIZE_TITLE, description = SP_CACHE_MAX_SIZE_DESCRIPTION, defaultValue = "1000", hints = "advanced")
  private Long cacheMaxSize;

  /**
   * With no defaultValue, the host must be supplied for LDAP or AD lookups to have a server.
   */
  @SchemaProperty(name = "f." + SP_LDAP_HOST_PROP, title = SP_LDAP_HOST_TITLE, description = SP_LDAP_HOST_DESCRIPTION)
  private String ldapHost;

  @SchemaProperty(name = "f." + SP_LDAP_PORT_PROP, title = SP_LDAP_PORT_TITLE, description = SP_LDAP_PORT_DESCRIPTION, defaultValue = "389")
  private Integer ldapPort;

  @SchemaProperty(name = "f." + SP_LDAP_USE_SSL, title = SP_LDAP_USE_SSL_TITLE, description = SP_LDAP_USE_SSL_DESCRIPTION, defaultValue = "false")
  private Boolean ldapUseSsl;

  @SchemaProperty(name = "f." + SP_LDAP_SEARCH_BASE, title = SP_LDAP_SEARCH_BASE_TITLE, description = SP_LDAP_SEARCH_BASE_DESCRIPTION)
  private String ldapSearchBase;

  @SchemaProperty(name = "f." + SP_LDAP_READ_GROUPS_TYPE, title = SP_LDAP_READ_GROUPS_TYPE_TITLE, description = SP_LDAP_READ_GROUPS_TYPE_DESCRIPTION, defaultValue = "TOKEN_GROUPS")
  private String ldapReadGroupsType;

  /**
   * Defaults to "true" through the constant, so referrals are followed unless the setting is
   * cleared.
   */
  @SchemaProperty(name = "f." + SP_LDAP_FOLLOW_REFERRALS, title = SP_LDAP_FOLLOW_REFERRALS_TITLE, description = SP_LDAP_FOLLOW_REFERRALS_DESCRIPTION, defaultValue = SP_LDAP_FOLLOW_REFERRALS_DEFAULT)
  private Boolean ldapFollowReferrals;


}
