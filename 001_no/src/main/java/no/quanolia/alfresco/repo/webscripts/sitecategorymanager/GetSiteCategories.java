/*
 * Lists the child categories of either a project's category root or a given category, as beans for
 * the response model. executeImpl turns the URL variables into a node reference and a short name.
 * getSubCategories resolves the children and describes each one by its name, its description,
 * whether it has category children, and which actions the client may offer. The list is sorted
 * before it goes into the model together with its size. A non-empty short name takes priority over
 * the node reference.
 */
package no.quanolia.alfresco.repo.webscripts.sitecategorymanager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.bean.CategoryManagerBean;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.apache.commons.lang.StringUtils;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class GetSiteCategories extends AbstractCategoryManagerWebscript {

	@Override
	protected Map<String, Object> executeImpl(final WebScriptRequest req, final Status status, final Cache cache) {
		Map<String, String> templateArgs = req.getServiceMatch().getTemplateVars();
		String storeType = templateArgs.get("store_type");
		String storeId = templateArgs.get("store_id");
		String nodeId = templateArgs.get("id");
		
		NodeRef categoryNodeRef = null;
		
		if(StringUtils.isNotEmpty(nodeId)) {
			categoryNodeRef = new NodeRef(new StoreRef(storeType + "://" + storeId), nodeId);
		}
				
		String shortname = templateArgs.get("shortname");

		Map<String, Object> result = new HashMap<String, Object>();
		
		List<CategoryManagerBean> subcategories = getSubCategories(categoryNodeRef, shortname);
		
		// Sorts in place using CategoryManagerBean's own ordering.
		Collections.sort(subcategories);
		
		result.put("totalResults", subcategories.size());
		result.put("items", subcategories);
		return result;
	}

	public List<CategoryManagerBean> getSubCategories(final NodeRef categoryNodeRef, String shortname) {
		String computedXpath = "";
		
		if(StringUtils.isNotEmpty(shortname)) {
			String xpath = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:{0}/*";
			computedXpath = MessageFormat.format(xpath, shortname);
		}
		
		boolean rootCategories = false;
		
		List<NodeRef> categories = new ArrayList<NodeRef>();
		
		if(StringUtils.isNotEmpty(computedXpath)) {
			categories = searchService.selectNodes(repository.getRootHome(), computedXpath, null, namespaceService, false);
			rootCategories = true;
		} else {
			// Reached when no short name is given. categoryNodeRef is then the parent whose
			// category children are listed.
			List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(categoryNodeRef, Collections.singleton(ContentModel.TYPE_CATEGORY));
			for (ChildAssociationRef assoc : childAssocs) {
				categories.add(assoc.getChildRef());
			}
		}
		
		List<CategoryManagerBean> subcategories = new ArrayList<CategoryManagerBean>();
		
		for(NodeRef subcategory : categories) {
			CategoryManagerBean categoryBean = new CategoryManagerBean();
			categoryBean.setNodeRef(subcategory.toString());
			categoryBean.setName((String) nodeService.getProperty(subcategory, ContentModel.PROP_NAME));
			categoryBean.setDescription((String) nodeService.getProperty(subcategory, ContentModel.PROP_DESCRIPTION));
			List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(subcategory, Collections.singleton(ContentModel.TYPE_CATEGORY));
			// Only category children count here, which tells the client whether the node can be
			// expanded.
			if(!childAssocs.isEmpty()) {
				categoryBean.setHasChildren(true);
			}
			// Only admins are offered deletion of top-level project categories, while deeper
			// categories always are. The flag only shapes what the client offers, and the delete
			// script checks access again.
			if(rootCategories && !authorityService.isAdminAuthority(AuthenticationUtil.getFullyAuthenticatedUser())) {
				categoryBean.setDelete(false);
			} else {
				categoryBean.setDelete(true);
			}
			// Create and edit are always offered, and the post and put scripts apply their own
			// checks.
			categoryBean.setCreate(true);
			categoryBean.setEdit(true);
			
			subcategories.add(categoryBean);
			
		}
		
		return subcategories;
	}
}
