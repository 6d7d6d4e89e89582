/*
 * Gives each interface project site that lacks a "Logistic Schedule" datalist that datalist,
 * created through the project service, and imports the logistic schedule categories when they are
 * not there yet. applyInternal first calls setUp to resolve the Sites space from the importer
 * bootstrap configuration. It then gathers the interface sites under that space and passes each
 * one to addListAndCategories, counting true as added and false as skipped. Both counts go into
 * the localized result message. Sites that already have the datalist are skipped, so a rerun adds
 * nothing to them.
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
import org.alfresco.service.namespace.QName;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Adds the Logistic Schedule datalist and its categories to interface sites that lack the datalist.
 */

public class AddLogisticScheduleToInterfaceSitesPatch extends AbstractPatch {
    /**
     * Message key for the result; it takes the added count and the skipped count as its two
     * arguments.
     */
    private static final String MSG_SUCCESS = "patch.addLogisticScheduleToInterfaceSites.result";

    /** Externals */
    private static final String PROPERTY_COMPANY_HOME_CHILDNAME = "spaces.company_home.childname";
    /**
     * Keys read from the bootstrap configuration. Their values are the child names that setUp
     * joins into the Sites path.
     */
    private static final String PROPERTY_SITES_CHILDNAME = "spaces.sites.childname";

    /**
     * Root of the project categories. A site's categories sit in a child named by the site short
     * name, and the category view is imported here.
     */
    private static final String XPATH = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt";
    
    /**
     * Set by setUp and read by applyInternal.
     */
    private NodeRef sitesNodeRef;
    private ImporterBootstrap importerBootstrap;
    
    private ProjectService projectService;

    /**
     * Hook to the import bootstrap that imports spaces based on configurable property values
     * 
     * @param importerBootstrap
     *            used to define paths from which to import the initial repository
     */
    public void setImporterBootstrap(ImporterBootstrap importerBootstrap) {
        this.importerBootstrap = importerBootstrap;
    }
    
    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }
    
    /**
     * Rejects a setup in which importerBootstrap or projectService was not injected, on top of the
     * base class checks.
     */
    @Override
    protected void checkProperties() {
        super.checkProperties();
        checkPropertyNotNull(importerBootstrap, "importerBootstrap");
        checkPropertyNotNull(projectService, "projectService");
        
        
    }

    /** Searches for the Sites space node */
    protected void setUp() throws Exception {
        // get the store reference
        StoreRef storeRef = importerBootstrap.getStoreRef();
        // Without a store there is no root node to search from.
        if (storeRef == null) {
            throw new PatchException("Bootstrap store has not been set");
        }
        NodeRef storeRootNodeRef = nodeService.getRootNode(storeRef);

        // Get the Company Home path
        Properties configuration = importerBootstrap.getConfiguration();
        String companyHomeChildName = configuration.getProperty(PROPERTY_COMPANY_HOME_CHILDNAME);
        // Both property values must be present and non-empty; otherwise the path would have an
        // empty segment.
        if (companyHomeChildName == null || companyHomeChildName.length() == 0) {
            throw new PatchException("Bootstrap property '" + PROPERTY_COMPANY_HOME_CHILDNAME + "' is not present");
        }

        // Get the Sites node
        String sitesChildName = configuration.getProperty(PROPERTY_SITES_CHILDNAME);
        if (sitesChildName == null || sitesChildName.length() == 0) {
            throw new PatchException("Bootstrap property '" + PROPERTY_SITES_CHILDNAME + "' is not present");
        }

        // build the XPath query
        StringBuilder sb = new StringBuilder(256);
        // For example, values "a" and "b" give the path "/a/b", evaluated from the store root.
        sb.append("/").append(companyHomeChildName);
        sb.append("/").append(sitesChildName);
        String xpath = sb.toString();

        // search using the XPath
        List<NodeRef> nodeRefs = searchService.selectNodes(storeRootNodeRef, xpath, null, namespaceService, false);
        // Exactly one match is required. Zero or several matches abort the patch with the root and
        // path in the message.
        if (nodeRefs.isEmpty()) {
            throw new PatchException("XPath didn't return any results: \n" + "   root: " + storeRootNodeRef + "\n"
                    + "   xpath: " + xpath);
        }
        if (nodeRefs.size() > 1) {
            throw new PatchException("XPath returned too many results: \n" + "   root: " + storeRootNodeRef + "\n"
                    + "   xpath: " + xpath + "\n" + "   results: " + nodeRefs);
        }
        sitesNodeRef = nodeRefs.get(0);
    }

    @Override
    protected String applyInternal() throws Exception {
        // setUp runs inside applyInternal, so sitesNodeRef is resolved on each apply before it is
        // used.
        setUp();
        
        // get the Sites node
        NodeRef sitesSpace = sitesNodeRef;
        // Also covers a node that was resolved but does not exist.
        if (sitesSpace == null || !nodeService.exists(sitesSpace)) {
            throw new IllegalStateException("Sites Space not found in Company Home!");
        }

        // Find all project sites
        Set<QName> types = new HashSet<QName>(1, 1.0f);
        types.add(LyseProjectModel.TYPE_PROJECT);
        List<NodeRef> interfaceSites = new ArrayList<NodeRef>();
        // Only direct children of the project type are considered; sites nested deeper are not found.
        List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(sitesSpace, types);
        for (ChildAssociationRef siteChildAssoc : childAssocs) {
            NodeRef siteNodeRef = siteChildAssoc.getChildRef();
            String sitePreset = (String) nodeService.getProperty(siteNodeRef, SiteModel.PROP_SITE_PRESET);
            // The comparison starts from the literal, so a site with no preset is passed over
            // instead of failing.
            if ("interface-site".equals(sitePreset)) {
                interfaceSites.add(siteNodeRef);
            }
        }

        // Each interface site ends up in exactly one of these two counts.
        int added = 0;
        int skipped = 0;

        for (NodeRef site : interfaceSites) {
            if (addListAndCategories(site)) {
                added++;
            } else {
                skipped++;
            }
        }

        return I18NUtil.getMessage(MSG_SUCCESS, added, skipped);
    }

    /**
     * Creates the Logistic Schedule datalist and imports its categories if the datalist doesn't exist
     *
     * @return Whether the datalist was added or if it already existed
     */
    private boolean addListAndCategories(NodeRef interfaceSite) {
        // A site with no "dataLists" container returns false and is counted as skipped.
        NodeRef datalistContainerNodeRef = nodeService.getChildByName(interfaceSite, ContentModel.ASSOC_CONTAINS, "dataLists");
        if(datalistContainerNodeRef == null) {
            return false;
        }
        // The cm:name of the site node is passed to the project service as the site short name.
        String siteShortName = (String)nodeService.getProperty(interfaceSite, ContentModel.PROP_NAME);
        NodeRef datalist = nodeService.getChildByName(datalistContainerNodeRef, ContentModel.ASSOC_CONTAINS, "Logistic Schedule");        
        // Work happens only when the datalist is missing. The category check below runs only in
        // that case, so a site that has the datalist is not changed.
        if(datalist == null) {
            // Create datalist and corresponding attachmentsfolder, link
            projectService.createAttachmentsFolderDataListAndLink(datalistContainerNodeRef, "Logistic Schedule", "Logistic Schedule", I18NUtil.getMessage("interface.los.description"), "lysedl:logisticScheduleDatalist", siteShortName);
            
            // Import categories if they do not exist
            SiteInfo site = projectService.getProjectForNode(interfaceSite);
            // If the site's Occupied-Quay category is missing, the category import runs.
            String xPathOccupiedQuay = XPATH + "/cm:" + site.getShortName() + "/cm:Occupied-Quay";
            List<NodeRef> nodeRefs = searchService.selectNodes(nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE), xPathOccupiedQuay, null, namespaceService, false);
            if(nodeRefs.isEmpty()) {
                // Imports the categories XML below the project category root.
                projectService.importViewFromXML(interfaceSite, XPATH, "alfresco/module/lyse-repo/context/bootstrap/interface/lyse-logistic-schedule-categories.xml");
            }
            // Returns true, counted as added, even when the categories were already present.
            return true;
        }
     
        return false;
    }
}
