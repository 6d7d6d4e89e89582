/*
 * Creates a category with the name from the JSON body. It goes either under a given parent
 * category or, when no parent id is sent, directly under the project's category root found from
 * the site short name. createCategory resolves the parent and checks that the caller is a global
 * admin or the site's project administrator. For a non-admin it also checks that the parent is the
 * project root or lies below it, then creates the child as the system user. The new node
 * reference, the name and a success message key go into the model.
 */
package no.quanolia.alfresco.repo.webscripts.sitecategorymanager;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class PostSiteCategory extends AbstractCategoryManagerWebscript {

	@Override
	protected Map<String, Object> executeImpl(final WebScriptRequest req, final Status status, final Cache cache) {
		
		JSONObject json = parseJSON(req);
		// The category name is read from the parsed request body.
		String name = getOrNull(json, "name");
		
		Map<String, String> templateArgs = req.getServiceMatch().getTemplateVars();
		String storeType = templateArgs.get("store_type");
		String storeId = templateArgs.get("store_id");
		String nodeId = templateArgs.get("id");
		
		String shortname = templateArgs.get("shortname");
				
		NodeRef categoryNodeRef = StringUtils.isNotEmpty(nodeId) ? new NodeRef(new StoreRef(storeType + "://" + storeId), nodeId) : null;
		
		NodeRef childCategoryNodeRef = createCategory(name, categoryNodeRef, shortname);
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("nodeRef", childCategoryNodeRef);
		result.put("messageKey", "message.addCategory.success");
		result.put("name", name);
		
		return result;
	}

	public NodeRef createCategory(final String name, NodeRef categoryNodeRef, String shortname) {
		// The project root is looked up only when no parent is sent. If the path does not match
		// exactly one node, the parent stays null and a non-admin is then refused by the tree
		// check.
		if(StringUtils.isNotEmpty(shortname) && categoryNodeRef == null) {
			String xpath = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:{0}";
			String computedXpath = MessageFormat.format(xpath, shortname);
			List<NodeRef> results = searchService.selectNodes(repository.getRootHome(), computedXpath, null, namespaceService, false);
			if(results.size() == 1) {
				categoryNodeRef = results.get(0);
			}
		}
		
		// The site drives the project administrator check, so shortname is needed even when a
		// parent id is given.
		final SiteInfo site = siteService.getSite(shortname);
		String user = AuthenticationUtil.getFullyAuthenticatedUser();
		if(!projectService.isProjectAdministrator(user, site) && !authorityService.isAdminAuthority(user)) {
			throw new WebScriptException(HttpServletResponse.SC_UNAUTHORIZED, "You need to be a global administrator or a project administrator to be able to modify the catetory tree.");
		}
		// Unlike the delete and put checks, this one accepts the project root itself, because new
		// top-level categories are created directly under it.
		if(!authorityService.isAdminAuthority(user) && !isInProjectCategoryTree(categoryNodeRef, shortname)) {
			throw new WebScriptException(HttpServletResponse.SC_UNAUTHORIZED, "The category does not belong to the category tree of the project.");
		}
		
		NodeRef childCategoryNodeRef = null;
		
		// Copied to a final local so the anonymous class below can read it.
		final NodeRef parentNodeRef = categoryNodeRef;
		
		// Creation runs as system, so once the checks above pass the caller needs no write
		// permission on the category tree.
		childCategoryNodeRef = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<NodeRef>() {

			@Override
			public NodeRef doWork() throws Exception {
				return categoryService.createCategory(parentNodeRef, name);
			}
		});
		return childCategoryNodeRef;
	}

	/**
	 * Example: take root R with child A and grandchild B. R, A and B all give true, while a
	 * category under another project gives false once the climb reaches the store root.
	 */
	private boolean isInProjectCategoryTree(final NodeRef categoryNodeRef, final String shortname) {
		if(categoryNodeRef == null || StringUtils.isEmpty(shortname) || !nodeService.exists(categoryNodeRef)) {
			return false;
		}
		String xpath = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:{0}";
		List<NodeRef> results = searchService.selectNodes(repository.getRootHome(), MessageFormat.format(xpath, shortname), null, namespaceService, false);
		if(results.size() != 1) {
			return false;
		}
		NodeRef projectRoot = results.get(0);
		if(projectRoot.equals(categoryNodeRef)) {
			return true;
		}
		ChildAssociationRef parentAssoc = nodeService.getPrimaryParent(categoryNodeRef);
		// The loop ends when a primary parent association has no parent reference.
		while(parentAssoc != null && parentAssoc.getParentRef() != null) {
			if(projectRoot.equals(parentAssoc.getParentRef())) {
				return true;
			}
			parentAssoc = nodeService.getPrimaryParent(parentAssoc.getParentRef());
		}
		return false;
	}

}
