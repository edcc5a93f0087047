/*
 * Collects the constants shared by the SharePoint crawler code: item type labels, XML element and
 * attribute names used in list queries and change tracking, user, group and ACL field keys, and
 * Solr field-name suffixes. Retry timing is read once from system properties when the interface is
 * initialized and combined into one exponential wait strategy that other code can share.
 */
package crawler.common.sharepoint.util;

import com.github.rholder.retry.WaitStrategies;
import com.github.rholder.retry.WaitStrategy;

import java.util.concurrent.TimeUnit;

public interface SharepointConstants {

  String SITE = "Site";
  String LIST_LIBRARY = "List_Library";
  String LIST_ITEM = "List_Item";
  String DOCUMENT_ATTACHMENT = "Document_attachment";
  String DOCUMENT = "Document";
  String ATTACHMENT = "Attachment";
  String FOLDER = "Folder";
  String CHANGES = "Changes";
  String LAST_CHANGE_TOKEN = "LastChangeToken";
  /**
   * Prefixed element names from list item XML, where each row is a z:row element inside rs:data.
   */
  String RS_DATA = "rs:data";
  String Z_ROW = "z:row";
  String SURVEY = "Survey";
  String DOCUMENT_LIBRARY = "DocumentLibrary";
  String GENERIC_LIST = "GenericList";
  String ISSUE = "Issue";

  String SID = "Sid";
  String LOGIN_NAME = "LoginName";
  String IS_SITE_ADMIN = "IsSiteAdmin";
  String NAME = "Name";
  String EMAIL = "Email";
  String USERS = "Users";

  String GROUPS = "Groups";
  String OWNER_ID = "OwnerID";
  String DESCRIPTION = "Description";

  String MASK = "mask";
  String MEMBER_ID = "memberid";
  String DOWNLOADABLE = "downloadable";

  String HAS_ATTACHMENTS = "has_attachments";
  String ACL = "acl";
  String TYPE = "type";
  String ID = "id";
  String LIST_ID = "list_id";
  String DEFAULT_VIEW_URL = "DefaultViewUrl";
  String LISTS = "Lists";
  String PARENT_ID = "parent_id";
  String PARENT_SITE_URL = "parent_site_url";
  String ITEM_ID = "item_id";

  String LDAP_PROTOCOL = "ldap://";
  String LDAP_SSL_PROTOCOL = "ldaps://";
  String USER = "USER";
  String GROUP = "GROUP";
  String SP_PREFIX = "SP";
  String ALLOW_GROUP = "_ALLOW_GROUP_";
  String ALLOW_USER = "_ALLOW_USER_";
  /**
   * Ends in _ss, the multi-valued string suffix in Solr's default schema.
   */
  String ACLS_SS = "acls_ss";

  String MAX_FILE_SIZE_EXCEEDED_B = "max_file_size_exceeded_b";

  String IS_DOMAIN_GROUP = "IsDomainGroup";

  String TOKEN = "token";
  String PARENT_LIST_URL = "parent_list_url";

  /**
   * BREAK_LINE is the newline character itself, while BREAK_LINE_REGEX is a backslash followed by
   * n, which the regex engine reads as a newline.
   */
  String BREAK_LINE = "\n";
  String BREAK_LINE_REGEX = "\\n";
  String LASTMODIFIED = "LastModified";
  String URL = "URL";

  String TITLE = "Title";
  String NS1_LIST = "List";
  String BASE_TYPE = "BaseType";
  String MODIFIED = "Modified";
  String NS1_CHANGES = "Changes";
  String NS1_WEB = "Web";
  String NS1_ATTACHMENT = "Attachment";

  String DEFAULT_USER_AGENT = "Mozilla/5.0";

  String UNMODIFIED = "unmodified";

  String WIKI_PAGE = "Wiki Page";
  /**
   * Appending an item id such as 7 gives DispForm.aspx?ID=7, the display form page of a list item.
   */
  String DISP_FORM = "DispForm.aspx?ID=";
  String BODY = "Body";
  String SITE_BODY = "Site Body";
  String LIST_LIBRARY_BODY = "List/Library Body";
  /**
   * Logger category under which Apache HttpClient logs raw request and response bytes.
   */
  String HTTP_WIRE_PACKAGE = "org.apache.http.wire";


  /**
   * Attribute that carries the paging token for fetching the next page of list items.
   */
  String LIST_ITEM_COLLECTION_POSITION_NEXT = "ListItemCollectionPositionNext";
  String FIELD_REF = "FieldRef";
  String QUERY_OPTIONS = "QueryOptions";
  String INCLUDE_MANDATORY_COLUMNS = "IncludeMandatoryColumns";
  String DATE_IN_UTC = "DateInUtc";
  String VIEW_ATTRIBUTES = "ViewAttributes";
  String SCOPE = "Scope";
  String RECURSIVE = "Recursive";
  String OPTIMIZE_FOR = "OptimizeFor";
  String ITEM_IDS = "ItemIds";
  String PAGING = "Paging";
  String QUERY = "Query";
  String WHERE = "Where";
  String GT = "Gt";
  String VALUE = "Value";
  String COUNTER = "Counter";
  String VIEW_FIELDS = "ViewFields";
  String PROPERTIES = "Properties";
  String GUI = "gui";

  /**
   * Row attribute names, where the Lists service puts ows_ before each field's internal name.
   */
  String OWS_CONTENT_TYPE = "ows_ContentType";
  String OWS_MODIFIED = "ows_Modified";
  String OWS_ID = "ows_ID";
  String OWS_ENCODED_ABS_URL = "ows_EncodedAbsUrl";
  String OWS_ATTACHMENTS = "ows_Attachments";
  String OWS_TITLE = "ows_Title";

  /**
   * Suffixes put after field names to pick a typed Solr dynamic field, so a name ending in _l is
   * indexed as a long in schemas that map it that way.
   */
  String SOLR_SUFFIX_LONG = "_l";
  String SOLR_SUFFIX_DOUBLE = "_d";
  String SOLR_SUFFIX_DATE = "_dt";
  String SOLR_SUFFIX_BOOLEAN = "_b";
  String SOLR_SUFFIX_STRING = "_s";

  String INCLUDE_ATTACHMENT_URLS = "IncludeAttachmentUrls";

  String PARENT_WEB_TITLE = "parentwebtitle";

  /**
   * Both values are parsed when the interface is initialized, so a non-numeric property makes
   * Long.parseLong throw and initialization fails.
   */
  long RETRY_WAIT_MULTIPLIER = Long.parseLong(System.getProperty("connectors.sharepoint.retry.waitMultiplier", "300"));
  long RETRY_WAIT_MAX_TIME_MS = Long.parseLong(System.getProperty("connectors.sharepoint.retry.waitMaxTimeMs", "10000"));
  /**
   * Each wait is the multiplier times 2 to the attempt number, capped at the maximum: with the
   * defaults, waits run 600, 1200, 2400, 4800 and 9600 ms, and the next one, 19200, is cut to
   * 10000.
   */
  WaitStrategy SHAREPOINT_WAIT_STRATEGY = WaitStrategies
      .exponentialWait(RETRY_WAIT_MULTIPLIER, RETRY_WAIT_MAX_TIME_MS, TimeUnit.MILLISECONDS);
}
