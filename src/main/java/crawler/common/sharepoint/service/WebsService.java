/*
 * Lists the subsites of a site through the Webs SOAP service. getSites runs the asynchronous
 * GetWebCollection request inside call and passes the first result node to processGetSite.
 * processGetSite turns each Web element into a Site holding its title and URL.
 */
package crawler.common.sharepoint.service;

import crawler.common.sharepoint.stubs.webs.GetWebCollectionResponse;
import crawler.common.sharepoint.stubs.webs.Webs;
import crawler.common.sharepoint.stubs.webs.WebsSoap;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SharepointResponseWrapper;
import crawler.common.sharepoint.wrapper.Site;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebsService extends BaseService<WebsSoap> {
	private static final Logger LOG = LoggerFactory.getLogger(WebsService.class);

	public WebsService(String endpoint, SharepointPropertiesWrapper sharepointPropertiesWrapper) {
		super(endpoint,
				WebsSoap.class,
				"_vti_bin/Webs.asmx",
				Webs.SERVICE,
				sharepointPropertiesWrapper);
	}

	/**
	 * Failures, including errors while parsing, are logged with the endpoint and rethrown
	 * unchanged.
	 */
	public List<Site> getSites() throws Exception {
		try {
			Element resultElement = call(() -> {
				SharepointResponseWrapper<GetWebCollectionResponse> sharepointResponseWrapper =
						new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
				Future<?> response = soap.getWebCollectionAsync(sharepointResponseWrapper);
				waitForResponse(sharepointResponseWrapper, response);
				return (Element) sharepointResponseWrapper.response.getGetWebCollectionResult().getContent().get(0);
			});
			return processGetSite(resultElement);
		} catch (Exception e) {
			LOG.error("Error at getSites for endpoint: " + endpointAddress);
			throw e;
		}
	}

	/**
	 * Collects Web elements at any depth below element, in document order, so nested Web elements
	 * are listed too.
	 */
	public List<Site> processGetSite(Element element) throws TransformerException {
		List<Site> sites = new ArrayList<>();
		NodeList nodeList = element.getElementsByTagName("Web");
		for (int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
			Element elementChild = (Element) nodeList.item(nodeIndex);
			Site site = new Site();
			site.title = elementChild.getAttribute("Title");
			site.url = elementChild.getAttribute("Url");
			// Makes every URL end with a slash: "sites/a" becomes "sites/a/", while "sites/b/" is
			// kept as it is.
			if (!site.url.endsWith("/")) {
				site.url += "/";
			}
			sites.add(site);
		}
		return sites;
	}

}
