/*
 * Adds the Master Equipment List data list and its categories to each existing interface site that
 * lacks it. applyInternal calls setUp, which stores the single sites space in the sitesNodeRef
 * field, so setUp must run before that field is read. It then collects the project-type children
 * whose preset is interface-site and hands each one to addListAndCategories. The boolean that
 * helper returns decides whether the site counts as added or as skipped. On every run, the helper
 * also asks for an Attachments/Master Equipment list folder in the site's document library.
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
 * This is a patch to add the Datalist Master Equipment List to existing Interface Sites.
 */
public class AddMelAndCategoriesToInterfaceSitesPatch extends AbstractPatch
{
    /**
     * Message key for the result text; the added count and then the skipped count are passed as
     * its arguments.
     */
    private static final String MSG_SUCCESS = "patch.addMelAndCategoriesToInterfaceSites.result";
    private static final String PROPERTY_COMPANY_HOME_CHILDNAME = "spaces.company_home.childname";
    private static final String PROPERTY_SITES_CHILDNAME = "spaces.sites.childname";

    private static final String XPATH = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt";

    /**
     * Sites space resolved by setUp; it stays null until setUp has run and is read by
     * applyInternal straight afterwards.
     */
    private NodeRef sitesNodeRef;

    private ImporterBootstrap importerBootstrap;
    private ProjectService projectService;

    public void setProjectService(ProjectService projectService)
    {
        this.projectService = projectService;
    }

    public void setImporterBootstrap(ImporterBootstrap importerBootstrap)
    {
        this.importerBootstrap = importerBootstrap;
    }

    @Override
    protected void checkProperties()
    {
        super.checkProperties();
        checkPropertyNotNull(importerBootstrap, "importerBootstrap");
        checkPropertyNotNull(projectService, "projectService");
    }

    /**
     * Finds the single node at /companyHome/sites below the bootstrap store root and keeps it in
     * sitesNodeRef. Throws PatchException on an unset store, an empty or missing property, or a
     * path matching zero or several nodes.
     */
    protected void setUp() throws Exception
    {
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
            throw new PatchException("Bootstrap property '" + PROPERTY_COMPANY_HOME_CHILDNAME + "' is not present");
        }

        String sitesChildName = configuration.getProperty(PROPERTY_SITES_CHILDNAME);
        if (sitesChildName == null || sitesChildName.length() == 0)
        {
            throw new PatchException("Bootstrap property '" + PROPERTY_SITES_CHILDNAME + "' is not present");
        }

        StringBuilder sb = new StringBuilder(256);
        // With the two properties set to a:x and b:y, the search path is /a:x/b:y.
        sb.append("/").append(companyHomeChildName);
        sb.append("/").append(sitesChildName);
        String xpath = sb.toString();
        List<NodeRef> nodeRefs = searchService.selectNodes(storeRootNodeRef, xpath, null, namespaceService, false);
        if (nodeRefs.isEmpty())
        {
            throw new PatchException("XPath didn't return any results: \n   root: " + storeRootNodeRef + "\n   xpath: "
                        + xpath);
        }
        if (nodeRefs.size() > 1)
        {
            throw new PatchException("XPath returned too many results: \n   root: " + storeRootNodeRef
                        + "\n   xpath: " + xpath + "\n   results: " + nodeRefs);
        }

        sitesNodeRef = nodeRefs.get(0);
    }

    protected String applyInternal() throws Exception
    {
        setUp();

        NodeRef sitesSpace = sitesNodeRef;
        if (sitesSpace == null || !nodeService.exists(sitesSpace))
        {
            throw new IllegalStateException("Sites Space not found in Company Home!");
        }

        // Initial capacity 1 with load factor 1.0 holds the single project type without resizing.
        Set<QName> types = new HashSet<QName>(1, 1.0f);
        types.add(LyseProjectModel.TYPE_PROJECT);

        List<NodeRef> interfaceSites = new ArrayList<NodeRef>();
        // Only project-type children are returned; in this first pass, those whose preset is not
        // exactly interface-site are dropped and counted nowhere.
        List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(sitesSpace, types);
        for (ChildAssociationRef siteChildAssoc : childAssocs)
        {
            NodeRef siteNodeRef = siteChildAssoc.getChildRef();
            String sitePreset = (String) nodeService.getProperty(siteNodeRef, SiteModel.PROP_SITE_PRESET);
            if ("interface-site".equals(sitePreset))
            {
                interfaceSites.add(siteNodeRef);
            }
        }

        int added = 0;
        int skipped = 0;

        // Every collected interface site ends up in exactly one of the two counts.
        for (NodeRef site : interfaceSites)
        {
            boolean result = addListAndCategories(site);
            if (result)
            {
                added++;
            }
            else
            {
                skipped++;
            }
        }
        return I18NUtil.getMessage(MSG_SUCCESS, added, skipped);
    }

    /**
     * This method adds the Master Equipment List and its categories to the specified interface site if it hasn't been
     * added yet in the past.
     * 
     * @param interfaceSite the interface site node
     * @return true if the list was added, false if it already existed
     */
    private boolean addListAndCategories(NodeRef interfaceSite)
    {
        // The folders are requested before the dataLists check, so this step runs even for sites
        // the method later reports as skipped.
        NodeRef doclibNodeRef = nodeService.getChildByName(interfaceSite, ContentModel.ASSOC_CONTAINS, "documentLibrary");
        NodeRef attachmentsFolder = projectService.getOrCreateFolder(doclibNodeRef, "Attachments");

        projectService.getOrCreateFolder(attachmentsFolder, "Master Equipment list");

        SiteInfo site = projectService.getProjectForNode(interfaceSite);
        // A site without a dataLists container returns false and is therefore counted as skipped.
        NodeRef datalistContainerNodeRef = nodeService.getChildByName(interfaceSite, ContentModel.ASSOC_CONTAINS, "dataLists");
        if (datalistContainerNodeRef == null)
        {
            return false;
        }

        // The list is matched by name only; any existing child called Master Equipment List marks
        // the site as already patched.
        NodeRef datalist = nodeService.getChildByName(datalistContainerNodeRef, ContentModel.ASSOC_CONTAINS, "Master Equipment List");
        if (datalist == null)
        {
            // Creates the list with name and title Master Equipment List, a localized description
            // and item type lysedl:melList. It also passes the site and the classpath path of the
            // interface category view.
            projectService.createDatalistAndCategoryAndLink(
                                datalistContainerNodeRef, "Master Equipment List", "Master Equipment List",
                                I18NUtil.getMessage("interface.mel.description"), "lysedl:melList", 
                                site, "alfresco/module/lyse-repo/context/bootstrap/interface/lyse-mel-categories.xml");
            return true;
        }
        else
        {
            return false;
        }
    }

}
