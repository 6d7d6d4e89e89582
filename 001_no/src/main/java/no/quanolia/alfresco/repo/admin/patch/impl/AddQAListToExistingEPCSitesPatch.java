/*
 * Patch that gives each contractor-project site under the sites folder an "Attachments/QA list"
 * folder path in its document library and a "Quality Activities" data list. applyInternal first
 * calls setUp, which finds the sites folder with an XPath built from the importer bootstrap
 * configuration and stores it in sitesNodeRef. It then picks the project-type children whose site
 * preset is "contractor-project" and passes each one to addQAListToEpcSite. The returned message
 * holds the number of sites that got a new data list.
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
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.springframework.extensions.surf.util.I18NUtil;

public class AddQAListToExistingEPCSitesPatch extends AbstractPatch {
	
	// Spring beans
	private SiteService siteService;
	private ProjectService projectService;

	// Result message key
	private static final String MSG_SUCCESS="patch.addQAListToExistingEPCSites.result";

	// Constants for the properties required
	private static final String PROPERTY_COMPANY_HOME_CHILDNAME = "spaces.company_home.childname";
	private static final String PROPERTY_SITES_CHILDNAME = "spaces.sites.childname";

	// The sites folder
	private NodeRef sitesNodeRef;
	/**
	 * Source of the store and the configuration properties that setUp uses; checkProperties
	 * rejects a missing one before the patch runs.
	 */
	private ImporterBootstrap importerBootstrap;

	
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
    public void setImporterBootstrap(ImporterBootstrap importerBootstrap)
    {
        this.importerBootstrap = importerBootstrap;
    }

    @Override
    protected void checkProperties() {
    	super.checkProperties();

        checkPropertyNotNull(importerBootstrap, "importerBootstrap");
        checkPropertyNotNull(projectService, "projectService");
    }
    
	
	/**
	 * Resolves the sites folder and stores it in sitesNodeRef, which applyInternal reads right
	 * after. Each missing setting and each XPath result other than exactly one node fails with a
	 * PatchException.
	 */
	protected void setUp() throws Exception {
		// Get the bootstrap store
		StoreRef storeRef = importerBootstrap.getStoreRef();
        if (storeRef == null)
        {
            throw new PatchException("Bootstrap store has not been set");
        }
        NodeRef storeRootNodeRef = nodeService.getRootNode(storeRef);
        
        Properties configuration = importerBootstrap.getConfiguration();
        String companyHomeChildName = configuration.getProperty(PROPERTY_COMPANY_HOME_CHILDNAME);
        if (companyHomeChildName == null || companyHomeChildName.length() == 0)
        {
            throw new PatchException("Bootstrap property '" +PROPERTY_COMPANY_HOME_CHILDNAME +"' is not present");
        }
		String sitesChildName = configuration.getProperty(PROPERTY_SITES_CHILDNAME);
        if (sitesChildName == null || sitesChildName.length() == 0)
        {
            throw new PatchException("Bootstrap property '" +PROPERTY_SITES_CHILDNAME +"' is not present");
        }
        
        // Search for the node in the store
        StringBuilder sb = new StringBuilder(256);
        // With child names A and B in the configuration, the path becomes "/A/B", evaluated from
        // the store root.
        sb.append("/").append(companyHomeChildName);
        sb.append("/").append(sitesChildName);
        String xpath = sb.toString();
        
        List<NodeRef> nodeRefs = searchService.selectNodes(
                storeRootNodeRef,
                xpath,
                null,
                namespaceService,
                false);
        if (nodeRefs.size() == 0)
        {
            throw new PatchException("XPath didn't return any results: " + 
                    "\n   root: " + storeRootNodeRef +
                    "\n   xpath: " + xpath);
        }
        
        if (nodeRefs.size() > 1)
        {
            throw new PatchException("XPath returned too many results: " + 
                    "\n   root: " + storeRootNodeRef +
                    "\n   xpath: " + xpath +
                    "\n   results: " + nodeRefs);
        }
        NodeRef sitesNodeRef = nodeRefs.get(0);
        
        // Found it
        this.sitesNodeRef = sitesNodeRef;
	}
	

	/**
	 * setUp runs first on every call, so sitesNodeRef is filled before it is read here; the exists
	 * check also rejects a node that has since been deleted.
	 */
	@Override
	protected String applyInternal() throws Exception {
        // Locate the sites folder
        setUp();
        NodeRef sitesSpace = null;

		
		// Get the sites folder
        sitesSpace = sitesNodeRef;
        if (sitesSpace == null || !nodeService.exists(sitesSpace))
		{
			throw new IllegalStateException("Sites Space not found in Company Home!");
		}
        
        //Get the Sites
        Set<QName> types = new HashSet<QName>(1, 1.0f);
        types.add(LyseProjectModel.TYPE_PROJECT);
        List<NodeRef> epcSites = new ArrayList<NodeRef>();
        List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(sitesSpace, types);
        for (ChildAssociationRef siteChildAssoc : childAssocs) {
            NodeRef siteNodeRef = siteChildAssoc.getChildRef();
            String sitePreset = (String) nodeService.getProperty(siteNodeRef, SiteModel.PROP_SITE_PRESET);
            // Calling equals on the literal means a site with no preset is skipped instead of
            // throwing.
            if ("contractor-project".equals(sitePreset)) {
            	epcSites.add(siteNodeRef);
            }
        }
        
        // Counts only the sites where a data list was created. Sites with no "dataLists"
        // container, or with the list already present, are left out, although their folders may
        // still have been created.
        int count = 0;
        for (NodeRef epcSite : epcSites) {
			if(addQAListToEpcSite(epcSite)) {
				count++;
			}
		}
        
        // Build a result string
        String msg = I18NUtil.getMessage(MSG_SUCCESS, count);
        return msg;
	}
	
	/**
	 * The folder path is created before the data-list container is looked up, so it is added even
	 * when this method returns false. It returns true only when "Quality Activities" was absent
	 * and has now been created. Running it again on the same site therefore returns false.
	 */
	private boolean addQAListToEpcSite(NodeRef epcSite) {
		NodeRef doclibNodeRef = nodeService.getChildByName(epcSite, ContentModel.ASSOC_CONTAINS, "documentLibrary");
        
        NodeRef attachmentsFolder = projectService.getOrCreateFolder(doclibNodeRef, "Attachments");
        projectService.getOrCreateFolder(attachmentsFolder, "QA list");
        
		NodeRef datalistContainerNodeRef = nodeService.getChildByName(epcSite, ContentModel.ASSOC_CONTAINS, "dataLists");
		if(datalistContainerNodeRef == null) {
			return false;
		}
		// The site short name is read from the node's cm:name and used to look up the SiteInfo
		// that the data list creation needs.
		String siteShortName = (String) nodeService.getProperty(epcSite, ContentModel.PROP_NAME);
		NodeRef datalist = nodeService.getChildByName(datalistContainerNodeRef, ContentModel.ASSOC_CONTAINS, "Quality Activities");
		SiteInfo siteInfo = siteService.getSite(siteShortName);
		if(datalist == null) {
			projectService.createDatalistAndCategoryAndLink(datalistContainerNodeRef, "Quality Activities", "Quality Activities", I18NUtil.getMessage("epc.qa-list.description"), "lysedl:qaList", siteInfo, "");
			return true;
		} else {
			return false;
		}
	}
}
