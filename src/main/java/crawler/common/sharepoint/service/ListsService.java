/*
 * Calls three operations of the SharePoint Lists SOAP service and turns their XML answers into
 * connector objects. Each public get method builds its request in a lambda passed to
 * BaseService.call, starts the async SOAP operation, blocks in waitForResponse, and takes the
 * first content node of the result as an Element. It then hands that element to a matching public
 * process method, which reads it with plain DOM calls and can be used on its own. The change query
 * is built fresh for every page from elements made by the small DOM helpers further down. init
 * must have run first, since every call goes through soap.
 */
package crawler.common.sharepoint.service;

import crawler.common.sharepoint.stubs.lists.GetAttachmentCollectionResponse;
import crawler.common.sharepoint.stubs.lists.GetListItemChangesSinceToken;
import crawler.common.sharepoint.stubs.lists.GetListItemChangesSinceTokenResponse;
import crawler.common.sharepoint.stubs.lists.GetListResponse;
import crawler.common.sharepoint.stubs.lists.Lists;
import crawler.common.sharepoint.stubs.lists.ListsSoap;
import crawler.common.sharepoint.util.SharepointConstants;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.wrapper.SharepointListItemDocument;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SharepointResponseWrapper;
import crawler.common.sharepoint.wrapper.SinceTokenResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Wraps the Lists SOAP service: list attributes, list items changed since a change token, and the
 * attachments of a list item.
 */
public class ListsService extends BaseService<ListsSoap> {
  private static final Logger LOG = LoggerFactory.getLogger(ListsService.class);

  public ListsService(String endpoint, SharepointPropertiesWrapper sharepointPropertiesWrapper) {
    super(endpoint, ListsSoap.class, "_vti_bin/Lists.asmx", Lists.SERVICE, sharepointPropertiesWrapper);
  }

  /**
   * The items of the list changed since token (all items when token is null), read page by page
   * of batchSize items, with the change token to pass next time.
   */
  public SinceTokenResponse getListItemChangesSinceToken(String listId, String token, int batchSize) throws Exception {
    try {
      SinceTokenResponse sinceTokenResponse = new SinceTokenResponse();
      // LinkedHashMap keeps items in the order first seen; an ID that comes back on a later page
      // replaces the stored item but keeps its first place.
      sinceTokenResponse.documents = new LinkedHashMap<>();
      String positionNext = null;
      do {
        // A fresh local for each page, so the lambda captures an effectively final value, and a
        // retry inside call resends the same page.
        String paging = positionNext;
        Element resultElement = call(() -> {
          SharepointResponseWrapper<GetListItemChangesSinceTokenResponse> sharepointResponseWrapper =
              new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
          // batchSize goes out as the row limit of each page, and the same starting token is sent
          // with every page; each page is one SOAP request.
          Future<?> response = soap.getListItemChangesSinceTokenAsync(listId, null, buildQuery(), buildViewFields(),
              String.valueOf(batchSize), buildQueryOptions(paging), token, null, sharepointResponseWrapper);
          waitForResponse(sharepointResponseWrapper, response);
          return (Element) sharepointResponseWrapper.response
              .getGetListItemChangesSinceTokenResult().getContent().get(0);
        });
        // Every page adds its rows to the same response, and a later page's non-empty change token
        // overwrites an earlier one.
        positionNext = processListItemChangesSinceToken(resultElement, sinceTokenResponse);
        // Stops a loop when the server repeats the position just requested: positions "p_ID=100",
        // "p_ID=200", then "p_ID=200" again end the loop after the third request, with a warning,
        // instead of re-reading forever.
        if (positionNext != null && positionNext.equals(paging)) {
          LOG.warn("The same page position {} came back for list {} of endpoint {}", paging, listId, endpointAddress);
          positionNext = null;
        }
      } while (positionNext != null);
      return sinceTokenResponse;
    } catch (Exception e) {
      // Only the context is logged here; the exception itself is rethrown unchanged to the caller.
      LOG.error("Error at getListItemChangesSinceToken for list: " + listId + " and endpoint: " + endpointAddress);
      throw e;
    }
  }

  /**
   * Adds the page's rows (keyed by ows_ID) and its change token to the response; returns the
   * position of the next page, or null on the last one.
   */
  public String processListItemChangesSinceToken(Element element, SinceTokenResponse sinceTokenResponse) {
    // getElementsByTagName searches all descendants in document order, so only the first Changes
    // element supplies the token.
    NodeList changes = element.getElementsByTagName(SharepointConstants.CHANGES);
    if (changes.getLength() > 0) {
      String lastChangeToken = ((Element) changes.item(0)).getAttribute(SharepointConstants.LAST_CHANGE_TOKEN);
      // An empty attribute leaves whatever token an earlier page set, which is null on the first
      // page.
      if (!lastChangeToken.isEmpty()) {
        sinceTokenResponse.token = lastChangeToken;
      }
    }
    NodeList rows = element.getElementsByTagName(SharepointConstants.Z_ROW);
    for (int i = 0; i < rows.getLength(); i++) {
      Element row = (Element) rows.item(i);
      SharepointListItemDocument document = new SharepointListItemDocument();
      // A row without ows_ID gets a null ID, so all such rows share one null key in the map, and
      // the last one wins.
      document.setId(row.hasAttribute(SharepointConstants.OWS_ID) ? row.getAttribute(SharepointConstants.OWS_ID) : null);
      document.setUrl(row.getAttribute(SharepointConstants.OWS_ENCODED_ABS_URL));
      // A row counts as a folder only when its content type equals FOLDER exactly; any other
      // value, or none, makes it a list item.
      document.setDocumentType(SharepointConstants.FOLDER.equals(row.getAttribute(SharepointConstants.OWS_CONTENT_TYPE))
          ? SharepointConstants.FOLDER : SharepointConstants.LIST_ITEM);
      String attachments = row.getAttribute(SharepointConstants.OWS_ATTACHMENTS);
      // Both a missing attribute (read as "") and "0" mean no attachments; any other value, such
      // as "1", sets the flag.
      document.setHasAttachment(!attachments.isEmpty() && !"0".equals(attachments));
      if (sharepointPropertiesWrapper.diagnosticMode) {
        LOG.info("List item found: {} ({}), ID: {}", document.getUrl(), document.getDocumentType(), document.getId());
      }
      sinceTokenResponse.documents.put(document.getId(), document);
    }
    NodeList data = element.getElementsByTagName(SharepointConstants.RS_DATA);
    // A missing rs:data element or position attribute gives "", which ends paging with null;
    // otherwise the value passes through SharepointUtil.fixPositionNext first.
    String positionNext = data.getLength() > 0
        ? ((Element) data.item(0)).getAttribute(SharepointConstants.LIST_ITEM_COLLECTION_POSITION_NEXT) : "";
    return positionNext.isEmpty() ? null : SharepointUtil.fixPositionNext(positionNext);
  }

  /** Where ID &gt; 0: every item. */
  private static GetListItemChangesSinceToken.Query buildQuery() throws ParserConfigurationException {
    // Every call builds a new DOM document; the tree comes out as Query, Where and Gt, then
    // FieldRef followed by Value, in the order of the appendChild calls.
    Document document = newDocument();
    Element fieldRef = element(document, SharepointConstants.FIELD_REF, "Name", "ID");
    Element value = element(document, SharepointConstants.VALUE, "Type", SharepointConstants.COUNTER);
    value.setTextContent("0");
    Element gt = element(document, SharepointConstants.GT);
    gt.appendChild(fieldRef);
    gt.appendChild(value);
    Element where = element(document, SharepointConstants.WHERE);
    where.appendChild(gt);
    Element query = element(document, SharepointConstants.QUERY);
    query.appendChild(where);
    GetListItemChangesSinceToken.Query result = new GetListItemChangesSinceToken.Query();
    result.getContent().add(query);
    return result;
  }

  /** The fields the item links are built from (ows_ID comes anyway). */
  private static GetListItemChangesSinceToken.ViewFields buildViewFields() throws ParserConfigurationException {
    Document document = newDocument();
    Element viewFields = element(document, SharepointConstants.VIEW_FIELDS, SharepointConstants.PROPERTIES, "TRUE");
    for (String field : new String[] {SharepointConstants.OWS_ENCODED_ABS_URL, SharepointConstants.OWS_CONTENT_TYPE,
        SharepointConstants.OWS_ATTACHMENTS}) {
      // Each FieldRef name drops the first four characters of the constant (the length of "ows_"),
      // so a constant "ows_Title" would ask for the field "Title".
      viewFields.appendChild(element(document, SharepointConstants.FIELD_REF, "Name", field.substring("ows_".length())));
    }
    GetListItemChangesSinceToken.ViewFields result = new GetListItemChangesSinceToken.ViewFields();
    result.getContent().add(viewFields);
    return result;
  }

  /** Items of all folders, dates in UTC, and the page to read when positionNext is set. */
  private static GetListItemChangesSinceToken.QueryOptions buildQueryOptions(String positionNext)
      throws ParserConfigurationException {
    Document document = newDocument();
    Element queryOptions = element(document, SharepointConstants.QUERY_OPTIONS);
    Element includeMandatoryColumns = element(document, SharepointConstants.INCLUDE_MANDATORY_COLUMNS);
    includeMandatoryColumns.setTextContent("FALSE");
    queryOptions.appendChild(includeMandatoryColumns);
    Element dateInUtc = element(document, SharepointConstants.DATE_IN_UTC);
    dateInUtc.setTextContent("TRUE");
    queryOptions.appendChild(dateInUtc);
    queryOptions.appendChild(element(document, SharepointConstants.VIEW_ATTRIBUTES, SharepointConstants.SCOPE,
        SharepointConstants.RECURSIVE));
    Element optimizeFor = element(document, SharepointConstants.OPTIMIZE_FOR);
    optimizeFor.setTextContent(SharepointConstants.ITEM_IDS);
    queryOptions.appendChild(optimizeFor);
    // With no position, as on the first page, the Paging element is left out entirely.
    if (positionNext != null) {
      queryOptions.appendChild(element(document, SharepointConstants.PAGING,
          SharepointConstants.LIST_ITEM_COLLECTION_POSITION_NEXT, positionNext));
    }
    GetListItemChangesSinceToken.QueryOptions result = new GetListItemChangesSinceToken.QueryOptions();
    result.getContent().add(queryOptions);
    return result;
  }

  private static Document newDocument() throws ParserConfigurationException {
    // A new factory and builder are made for each document; nothing is cached between calls.
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
  }

  private static Element element(Document document, String name, String... attributeNamesAndValues) {
    Element element = document.createElement(name);
    // The arguments are read as name/value pairs, and an odd last argument is ignored; for
    // example, ("Name", "ID", "Type") sets only Name="ID".
    for (int i = 0; i + 1 < attributeNamesAndValues.length; i += 2) {
      element.setAttribute(attributeNamesAndValues[i], attributeNamesAndValues[i + 1]);
    }
    return element;
  }

  /**
   * The URLs of the list item's attachments.
   */
  public List<SharepointListItemDocument> getAttachments(String listId, String itemId) throws Exception {
    try {
      Element resultElement = call(() -> {
        SharepointResponseWrapper<GetAttachmentCollectionResponse> sharepointResponseWrapper =
            new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
        Future<?> response = soap.getAttachmentCollectionAsync(listId, itemId, sharepointResponseWrapper);
        waitForResponse(sharepointResponseWrapper, response);
        return (Element) sharepointResponseWrapper.response.getGetAttachmentCollectionResult().getContent().get(0);
      });
      // The item ID is passed on, so every attachment carries the ID of its parent item.
      return processGetAttachments(resultElement, itemId);
    } catch (Exception e) {
      LOG.error("Error at getAttachments for list: " + listId + ", item: " + itemId + " and endpoint: " + endpointAddress);
      throw e;
    }
  }

  public List<SharepointListItemDocument> processGetAttachments(Element element, String itemId) {
    List<SharepointListItemDocument> attachments = new ArrayList<>();
    // When there are no attachment elements, the result is an empty list, never null.
    NodeList nodeList = element.getElementsByTagName(SharepointConstants.NS1_ATTACHMENT);
    for (int i = 0; i < nodeList.getLength(); i++) {
      SharepointListItemDocument attachment = new SharepointListItemDocument();
      // Surrounding whitespace in the element text is trimmed from each URL.
      attachment.setUrl(nodeList.item(i).getTextContent().trim());
      attachment.setId(itemId);
      // All entries share itemId and differ only by URL.
      attachment.setDocumentType(SharepointConstants.ATTACHMENT);
      attachments.add(attachment);
    }
    return attachments;
  }

  /**
   * The list's attributes (Title, Description, Modified, ID, Name, ...).
   */
  public Map<String, Object> getListMetadata(String listId) throws Exception {
    try {
      Element resultElement = call(() -> {
        SharepointResponseWrapper<GetListResponse> sharepointResponseWrapper =
            new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
        Future<?> response = soap.getListAsync(listId, sharepointResponseWrapper);
        waitForResponse(sharepointResponseWrapper, response);
        return (Element) sharepointResponseWrapper.response.getGetListResult().getContent().get(0);
      });
      return processGetListMetadata(resultElement);
    } catch (Exception e) {
      LOG.error("Error at getListMetadata for list: " + listId + " and endpoint: " + endpointAddress);
      throw e;
    }
  }

  public Map<String, Object> processGetListMetadata(Element listElement) {
    // A HashMap, so the attribute order of the XML is not kept.
    Map<String, Object> metadata = new HashMap<>();
    NamedNodeMap attributes = listElement.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      String name = attributes.item(i).getNodeName();
      // Skips namespace declarations, both xmlns itself and prefixed ones such as xmlns:x; every
      // other attribute is kept with its string value.
      if (!name.startsWith("xmlns")) {
        metadata.put(name, attributes.item(i).getNodeValue());
      }
    }
    return metadata;
  }
}
