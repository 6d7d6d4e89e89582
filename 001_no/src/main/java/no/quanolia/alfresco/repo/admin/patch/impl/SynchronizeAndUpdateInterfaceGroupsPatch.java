/*
 * Makes sure each interface site has its interface-specific role groups and refreshes them from
 * the related EPC sites. applyInternal calls setUp to resolve the sites folder, then collects the
 * project-typed children whose site preset is interface-site. It calls synchronizeInterfaceSite on
 * each of them and counts the successes for the localized result. synchronizeInterfaceSite asks
 * the project service to create five role groups and then to add the EPC groups; any throwable
 * stops work on that site and is logged with its stack trace.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.importer.ImporterBootstrap;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.admin.PatchException;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Fills in missing groups in interface projects and makes sure they are patched with the right members from EPC sites.
 * 
 */
public class SynchronizeAndUpdateInterfaceGroupsPatch  extends AbstractPatch {

	private static final Logger logger = Logger.getLogger(SynchronizeAndUpdateInterfaceGroupsPatch.class);
			
	/* Patch language resources */
    private static final String MSG_SUCCESS = "patch.synchronizeAndUpdateInterfaceGroupsPatch.result";

	private static final String PROPERTY_COMPANY_HOME_CHILDNAME = "spaces.company_home.childname";
	private static final String PROPERTY_SITES_CHILDNAME = "spaces.sites.childname";
	
    /**
     * Set by setUp and read by applyInternal right after setUp returns.
     */
    private NodeRef sitesNodeRef;
	private ImporterBootstrap importerBootstrap;
    private ProjectService projectService;
    private SiteService siteService;
    
	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	/**
	 * @param siteService	the siteService to set
	 */
	public void setSiteService(SiteService siteService)
	{
		this.siteService = siteService;
	}
	
    /**
     * Spring required property
     */
    public void setImporterBootstrap(ImporterBootstrap importerBootstrap) {
        this.importerBootstrap = importerBootstrap;
    }
	
    /**
     * Check properties
     */
    protected void checkProperties() {
        // Fails the patch early if one of the three injected beans here, or a base class service,
        // was not configured.
        super.checkProperties();

        checkPropertyNotNull(importerBootstrap, "importerBootstrap");
        checkPropertyNotNull(projectService, "projectService");
        checkPropertyNotNull(siteService, "siteService");
    }

    /**
     * Finds the sites folder the same way as SetPermissionsForProjectAdminPatch: the configured
     * company home and sites child names are joined into /name/name, evaluated from the bootstrap
     * store root, and exactly one match is required.
     */
    protected void setUp() throws Exception {
    	StoreRef storeRef = importerBootstrap.getStoreRef();
        if (storeRef == null)
        {
            throw new PatchException("Bootstrap store has not been set");
        }
        // get the root node
        NodeRef storeRootNodeRef = nodeService.getRootNode(storeRef);
        // now perform the search using XPATH
        Properties configuration = importerBootstrap.getConfiguration();
        // get the company home child name
        String companyHomeChildName = configuration.getProperty(PROPERTY_COMPANY_HOME_CHILDNAME);
        if (companyHomeChildName == null || companyHomeChildName.length() == 0)
        {
            throw new PatchException("Bootstrap property '" + PROPERTY_COMPANY_HOME_CHILDNAME + "' is not present");
        }
        String sitesChildName = configuration.getProperty(PROPERTY_SITES_CHILDNAME);
        if (sitesChildName == null || sitesChildName.length() == 0)
        {
            throw new PatchException("Bootstrap property '" + PROPERTY_SITES_CHILDNAME + "' is not present");
        }
        // build an XPath
        StringBuilder sb = new StringBuilder(256);
        sb.append("/").append(companyHomeChildName);
        sb.append("/").append(sitesChildName);
        String xpath = sb.toString();
        List<NodeRef> nodeRefs = searchService.selectNodes(
                storeRootNodeRef,
                xpath,
                null,
                namespaceService,
                false);
        // The empty case and the multiple-match case both abort the patch, and each reports the
        // root and the path used.
        if (nodeRefs.size() == 0)
        {
            throw new PatchException(
                    "XPath didn't return any results: \n" +
                    "   root: " + storeRootNodeRef + "\n" +
                    "   xpath: " + xpath);
        }
        else if (nodeRefs.size() > 1)
        {
            throw new PatchException(
                    "XPath returned too many results: \n" +
                    "   root: " + storeRootNodeRef + "\n" +
                    "   xpath: " + xpath + "\n" +
                    "   results: " + nodeRefs);
        }
        // store the results
        sitesNodeRef = nodeRefs.get(0);
    }
    
	@Override
	protected String applyInternal() throws Exception {
		setUp();
		NodeRef sitesSpace = sitesNodeRef;
		
		if (sitesSpace != null && nodeService.exists(sitesSpace)) {
			
			// A one-entry set with capacity 1 and load factor 1.0, used so the node service
			// returns only children of the project type.
			Set<QName> types = new HashSet<QName>(1, 1.0f);
			types.add(LyseProjectModel.TYPE_PROJECT);
			List<NodeRef> interfaceSites = new ArrayList<NodeRef>();
			List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(sitesSpace, types);
			
			for (ChildAssociationRef siteChildAssoc : childAssocs) {
				NodeRef siteNodeRef = siteChildAssoc.getChildRef();
				String sitePreset = (String) nodeService.getProperty(siteNodeRef, SiteModel.PROP_SITE_PRESET);
				// Constant-first equals turns a missing preset into a non-match instead of a
				// NullPointerException.
				if ("interface-site".equals(sitePreset) ) {
					interfaceSites.add(siteNodeRef);
				}
			}
			
			int count = 0;
			
			// Interface sites are collected first and processed afterwards, so the child list is
			// fully read before any group is changed.
			for (NodeRef interfaceSite : interfaceSites) {
				if (synchronizeInterfaceSite(interfaceSite)) {
					count++;
				}
			}
			String msg = I18NUtil.getMessage(MSG_SUCCESS, count);
			return msg;
		} else {
			throw new IllegalStateException("Sites Space not found in Company Home!");
		}

	}
	
	private boolean synchronizeInterfaceSite(NodeRef interfaceSite) {
		SiteInfo site = siteService.getSite(interfaceSite);
		try {
			// Without braces, only the log line depends on isInfoEnabled; the createGroup and
			// addEpcGroupsToInterfaceSite calls below run either way, despite their indentation.
			if (logger.isInfoEnabled())
				logger.info("Adding missing groups (and updating their subgroups from epc-sites) to interface site " + site.getShortName());
				// Each call passes the site short name, a group name, a site role name and a
				// display name built from the site title. For example, a site titled North gets a
				// group shown as North Interface Contractors with the SiteContributor role.
				projectService.createGroup(site.getShortName(), "siteInterfaceContractors", "SiteContributor", site.getTitle() + " Interface Contractors");
				projectService.createGroup(site.getShortName(), "siteInterfaceContractorObs", "SiteConsumer", site.getTitle() + " Interface contractor obs");
				projectService.createGroup(site.getShortName(), "SiteCompanyObs", "SiteConsumer", site.getTitle() + " Company observer");
				projectService.createGroup(site.getShortName(), "InterfaceCompanyAccommodationGroups", "SiteManager", site.getTitle() + " Company Accommodation");
				projectService.createGroup(site.getShortName(), "InterfaceContractorAccommodationGroups", "SiteContributor", site.getTitle() + " Contractor Accommodation");
				
				// Reached only if all five createGroup calls returned without throwing.
				projectService.addEpcGroupsToInterfaceSite(site.getShortName());
		} catch (Throwable t) {
			logger.error("Failed to add epc groups to interface site named: " + site.getShortName(), t);
			return false;
		}
		return true;
	}
}
