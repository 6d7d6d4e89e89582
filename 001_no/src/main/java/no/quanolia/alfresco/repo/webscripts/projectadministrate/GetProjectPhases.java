/*
 * Builds the list of phase names offered for a site, together with whether the site node is
 * locked. The site's current phase comes first. Each category name found under a fixed category
 * path is then appended once, skipping blanks and names already present. The model holds
 * "categories" as that ordered list and "locked" as the string "true" or "false".
 */
package no.quanolia.alfresco.repo.webscripts.projectadministrate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.model.Repository;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.lock.LockStatus;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.apache.commons.lang.StringUtils;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class GetProjectPhases extends DeclarativeWebScript {

	protected SiteService siteService;
	protected NodeService nodeService;
	protected Repository repository;
	protected SearchService searchService;
	protected NamespaceService namespaceService;
	protected LockService lockService;

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req,
			Status status, Cache cache) {

		Map<String, String> templateArgs = req.getServiceMatch()
				.getTemplateVars();

		final String shortName = templateArgs.get("shortName");

		Map<String, Object> result = new HashMap<String, Object>();

		// A List keeps insertion order, so the current phase stays at index 0. Duplicates are kept
		// out by a linear contains check on each add.
		List<String> categories = new ArrayList<String>();

		// Path below the category root. The trailing asterisk selects every direct child of the
		// project category node.
		String computedXpath = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Project-category/*";
		
		// The site's node supplies both the current phase and the lock status.
		SiteInfo site = siteService.getSite(shortName);

		String phase = (String) nodeService.getProperty(site.getNodeRef(),
				LyseProjectModel.PROP_PROJECT_PHASE);

		// An unset or empty phase is left out, so the list then starts with the first category
		// found.
		if (StringUtils.isNotEmpty(phase)) {
			categories.add(phase);
		}

		if (StringUtils.isNotEmpty(computedXpath)) {
			// The path is evaluated from the repository root, with namespaceService resolving the
			// cm prefix. The null argument means the XPath takes no parameters.
			List<NodeRef> foundCategories = searchService.selectNodes(
					repository.getRootHome(), computedXpath, null,
					namespaceService, false);

			for (NodeRef category : foundCategories) {
				phase = (String) nodeService.getProperty(category,
						ContentModel.PROP_NAME);
				// Example: current phase Planning with categories Planning, Build and Planning
				// gives [Planning, Build].
				if (!categories.contains(phase) && StringUtils.isNotEmpty(phase)) {
					categories.add(phase);
				}
			}
		}
		
        // Any status other than NO_LOCK counts as locked. A lock held by the current user, or an
        // expired lock, also reports "true".
        if(lockService.getLockStatus(site.getNodeRef()) != LockStatus.NO_LOCK) {
        	 result.put("locked","true");
        } else {
        	result.put("locked","false");
        }
		result.put("categories", categories);

		return result;
	}

	public void setLockService(LockService lockService) {
		this.lockService = lockService;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setNamespaceService(NamespaceService namespaceService) {
		this.namespaceService = namespaceService;
	}

	public void setRepository(Repository repository) {
		this.repository = repository;
	}

	public void setSearchService(SearchService searchService) {
		this.searchService = searchService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

}
