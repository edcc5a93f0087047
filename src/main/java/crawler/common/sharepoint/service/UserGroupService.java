/*
 * Reads the users, domain groups and SharePoint groups of a site through the UserGroup SOAP
 * service and turns the returned XML into User and Group objects. Each public get method runs one
 * asynchronous SOAP request inside call and waits for it. It then takes the first content node of
 * the result and hands it to a matching process method, which walks the child elements of the
 * response document. Results either fill caller-owned maps and sets keyed by id or come back as
 * lists. buildGroup is the shared step that turns one XML element into a Group and derives its ACL
 * name from the configured domain.
 */
package crawler.common.sharepoint.service;

import crawler.common.config.CrawlConfig;
import crawler.common.sharepoint.stubs.usergroup.GetGroupCollectionFromSiteResponse;
import crawler.common.sharepoint.stubs.usergroup.GetGroupCollectionFromUserResponse;
import crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromGroupResponse;
import crawler.common.sharepoint.stubs.usergroup.GetUserCollectionFromSiteResponse;
import crawler.common.sharepoint.stubs.usergroup.UserGroup;
import crawler.common.sharepoint.stubs.usergroup.UserGroupSoap;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointItem;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SharepointResponseWrapper;
import crawler.common.sharepoint.wrapper.User;
import crawler.fetch.Fetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserGroupService extends BaseService<UserGroupSoap> {
	private static final Logger LOG = LoggerFactory.getLogger(UserGroupService.class);

	public UserGroupService(String endpoint, SharepointPropertiesWrapper sharepointPropertiesWrapper) {
		super(endpoint, UserGroupSoap.class, "_vti_bin/UserGroup.asmx", UserGroup.SERVICE,
				sharepointPropertiesWrapper);
	}

	/**
	 * sharepointGroup decides where loginName comes from: domain groups read the LoginName
	 * attribute, while SharePoint groups reuse Name. Interning makes equal ids and names from many
	 * elements share one string instance.
	 */
	private Group buildGroup(Element element, boolean sharepointGroup) {
		Group group = new Group();
		group.id = element.getAttribute("id".toUpperCase());
		if (null != group.id) {
			group.id = group.id.intern();
		}
		group.name = element.getAttribute("Name");
		if (null != group.name) {
			group.name = group.name.intern();
		}
		if (!sharepointGroup) {
			group.loginName = element.getAttribute("LoginName");
		} else {
			group.loginName = group.name;
		}
		if (null != group.loginName) {
			group.loginName = group.loginName.intern();
		}
		// The ACL name below adds the uppercased configured domain in front unless the chosen name
		// already holds a backslash. With domain "corp", the name "Editors" gives "CORP\Editors",
		// while "OTHER\Editors" is kept unchanged.
		group.sharepointGroup = sharepointGroup;
		// For AD groups, nameInAcl is "Domain Name\GroupName"
		if (!sharepointGroup) {
			// if there is already a domain "DomainName\GroupName" -> keep the name, otherwise concat the domain name
			group.nameInAcl = group.name.contains("\\") ? group.name :
					sharepointPropertiesWrapper.domain.toUpperCase() + "\\" + group.name;
		}
		// For SharePoint groups, nameInAcl is "Domain Name\LoginName"
		else {
			// if there is already a domain "DomainName\GroupName" -> keep the name, otherwise concat the domain name
			group.nameInAcl = group.loginName.contains("\\") ? group.loginName :
					sharepointPropertiesWrapper.domain.toUpperCase() + "\\" + group.loginName;
		}
		if (null != group.nameInAcl) {
			group.nameInAcl = group.nameInAcl.intern();
		}
		// Only the exact string "True" marks a site admin, so "true" gives false. IsDomainGroup,
		// by contrast, is compared ignoring case.
		group.isSiteAdmin = "True".equals(element.getAttribute("IsSiteAdmin"));
		if (sharepointPropertiesWrapper.diagnosticMode) {
			LOG.info("Group found: {}", group);
		}
		return group;
	}

	/**
	 * Fills the three caller-owned collections with every user and domain group of the site. Any
	 * failure is logged with the endpoint and rethrown unchanged, so entries added before a
	 * processing failure stay in the collections.
	 */
	public void getUsersAndAdGroupsCollectionFromSite(Map<String, User> users, Map<String, Group> groups,
													  Set<SharepointItem> siteAdmins, CrawlConfig.View<Fetcher> config)
			throws Exception {
		try {
			// The lambda starts the asynchronous SOAP request and blocks in waitForResponse until
			// the wrapper holds the response. It then takes the first content node of the result
			// as the root element.
			Element resultElement = call(() -> {
				SharepointResponseWrapper<GetUserCollectionFromSiteResponse> sharepointResponseWrapper =
						new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
				Future<?> response = soap.getUserCollectionFromSiteAsync(sharepointResponseWrapper);
				waitForResponse(sharepointResponseWrapper, response);
				return (Element) sharepointResponseWrapper.response
						.getGetUserCollectionFromSiteResult().getContent().get(0);
			});
			processGetUsersAndAdGroupsCollectionFromSite(resultElement, users, groups, siteAdmins, config);
		} catch (Exception e) {
			LOG.error("Error at getUsersAndAdGroupsCollectionFromSite for endpoint: " + endpointAddress);
			throw e;
		}
	}

	/**
	 * Walks the children of the first child of the response document's root; elementRoot itself
	 * only serves to reach its owner document. Every child is cast to Element, so the children
	 * must all be elements. Those with IsDomainGroup "true" in any case become Groups, and the
	 * rest become Users. Either kind flagged as site admin is also added to siteAdmins. Entries
	 * are keyed by id, so a repeated id replaces the earlier map entry.
	 */
	public void processGetUsersAndAdGroupsCollectionFromSite(Element elementRoot, Map<String, User> users,
															 Map<String, Group> groups,
															 Set<SharepointItem> siteAdmins,
															 CrawlConfig.View<Fetcher> config) {
		Document doc = elementRoot.getOwnerDocument();
		Node mainNode = doc.getFirstChild();

		Node usersNode = mainNode.getFirstChild();
		NodeList nodeList = usersNode.getChildNodes();

		int childSize = nodeList.getLength();
		int childCounter = 0;

		// The stop check runs before each element, so a crawl stop leaves the collections holding
		// only the elements already read.
		while (childCounter < childSize && !SharepointUtil.shouldStopCrawling(config)) {
			Element userElement = (Element) nodeList.item(childCounter);
			boolean isDomainGroup = "true".equalsIgnoreCase(userElement.getAttribute("IsDomainGroup"));
			if (isDomainGroup) {
				Group group = buildGroup(userElement, false);
				groups.put(group.id, group);
				if (group.isSiteAdmin != null && group.isSiteAdmin) {
					LOG.info("Found a group site admin {} of endpoint {}", group.name, endpoint);
					siteAdmins.add(group);
				}
			} else {
				User user = new User();
				user.id = userElement.getAttribute("id".toUpperCase());
				if (null != user.id) {
					user.id = user.id.intern();
				}
				user.name = userElement.getAttribute("Name");
				if (null != user.name) {
					user.name = user.name.intern();
				}
				user.loginName = userElement.getAttribute("LoginName");
				if (null != user.loginName) {
					user.loginName = user.loginName.intern();
				}
				// For SharePoint users, nameInAcl is "Domain Name\LoginName"
				// if there is already a domain "DomainName\GroupName" -> keep the name, otherwise concat the domain name
				user.nameInAcl = user.loginName.contains("\\") ? user.loginName :
						sharepointPropertiesWrapper.domain.toUpperCase() + "\\" + user.loginName;
				if (null != user.nameInAcl) {
					user.nameInAcl = user.nameInAcl.intern();
				}
				user.isSiteAdmin = "True".equals(userElement.getAttribute("IsSiteAdmin"));
				if (sharepointPropertiesWrapper.diagnosticMode) {
					LOG.info("User found: {}", user);
				}
				// A later user with the same id overwrites the earlier one here, after which the
				// admin check below still runs for it.
				users.put(user.id, user);
				if (user.isSiteAdmin != null && user.isSiteAdmin) {
					LOG.info("Found a user site admin {} of endpoint {}", user.name, endpoint);
					siteAdmins.add(user);
				}
			}
			childCounter++;
		}
	}

	/**
	 * Fetches the site's SharePoint groups and adds each one to responseMap keyed by id. Failures
	 * are logged with the endpoint and rethrown.
	 */
	public void getGroupCollectionFromSite(Map<String, Group> responseMap, CrawlConfig.View<Fetcher> config)
			throws Exception {
		try {
			Element responseElement = call(() -> {
				SharepointResponseWrapper<GetGroupCollectionFromSiteResponse> sharepointResponseWrapper =
						new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
				Future<?> response = soap.getGroupCollectionFromSiteAsync(sharepointResponseWrapper);
				waitForResponse(sharepointResponseWrapper, response);
				return (Element) sharepointResponseWrapper.response
						.getGetGroupCollectionFromSiteResult().getContent().get(0);
			});
			processGetGroupCollectionFromSite(responseElement, responseMap, config);
		} catch (Exception e) {
			LOG.error("Error at getGroupCollectionFromSite for endpoint: " + endpointAddress);
			throw e;
		}
	}

	/**
	 * Builds every child element as a SharePoint group, so its loginName equals Name and its ACL
	 * name is derived from that. config is never read, so unlike the user walk this loop does not
	 * stop early.
	 */
	public void processGetGroupCollectionFromSite(Element elementRoot, Map<String, Group> response,
												  CrawlConfig.View<Fetcher> config) {
		Document document = elementRoot.getOwnerDocument();
		Node mainNode = document.getFirstChild();

		Node groupsNode = mainNode.getFirstChild();
		NodeList groupsNodeList = groupsNode.getChildNodes();

		int childSize = groupsNodeList.getLength();
		int childCounter = 0;
		while (childCounter < childSize) {
			Element groupElement = (Element) groupsNodeList.item(childCounter);
			Group group = buildGroup(groupElement, true);
			response.put(group.id, group);
			childCounter++;
		}
	}

	/**
	 * Asks the service for the groups that the given login name belongs to. isGroup only changes
	 * the wording of the log lines, not the request. Errors are logged and rethrown.
	 */
	public List<Group> getGroupCollectionFromUser(String username, boolean isGroup) throws Exception {
		try {
			if (sharepointPropertiesWrapper.diagnosticMode) {
				LOG.info("Get groups from " + (isGroup ? "group" : "user") + ": {}", username);
			}
			Element resultElement = call(() -> {
				SharepointResponseWrapper<GetGroupCollectionFromUserResponse> sharepointResponseWrapper =
						new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
				Future<?> response = soap.getGroupCollectionFromUserAsync(username, sharepointResponseWrapper);
				waitForResponse(sharepointResponseWrapper, response);
				return (Element) sharepointResponseWrapper.response
						.getGetGroupCollectionFromUserResult().getContent().get(0);
			});
			return processGetGroupCollectionFromUser(resultElement, username);
		} catch (Exception e) {
			LOG.error("Error at getGroupCollectionFromUser for " + (isGroup ? "group" : "user") +
					": " + username + " and endpoint: " + endpointAddress);
			throw e;
		}
	}

	/**
	 * Returns the groups in document order, each built as a SharePoint group. username is not read
	 * while parsing, and a groups node with no children yields an empty list.
	 */
	public List<Group> processGetGroupCollectionFromUser(Element elementRoot, String username) {
		List<Group> groups = new ArrayList<>();
		Document document = elementRoot.getOwnerDocument();
		Node mainNode = document.getFirstChild();

		Node groupsNode = mainNode.getFirstChild();
		NodeList groupsNodeList = groupsNode.getChildNodes();

		int childSize = groupsNodeList.getLength();
		int childCounter = 0;
		while (childCounter < childSize) {
			Element groupElement = (Element) groupsNodeList.item(childCounter);
			Group group = buildGroup(groupElement, true);
			groups.add(group);
			childCounter++;
		}
		return groups;
	}

	/**
	 * Lists the members of a SharePoint group and keeps only the domain groups among them. Unlike
	 * the other get methods it never throws. On any failure it logs, with the stack trace only in
	 * diagnostic mode, and returns an immutable empty list. Callers therefore cannot tell a failed
	 * call from a group that has no nested domain groups.
	 */
	public List<Group> getNestedADGroupsFromSharepointGroup(String groupName) {
		try {
			Element resultElement = call(() -> {
				SharepointResponseWrapper<GetUserCollectionFromGroupResponse> sharepointResponseWrapper =
						new SharepointResponseWrapper<>(sharepointPropertiesWrapper);
				Future<?> response = soap.getUserCollectionFromGroupAsync(groupName, sharepointResponseWrapper);
				waitForResponse(sharepointResponseWrapper, response);
				return (Element) sharepointResponseWrapper.response
						.getGetUserCollectionFromGroupResult().getContent().get(0);
			});
			return processGetNestedADGroupsFromSharepointGroup(resultElement, groupName);
		} catch (Exception e) {
			if (sharepointPropertiesWrapper.diagnosticMode) {
				LOG.error("Error at getNestedADGroupsFromSharepointGroup for group: " + groupName +
						" and endpoint: " + endpointAddress, e);
			} else {
				LOG.error("Error at getNestedADGroupsFromSharepointGroup for group: " + groupName +
						" and endpoint: " + endpointAddress);
			}
			return Collections.emptyList();
		}
	}

	/**
	 * Skips member elements whose IsDomainGroup is not "true" (ignoring case), such as plain
	 * users. The elements kept are built as domain groups, so their ACL name comes from Name.
	 */
	public List<Group> processGetNestedADGroupsFromSharepointGroup(Element elementRoot, String groupName) {
		List<Group> groups = new ArrayList<>();
		Document document = elementRoot.getOwnerDocument();
		Node mainNode = document.getFirstChild();

		Node groupsNode = mainNode.getFirstChild();
		NodeList groupsNodeList = groupsNode.getChildNodes();

		int childSize = groupsNodeList.getLength();
		int childCounter = 0;
		while (childCounter < childSize) {
			Element userElement = (Element) groupsNodeList.item(childCounter);
			if ("true".equalsIgnoreCase(userElement.getAttribute("IsDomainGroup"))) {
				Group group = buildGroup(userElement, false);
				groups.add(group);
			}
			childCounter++;
		}
		return groups;
	}

}
