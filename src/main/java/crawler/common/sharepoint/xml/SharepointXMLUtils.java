package crawler.common.sharepoint.xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM and XPath helpers for the sign-in responses. Documents are parsed namespace aware, so
 * local-name() matches elements in any namespace and an unprefixed name matches only elements in
 * no namespace.
 */
public class SharepointXMLUtils {

  public static Document loadDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
    // A new factory and builder on every call, so concurrent callers share no parser.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  /**
   * Returns the first node the expression selects, or null.
   */
  public static Node getNode(String xpath, Node context) throws XPathExpressionException {
    // A new XPath on every call, since XPath objects are not thread-safe; the expression is
    // compiled each time.
    return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, context, XPathConstants.NODE);
  }

  /**
   * Returns the trimmed text content of the first node the expression selects, or null when none is.
   */
  public static String getTextNode(String xpath, Node context) throws XPathExpressionException {
    Node node = getNode(xpath, context);
    // Trimming drops surrounding whitespace, so "  pw\n" reads as "pw", and an element holding
    // only whitespace gives "".
    return node == null ? null : node.getTextContent().trim();
  }
}
