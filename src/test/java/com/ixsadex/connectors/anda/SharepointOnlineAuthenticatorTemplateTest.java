/*
 * Builds both token requests, parses them back with SharepointXMLUtils and checks that each
 * argument lands in its own element. Elements are matched by local name, so namespace prefixes do
 * not matter. The first request must carry the user name, password and AppliesTo address. The
 * second must carry the given SAML assertion inside the Security header and the same address.
 */
package com.ixsadex.connectors.anda;

import static org.junit.jupiter.api.Assertions.assertEquals;

import crawler.common.sharepoint.xml.SharepointXMLUtils;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class SharepointOnlineAuthenticatorTemplateTest {

  @Test
  void tokenRequestsCarryTheirArgumentsWhereWsTrustExpectsThem() throws Exception {
    Document mso = SharepointXMLUtils.loadDocument(
        SharepointOnlineAuthenticator.getMsoBinarySecurityTokenRequest("https://contoso.sharepoint.com", "ann@contoso.com", "pw"));
    assertEquals("ann@contoso.com", SharepointXMLUtils.getTextNode("//*[local-name()='Username']", mso));
    assertEquals("pw", SharepointXMLUtils.getTextNode("//*[local-name()='Password']", mso));
    assertEquals("https://contoso.sharepoint.com",
        SharepointXMLUtils.getTextNode("//*[local-name()='AppliesTo']//*[local-name()='Address']", mso));

    Document sts = SharepointXMLUtils.loadDocument(SharepointOnlineAuthenticator.getStsBinarySecurityTokenRequest(
        "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" AssertionID=\"a1\"/>", "https://contoso.sharepoint.com"));
    // The assertion's attribute is read from a parsed node, which shows the assertion is embedded
    // as an element and not as escaped text.
    assertEquals("a1", SharepointXMLUtils.getNode("//*[local-name()='Security']/*[local-name()='Assertion']", sts)
        .getAttributes().getNamedItem("AssertionID").getNodeValue());
    assertEquals("https://contoso.sharepoint.com",
        SharepointXMLUtils.getTextNode("//*[local-name()='AppliesTo']//*[local-name()='Address']", sts));
  }
}
