/*
 * Feeds ListsService's response parsers hand-written SOAP result XML, so no request is sent. The
 * static xml() helper parses text into the root element the parsers take, and the other service
 * tests reuse it. The first test pages through list-item changes with one shared
 * SinceTokenResponse; the others cover attachment URLs and list metadata attributes.
 */
package crawler.common.sharepoint.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import crawler.common.sharepoint.util.SharepointConstants;
import crawler.common.sharepoint.wrapper.SharepointListItemDocument;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SinceTokenResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class ListsServiceTest {
  /**
   * Opening tag that declares the rs and z prefixes used by the rowset elements; each test appends
   * the body and the closing tag.
   */
  private static final String ROWSET = "<listitems xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\">";
  private static final String TASKS = "http://sp/sites/team/Lists/Tasks/";

  /**
   * The site URL and the default wrapper are only needed to construct the service; the process
   * methods here work on the parsed XML.
   */
  private final ListsService service = new ListsService("http://sp/sites/team/", new SharepointPropertiesWrapper());

  /** A SOAP result element as the services get it (namespace aware); the other service tests use it too. */
  static Element xml(String text) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder()
        .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
  }

  @Test
  void changedItemsArePagedAndKeyedByIdWithTheLastChangeToken() throws Exception {
    SinceTokenResponse response = new SinceTokenResponse();
    // Insertion order is kept so the key check below sees rows in the order they were processed
    // across both pages.
    response.documents = new LinkedHashMap<>();
    // The return value is the next page position. The attribute is escaped twice: the parser turns
    // "Paged=TRUE&amp;amp;p_ID=2" into "Paged=TRUE&amp;p_ID=2", and the service unescapes that to
    // "Paged=TRUE&p_ID=2".
    String next = service.processListItemChangesSinceToken(xml(ROWSET + "<Changes LastChangeToken=\"1;3;t1\"/>"
        + "<rs:data ItemCount=\"2\" ListItemCollectionPositionNext=\"Paged=TRUE&amp;amp;p_ID=2\">"
        + "<z:row ows_ID=\"1\" ows_EncodedAbsUrl=\"" + TASKS + "1_.000\" ows_ContentType=\"Item\" ows_Attachments=\"1\"/>"
        + "<z:row ows_ID=\"2\" ows_EncodedAbsUrl=\"" + TASKS + "Plans\" ows_ContentType=\"Folder\" ows_Attachments=\"0\"/>"
        + "</rs:data></listitems>"), response);
    assertEquals("Paged=TRUE&p_ID=2", next);

    next = service.processListItemChangesSinceToken(xml(ROWSET + "<Changes LastChangeToken=\"1;3;t2\"/>"
        + "<rs:data ItemCount=\"1\"><z:row ows_ID=\"3\" ows_EncodedAbsUrl=\"" + TASKS + "3_.000\" ows_ContentType=\"Item\"/>"
        + "</rs:data></listitems>"), response);
    // A page without ListItemCollectionPositionNext returns null, which ends paging. The token is
    // taken from the last page processed, so it is t2 rather than t1.
    assertNull(next);
    assertEquals("1;3;t2", response.token);
    // Rows from both calls accumulate in the same map, keyed by ows_ID.
    assertEquals(List.of("1", "2", "3"), List.copyOf(response.documents.keySet()));

    SharepointListItemDocument item = response.documents.get("1");
    assertEquals(TASKS + "1_.000", item.getUrl());
    assertEquals(SharepointConstants.LIST_ITEM, item.getDocumentType());
    // ows_Attachments="1" sets the flag. Both "0" and a missing attribute, as on row 3, leave it
    // false.
    assertTrue(item.isHasAttachment());
    SharepointListItemDocument folder = response.documents.get("2");
    // A Folder content type gives the FOLDER type, while Item gives LIST_ITEM.
    assertEquals(SharepointConstants.FOLDER, folder.getDocumentType());
    assertFalse(folder.isHasAttachment());
    assertFalse(response.documents.get("3").isHasAttachment());
  }

  @Test
  void attachmentsGiveTheirUrlsUnderTheItemId() throws Exception {
    List<SharepointListItemDocument> attachments = service.processGetAttachments(xml(
        "<Attachments><Attachment>" + TASKS
            + "Attachments/1/a.txt</Attachment><Attachment>" + TASKS + "Attachments/1/b.pdf</Attachment></Attachments>"), "1");
    assertEquals(List.of(TASKS + "Attachments/1/a.txt", TASKS + "Attachments/1/b.pdf"),
        attachments.stream().map(SharepointListItemDocument::getUrl).collect(Collectors.toList()));
    // Each attachment takes the item id passed in as its id, not a value parsed from its URL.
    assertEquals("1", attachments.get(1).getId());
    assertEquals(SharepointConstants.ATTACHMENT, attachments.get(1).getDocumentType());
  }

  @Test
  void listMetadataIsEveryAttributeButNamespaces() throws Exception {
    // The default namespace declaration is kept out of the map, and child elements such as Fields
    // add no entries.
    Map<String, Object> metadata = service.processGetListMetadata(xml(
        "<List xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\" ID=\"{A1}\" Name=\"{A1}\" Title=\"Tasks\""
            + " Description=\"Team tasks\" Modified=\"20240301 10:00:00\"><Fields/></List>"));
    assertEquals(Map.of("ID", "{A1}", "Name", "{A1}", "Title", "Tasks", "Description", "Team tasks",
        "Modified", "20240301 10:00:00"), metadata);
  }
}
