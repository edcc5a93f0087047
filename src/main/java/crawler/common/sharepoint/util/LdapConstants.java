/*
 * Holds shared string constants for LDAP lookups: JNDI settings such as the context factory class,
 * authentication and referral values, name separators, three mode names and Active Directory
 * attribute names.
 */
package crawler.common.sharepoint.util;

public class LdapConstants {
  public static final String AUTH_SIMPLE = "simple";
  public static final String FOLLOW = "follow";
  public static final String IGNORE = "ignore";
  public static final String LDAP_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
  public static final String ARROBA = "@";
  /**
   * The Java literal holds one backslash character.
   */
  public static final String DOUBLE_BACK_SLASH = "\\";
  public static final String TOKEN_GROUPS = "TOKEN_GROUPS";
  public static final String IN_CHAIN = "IN_CHAIN";
  public static final String RECURSIVE = "RECURSIVE";
  public static final String PRIMARY_GROUP_ID = "primaryGroupID";
  /**
   * The ;binary suffix makes JNDI return objectSid as a byte array.
   */
  public static final String OBJECT_SID_BINARY = "objectSid;binary";
  public static final String MEMBER_OF = "memberOf";
  public static final String SAM_ACCOUNT_NAME = "sAMAccountName";
}
