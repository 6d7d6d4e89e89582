package no.quanolia.alfresco.repo.service;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.alfresco.repo.model.Repository;
import org.alfresco.repo.nodelocator.AbstractNodeLocator;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.log4j.Logger;

/**
 * Node locator for a named site container of the source node's site, falling back to company home.
 */
public class SiteContainerNodeLocatorService extends AbstractNodeLocator{

	private static final Logger LOG = Logger.getLogger(SiteContainerNodeLocatorService.class);

	public static final String NAME = "siteContainer";

	public static final String PARAM_NAME = "name";

	private SiteService siteService;

	private Repository repositoryHelper;

	@Override
	/**
	 * Locates a container in the site the node is living in, or company root if none is found.
	 * 
	 * @param source - Source node
	 * @param params - Parameters, contains name of the container. If missing company root is returned..
	 * @return NodeRef for the container or company home. Never null.
	 */
	public NodeRef getNode(NodeRef source, Map<String, Serializable> params) {

		if (LOG.isTraceEnabled()) LOG.trace("Trying to find site container, source="+source);

		NodeRef containerNodeRef = null;
		if (source != null) {

			String siteName = siteService.getSiteShortName(source);
			String containerName = (String)params.get(PARAM_NAME);
			if (LOG.isTraceEnabled()) LOG.trace(String.format("Site name: %s, container name: %s", siteName,containerName));

			// Nodes outside a site, or calls without a container name, fall through to company
			// home.
			if (siteName != null && containerName != null) {
				containerNodeRef = siteService.getContainer(siteName, containerName);
			}
		}
		// This makes sure the locator never returns null.
		if (containerNodeRef == null) containerNodeRef = repositoryHelper.getCompanyHome();
		
		return containerNodeRef;

	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}
	public void setRepositoryHelper(Repository repositoryHelper) {
		this.repositoryHelper = repositoryHelper;
	}

	@Override
	public List<ParameterDefinition> getParameterDefinitions() {
		return null;
	}
	@Override
	public String getName() {
		return NAME;
	}

}
