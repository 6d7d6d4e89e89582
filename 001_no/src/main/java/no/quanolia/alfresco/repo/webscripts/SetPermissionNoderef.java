/*
 * Replaces the explicit permissions on one node, given by the URL, with SiteContributor grants for
 * the groups listed in a JSON body, or restores inheritance when no groups are sent. After
 * granting, it compares the node's groups with those of a related parent from the project service.
 * It falls back to inheritance when the node has no groups or covers all of the parent's groups.
 * Every path first deletes the node's existing explicit permissions.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.repo.content.MimetypeMap;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

/**
 * WebScript for changing permission on a node.
 */
public class SetPermissionNoderef extends DeclarativeWebScript implements InitializingBean {

	private SiteService siteService;
	private AuthorityService authorityService;
	private ProjectService projectService;
	private PermissionService permissionService;

	private static final Logger LOGGER = Logger.getLogger(SetPermissionNoderef.class);

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {

		// parseJSON returns null when the content type is not JSON.
		JSONObject json = parseJSON(req);

		// The value may be a JSON array or a string holding one; either way its text is parsed
		// again below.
		String groups = getOrNull(json, "groups");

		final Map<String, String> templateArgs = req.getServiceMatch().getTemplateVars();

		final String storeType = templateArgs.get("store_type");
		final String storeId = templateArgs.get("store_id");
		final String nodeId = templateArgs.get("id");

		NodeRef nodeRef = new NodeRef(new StoreRef(storeType + "://" + storeId), nodeId);

		Boolean inherit = false;

		if (!StringUtils.isEmpty(groups)) {

			// Existing permissions are cleared and inheritance is switched off before the grants,
			// so only the groups in this request remain.
			permissionService.deletePermissions(nodeRef);
			permissionService.setInheritParentPermissions(nodeRef, inherit);

			JSONParser jsonParser = new JSONParser();

			try {

				// Each array element is an object whose "itemName" is the authority to grant.
				JSONArray arr = (JSONArray) jsonParser.parse(groups);

				for (Object jsonobject : arr) {
					JSONObject obj = (JSONObject) jsonobject;
					String group = (String) obj.get("itemName");
					if (!StringUtils.isEmpty(group) && !"undefined".equals(group)) { // the client may send "undefined" as a value
						permissionService.setPermission(nodeRef, group, "SiteContributor", true);
						inherit = false;
					}
				}

			} catch (Exception e) {
				// If parsing fails, the node has already lost its permissions and its inheritance,
				// and the checks below then decide whether inheritance comes back.
				LOGGER.error("Parsing error SetPermissionNoderef: " + e.toString());
			}
		} else {
			inherit = true;

			permissionService.deletePermissions(nodeRef);
			permissionService.setInheritParentPermissions(nodeRef, inherit);
		}

		// When groups were set, check whether the node can fall back to inheriting.
		if (!inherit) {
			NodeRef primaryParent = projectService.getNecRelatedParent(nodeRef);
			List<String> nodeGroups = projectService.getUniqueGroupsOfNode(nodeRef);

			// A node with no groups left falls back to inheriting.
			if (nodeGroups.isEmpty()) {
				inherit = true;
			}

			// For example, node groups [A, B, C] with parent groups [A, B] switch the node to
			// inheritance, while node [A] with parent [A, B] keeps its explicit grants. A parent
			// with no groups always leads to inheritance, because containsAll of an empty list is
			// true.
			if (primaryParent != null) {

				List<String> necGroups = projectService.getUniqueGroupsOfNode(primaryParent);

				// If the node's groups contain all groups of the parent => inherit
				if (nodeGroups.containsAll(necGroups)) {
					inherit = true;
				}
			}
		}
		if (inherit) {
			// Switching to inheritance also removes the grants just made, so the node's access
			// then comes from its parent alone.
			permissionService.deletePermissions(nodeRef);
			permissionService.setInheritParentPermissions(nodeRef, inherit);
		}
		return super.executeImpl(req, status, cache);
	}

	/**
	 * Strips any content-type parameters before comparing, and turns both read errors and parse
	 * errors into a 400.
	 */
	private JSONObject parseJSON(WebScriptRequest req) {

		JSONObject json = null;

		String contentType = req.getContentType();
		if (contentType != null && contentType.indexOf(';') != -1)
			contentType = contentType.substring(0, contentType.indexOf(';'));

		if (MimetypeMap.MIMETYPE_JSON.equals(contentType)) {
			JSONParser jsonparser = new JSONParser();
			try {
				json = (JSONObject) jsonparser.parse(req.getContent().getContent());
			} catch (IOException ioException) {
				throw new WebScriptException(Status.STATUS_BAD_REQUEST, "Invalid JSON: " + ioException.getMessage());
			} catch (ParseException parseException) {
				throw new WebScriptException(Status.STATUS_BAD_REQUEST, "Invalid JSON: " + parseException.getMessage());
			}
		}

		return json;
	}

	/**
	 * Returns the value's string form, or null when the key is absent or maps to null.
	 */
	private String getOrNull(JSONObject json, String key) {

		if (json.containsKey(key)) {
			if (json.get(key) != null) {
				return json.get(key).toString();
			} else {
				return null;
			}
		}
			return null;
		

	}

	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(siteService);
		Assert.notNull(authorityService);
		Assert.notNull(projectService);

	}

	public void setPermissionService(PermissionService permissionService) {
		this.permissionService = permissionService;
	}

	public void setSiteService(final SiteService siteService) {
		this.siteService = siteService;
	}

	public void setAuthorityService(final AuthorityService authorityService) {
		this.authorityService = authorityService;
	}

	public void setProjectService(final ProjectService projectService) {
		this.projectService = projectService;
	}

}
