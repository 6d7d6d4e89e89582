/*
 * Acts as a node locator that finds a category node for a site under the Lyse/Prosjekt
 * classification branch. It resolves the site of the source node, or optionally the parent project
 * site through a typed association, and uses that site's short name. It then selects the category
 * named by the "name" parameter under that site. It returns null when there is no source, no site,
 * no match or more than one match.
 */
package no.quanolia.alfresco.repo.service;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.repo.model.Repository;
import org.alfresco.repo.nodelocator.AbstractNodeLocator;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.apache.log4j.Logger;

public class SiteCategoryNodeLocatorService extends AbstractNodeLocator {

	private static final Logger logger = Logger.getLogger(SiteCategoryNodeLocatorService.class);

	public static final String NAME = "sitecategory";

	public static final String PARAM_NAME = "name";

	private NodeService nodeService;
	private SiteService siteService;
	private SearchService searchService;
	private Repository repositoryHelper;
	private NamespaceService namespaceService;

	@Override
	public NodeRef getNode(NodeRef source, Map<String, Serializable> params) {

		if (source != null) {
			SiteInfo site = siteService.getSite(source);
			if (site == null) {
				return null;
			}
			String nodeName = (String) params.get(PARAM_NAME);
			String fromParent = (String) params.get("fromParent");
			String siteType = (String) params.get("siteType");

			String siteShortName = null;
			List<AssociationRef> sourceAssocs = null;
			// With fromParent set to "true", siteType chooses which association links the parent
			// project to this site: contractor, interface or civil.
			if (fromParent != null && "true".equals(fromParent)) {
				if (siteType != null) {
					if ("contractor".equals(siteType)) {
						sourceAssocs = nodeService.getSourceAssocs(site
								.getNodeRef(),
								LyseProjectModel.ASSOC_SUB_PROJECT);
					} else if ("interface".equals(siteType)) {
						sourceAssocs = nodeService.getSourceAssocs(site
								.getNodeRef(),
								LyseProjectModel.ASSOC_INTERFACE_PROJECT);
					} else if ("civil".equals(siteType)) {
						sourceAssocs = nodeService.getSourceAssocs(site
								.getNodeRef(),
								LyseProjectModel.ASSOC_CIVIL_PROJECT);
					}

				}
			} else {
				siteShortName = site.getShortName();
			}

			NodeRef projectNodeRef = null;
			if (sourceAssocs != null) {
				// If several project sites link to this site, the last one in the list is used.
				for (AssociationRef projectAssocRef : sourceAssocs) {
					projectNodeRef = projectAssocRef.getSourceRef();
				}
			}

			if (projectNodeRef != null) {
				siteShortName = siteService.getSite(projectNodeRef)
						.getShortName();
			}

			// In the path, {0} is the site short name and {1} is the category name, so site "abc"
			// and name "Docs" give .../cm:abc/cm:Docs.
			String xpath = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:{0}/cm:{1}";

			String computedXpath = MessageFormat.format(xpath, siteShortName,
					nodeName);

			List<NodeRef> categories = searchService.selectNodes(
					repositoryHelper.getRootHome(), computedXpath, null,
					namespaceService, false);

			if (categories != null && !categories.isEmpty()) {
				// An ambiguous match returns null instead of choosing one of the nodes.
				if (categories.size() > 1) {
					logger.warn("More than one node returned by xpath query when searching for category start location.");
					return null;
				} else {
					return categories.get(0);
				}
			}

		}

		return null;

	}

	@Override
	public String getName() {
		return NAME;
	}

	// Spring injection

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setSearchService(SearchService searchService) {
		this.searchService = searchService;
	}

	public void setRepositoryHelper(Repository repositoryHelper) {
		this.repositoryHelper = repositoryHelper;
	}

	public void setNamespaceService(NamespaceService namespaceService) {
		this.namespaceService = namespaceService;
	}

}
