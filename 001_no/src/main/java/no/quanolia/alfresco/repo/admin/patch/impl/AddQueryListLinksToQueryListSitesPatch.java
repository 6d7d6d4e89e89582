/*
 * Patch that adds missing query-list links to the interface and civil sites of existing projects.
 * applyInternal calls setUp to find the sites folder, then sorts the project-type children into
 * contractor-project and epc-engineering-site lists by their site preset. Each contractor site
 * gets two checks against its parent project's interface site: contractor documents and company
 * documents. Each engineering site gets an engineering-documents check in the interface site and a
 * drawings check in its civil site. Every helper follows the same steps: it resolves the target
 * site, builds the query-list URL, creates the link only if hasQueryListLink reports none, and
 * returns true only when a link was created.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.importer.ImporterBootstrap;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.admin.PatchException;
import org.alfresco.service.cmr.links.LinksService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Adds missing query list links to the interface and civil sites of
 * existing projects
 * 
 */
public class AddQueryListLinksToQueryListSitesPatch extends AbstractPatch {

	/**
	 * Used only for debug messages, each guarded by isDebugEnabled so the message strings are not
	 * built when debug logging is off.
	 */
	private static final Logger LOGGER = Logger
			.getLogger(AddQueryListLinksToQueryListSitesPatch.class);

	// Spring beans
	private LinksService linksService;
	private SiteService siteService;
	private ProjectService projectService;

	/**
	 * Source of the store and configuration used to locate the sites folder; it has to be set
	 * before setUp runs, otherwise it fails.
	 */
	private ImporterBootstrap importerBootstrap;

	// Result message key
	private static final String MSG_SUCCESS = "patch.addQueryListLinksToQueryListSites.result";

	// Constants for the properties required
	private static final String PROPERTY_COMPANY_HOME_CHILDNAME = "spaces.company_home.childname";
	private static final String PROPERTY_SITES_CHILDNAME = "spaces.sites.childname";

	// The sites folder
	private NodeRef sitesNodeRef;

	/**
	 * Locates the sites folder
	 */
	protected void setUp() throws Exception {
		// Get the bootstrap store
		StoreRef storeRef = importerBootstrap.getStoreRef();
		if (storeRef == null) {
			throw new PatchException("Bootstrap store has not been set");
		}
		// The XPath below is evaluated relative to this store root node.
		NodeRef storeRootNodeRef = nodeService.getRootNode(storeRef);

		Properties configuration = importerBootstrap.getConfiguration();
		String companyHomeChildName = configuration
				.getProperty(PROPERTY_COMPANY_HOME_CHILDNAME);
		if (companyHomeChildName == null || companyHomeChildName.length() == 0) {
			throw new PatchException("Bootstrap property '"
					+ PROPERTY_COMPANY_HOME_CHILDNAME + "' is not present");
		}
		String sitesChildName = configuration
				.getProperty(PROPERTY_SITES_CHILDNAME);
		if (sitesChildName == null || sitesChildName.length() == 0) {
			throw new PatchException("Bootstrap property '"
					+ PROPERTY_SITES_CHILDNAME + "' is not present");
		}

		// Search for the node in the store
		StringBuilder sb = new StringBuilder(256);
		// Child names A and B from the configuration produce the path "/A/B". Exactly one match is
		// accepted; zero or several throw a PatchException.
		sb.append("/").append(companyHomeChildName);
		sb.append("/").append(sitesChildName);
		String xpath = sb.toString();

		List<NodeRef> nodeRefs = searchService.selectNodes(storeRootNodeRef,
				xpath, null, namespaceService, false);
		if (nodeRefs.size() == 0) {
			throw new PatchException("XPath didn't return any results: "
					+ "\n   root: " + storeRootNodeRef + "\n   xpath: " + xpath);
		}

		if (nodeRefs.size() > 1) {
			throw new PatchException("XPath returned too many results: "
					+ "\n   root: " + storeRootNodeRef + "\n   xpath: "
					+ xpath + "\n   results: " + nodeRefs);
		}
		NodeRef sitesNodeRef = nodeRefs.get(0);

		// Found it
		this.sitesNodeRef = sitesNodeRef;
	}

	/**
	 * All four beans are checked, so a patch bean defined without any of them is rejected by
	 * checkPropertyNotNull.
	 */
	@Override
	protected void checkProperties() {
		super.checkProperties();

		checkPropertyNotNull(importerBootstrap, "importerBootstrap");
		checkPropertyNotNull(linksService, "linksService");
		checkPropertyNotNull(siteService, "siteService");
		checkPropertyNotNull(projectService, "projectService");
	}

	/**
	 * Sites whose preset is neither value, including a null preset, are ignored. The two literals
	 * differ, so a site lands in at most one list.
	 */
	@Override
	protected String applyInternal() throws Exception {
		// Locate the sites folder
		setUp();
		NodeRef sitesSpace = null;

		// Get the sites folder
		sitesSpace = sitesNodeRef;
		if (sitesSpace == null || !nodeService.exists(sitesSpace)) {
			throw new IllegalStateException(
					"Sites Space not found in Company Home!");
		}

		// Get the Sites
		Set<QName> types = new HashSet<QName>(1, 1.0f);
		types.add(LyseProjectModel.TYPE_PROJECT);
		List<NodeRef> epcSites = new ArrayList<NodeRef>();
		List<NodeRef> engineeringSites = new ArrayList<NodeRef>();
		List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(
				sitesSpace, types);
		for (ChildAssociationRef siteChildAssoc : childAssocs) {
			NodeRef siteNodeRef = siteChildAssoc.getChildRef();
			String sitePreset = (String) nodeService.getProperty(siteNodeRef,
					SiteModel.PROP_SITE_PRESET);
			if ("contractor-project".equals(sitePreset)) {
				epcSites.add(siteNodeRef);
			}
			if ("epc-engineering-site".equals(sitePreset)) {
				engineeringSites.add(siteNodeRef);
			}
		}

		// epcCount can rise by two per contractor site, once per helper. For example, one
		// contractor site missing both links plus one engineering site missing both of its links
		// gives epcCount 2, engineeringCount 1 and drawingCount 1. The message then receives 3 and
		// 1, because the first two counts are summed.
		int epcCount = 0;
		int engineeringCount = 0;
		int drawingCount = 0;
		for (NodeRef epcSite : epcSites) {
			if (addMissingQueryListLinksCdl(epcSite)) {
				epcCount++;
			}
			if (addMissingQueryListLinksCompanyDocs(epcSite)) {
				epcCount++;
			}
		}
		for (NodeRef engineeringSite : engineeringSites) {
			if (addMissingQueryListLinksEngineeringDocs(engineeringSite)) {
				engineeringCount++;
			}
			if (addMissingQueryListLinksDrawings(engineeringSite)) {
				drawingCount++;
			}
		}
		

		// Build a result string
		String msg = I18NUtil.getMessage(MSG_SUCCESS, epcCount + engineeringCount, drawingCount);
		return msg;
	}

	/**
	 * Returns false without creating anything when the site has no parent project or the parent
	 * has no interface site. The URL is built before the existence check but is only used when a
	 * link is created. Existence is checked by the query list name "Interface Documents", while
	 * the new link gets its own title and a localized description.
	 */
	private boolean addMissingQueryListLinksCdl(NodeRef epcSite) {
		String siteShortName = (String) nodeService.getProperty(epcSite,
				ContentModel.PROP_NAME);
		SiteInfo parentProject = projectService.getParentProject(siteShortName);
		if (parentProject == null) {
			return false;
		}
		SiteInfo interfaceSite = projectService
				.getInterfaceSite(parentProject.getShortName());
		if (interfaceSite != null) 
		{
			String linkUrl = projectService.getLinkUrlToQueryList(interfaceSite.getShortName(), "Interface Documents");
			if(!projectService.hasQueryListLink(interfaceSite, "Interface Documents"))
			{
				if(LOGGER.isDebugEnabled())
				{
					LOGGER.debug("Creating link to \"Interface Documents - Contractor's\" in interface site " + interfaceSite.getShortName());
				}
				// The final true is LinksService's internal flag, so the link is stored as
				// internal to the repository.
				linksService.createLink(interfaceSite.getShortName(), "Contractor's Documents - Interface", I18NUtil.getMessage("interfacedocuments.description"), linkUrl, true);
				return true;
			} else 
			{
				if(LOGGER.isDebugEnabled()) 
				{
					LOGGER.debug("Link to \"Interface Documents - Contractor's\" already exists in interface site " + interfaceSite.getShortName());
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Same steps as the contractor-documents helper. It targets the same interface site but uses
	 * the company-documents query list name, so one contractor site can add up to two links in
	 * that site.
	 */
	private boolean addMissingQueryListLinksCompanyDocs(NodeRef epcSite) {
		String siteShortName = (String) nodeService.getProperty(epcSite,
				ContentModel.PROP_NAME);
		SiteInfo parentProject = projectService.getParentProject(siteShortName);
		if (parentProject == null) {
			return false;
		}
		SiteInfo interfaceSite = projectService
				.getInterfaceSite(parentProject.getShortName());
		if (interfaceSite != null) 
		{
			String linkUrl = projectService.getLinkUrlToQueryList(interfaceSite.getShortName(), "Interface Documents - Companys documents");
			if(!projectService.hasQueryListLink(interfaceSite, "Interface Documents - Companys documents"))
			{
				if(LOGGER.isDebugEnabled())
				{
					LOGGER.debug("Creating link to \"Interface Documents - Company's\" in interface site " + interfaceSite.getShortName());
				}
				linksService.createLink(interfaceSite.getShortName(), "Company's Documents - Interface", I18NUtil.getMessage("interfacedocuments.companydocs.description"), linkUrl, true);
				return true;
			} else 
			{
				if(LOGGER.isDebugEnabled()) 
				{
					LOGGER.debug("Link to \"Interface Documents - Company's\" already exists in interface site " + interfaceSite.getShortName());
				}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Same pattern, applied to engineering sites: the link goes to the interface site of the
	 * engineering site's parent project under the "Engineerings Documents" query list name.
	 */
	private boolean addMissingQueryListLinksEngineeringDocs(NodeRef engineeringSite) {
		String siteShortName = (String) nodeService.getProperty(engineeringSite,
				ContentModel.PROP_NAME);
		SiteInfo parentProject = projectService.getParentProject(siteShortName);
		if (parentProject == null) {
			return false;
		}
		SiteInfo interfaceSite = projectService
				.getInterfaceSite(parentProject.getShortName());
		if (interfaceSite != null) 
		{
			String linkUrl = projectService.getLinkUrlToQueryList(interfaceSite.getShortName(), "Engineerings Documents");
			if(!projectService.hasQueryListLink(interfaceSite, "Engineerings Documents"))
			{
				if(LOGGER.isDebugEnabled())
				{
					LOGGER.debug("Creating link to \"Engineering's Documents\" in interface site " + interfaceSite.getShortName());
				}
				linksService.createLink(interfaceSite.getShortName(), "Engineering's Documents", I18NUtil.getMessage("interfacedocuments.engineeringdocs.description"), linkUrl, true);
				return true;
			} else 
			{
				if(LOGGER.isDebugEnabled()) 
				{
					LOGGER.debug("Link to \"Eningeering's Documents\" already exists in interface site " + interfaceSite.getShortName());
				}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * The parent project only serves as a gate here. The civil site is looked up with the
	 * engineering site's own short name, not the parent's, and the link is checked and created in
	 * that civil site. A null from either lookup returns false.
	 */
	private boolean addMissingQueryListLinksDrawings(NodeRef engineeringSite) {
		String siteShortName = (String) nodeService.getProperty(engineeringSite,
				ContentModel.PROP_NAME);
		SiteInfo parentProject = projectService.getParentProject(siteShortName);
		if (parentProject == null) {
			return false;
		}
		SiteInfo civilSite = projectService
				.getCivilSiteForProject(siteShortName);
		if (civilSite != null) 
		{
			String linkUrl = projectService.getLinkUrlToQueryList(civilSite.getShortName(), "Drawings");
			if(!projectService.hasQueryListLink(civilSite, "Drawings"))
			{
				if(LOGGER.isDebugEnabled())
				{
					LOGGER.debug("Creating link to \"Drawings\" in civil site " + civilSite.getShortName());
				}
				// Created links are counted in drawingCount, which is reported separately from the
				// document-link totals.
				linksService.createLink(civilSite.getShortName(), "Drawings", I18NUtil.getMessage("interfacedocuments.drawings.description"), linkUrl, true);
				return true;
			} else 
			{
				if(LOGGER.isDebugEnabled()) 
				{
					LOGGER.debug("Link to \"Drawings\" already exists in civil site " + civilSite.getShortName());
				}
				return false;
			}
		}
		return false;
	}

	public void setLinksService(LinksService linksService) {
		this.linksService = linksService;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	/**
	 * Sets the bootstrap bean that provides the store and the configuration
	 * used to locate the sites folder
	 */
	public void setImporterBootstrap(ImporterBootstrap importerBootstrap) {
		this.importerBootstrap = importerBootstrap;
	}
}
