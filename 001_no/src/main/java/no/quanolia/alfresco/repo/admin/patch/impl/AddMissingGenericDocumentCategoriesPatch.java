/*
 * Adds the per-list categories that each generic document data list in a project site needs, when
 * they are missing. applyInternal finds the single sites space through setUp. For every
 * project-type child it fetches the dataLists container through SiteService and selects the lists
 * whose item type is lysedl:genericDocumentList. For each such list it checks the workspace
 * SpacesStore category tree for the site's sub project category and for a Documents-area category
 * named after the list. When only the latter is missing, it loads a classpath view template,
 * writes the list name into it and imports it under the project category root. The result message
 * reports how many lists were imported and how many already had their categories.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.importer.ImporterBootstrap;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.admin.PatchException;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.view.ImporterException;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO9075;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * This is a patch to add missing categories to all generic document lists in all project sites
 */
public class AddMissingGenericDocumentCategoriesPatch extends AbstractPatch
{
    private static final Log LOGGER = LogFactory.getLog(AddMissingGenericDocumentCategoriesPatch.class);
    /**
     * Message key for the result text; its two arguments are the added and skipped counts of
     * lists.
     */
    private static final String MSG_SUCCESS = "patch.addMissingGenericDocumentCategoriesPatch.result";
    private static final String PROPERTY_COMPANY_HOME_CHILDNAME = "spaces.company_home.childname";
    private static final String PROPERTY_SITES_CHILDNAME = "spaces.sites.childname";

    /**
     * Root of the project category tree; the site's short name and then the encoded list name are
     * appended as further cm: steps.
     */
    private static final String XPATH = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt";
    /**
     * Template view; each {LISTNAME} placeholder in it is replaced with a list's name before
     * import.
     */
    private static final String XML_PATH = "alfresco/module/lyse-repo/context/bootstrap/lyse-generic-document-category-listboxes.xml";

    private ImporterBootstrap importerBootstrap;
    private ProjectService projectService;
    private SiteService siteService;

    public void setProjectService(ProjectService projectService)
    {
        this.projectService = projectService;
    }

    public void setImporterBootstrap(ImporterBootstrap importerBootstrap)
    {
        this.importerBootstrap = importerBootstrap;
    }

    public void setSiteService(SiteService siteService)
    {
        this.siteService = siteService;
    }

    @Override
    protected void checkProperties()
    {
        super.checkProperties();
        checkPropertyNotNull(importerBootstrap, "importerBootstrap");
        checkPropertyNotNull(projectService, "projectService");
        // Fails the patch before applyInternal runs if any of the three collaborators was not
        // injected.
        checkPropertyNotNull(siteService, "siteService");
    }

    /**
     * Returns the single node at /companyHome/sites below the bootstrap store root, built from the
     * two configuration properties. Throws PatchException on an unset store, an empty or missing
     * property, or zero or several matches.
     */
    protected NodeRef setUp() throws Exception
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
        return nodeRefs.get(0);
    }

    @SuppressWarnings("resource")
    protected String applyInternal() throws Exception
    {
        NodeRef sitesNodeRef = setUp();
        if (sitesNodeRef == null || !nodeService.exists(sitesNodeRef))
        {
            throw new IllegalStateException("Sites Space not found in Company Home!");
        }

        Set<QName> types = new HashSet<QName>(1, 1.0f);
        types.add(LyseProjectModel.TYPE_PROJECT);

        int added = 0;
        int skipped = 0;
        // Only project-type children of the sites space are visited.
        List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(sitesNodeRef, types);
        for (ChildAssociationRef siteChildAssoc : childAssocs)
        {
            NodeRef siteNodeRef = siteChildAssoc.getChildRef();
            String sitePreset = (String) nodeService.getProperty(siteNodeRef, SiteModel.PROP_SITE_PRESET);
            // This SiteInfo from SiteService supplies the short name used for the dataLists
            // container and the log text. The SiteInfo from projectService below supplies the
            // category path and the import target.
            SiteInfo siteInfo = siteService.getSite(siteNodeRef);
            LOGGER.debug("Checking if " + siteInfo.getShortName() + " contains any lysedl:genericDocumentLists");

            NodeRef datalistContainer = siteService.getContainer(siteInfo.getShortName(), "dataLists");
            // Sites without a dataLists container add nothing to either count.
            if (datalistContainer != null)
            {
                // Only lists whose data list item type property equals lysedl:genericDocumentList
                // are processed; the search is repeated for each list of the site.
                List<ChildAssociationRef> genericDocumentLists = nodeService.getChildAssocsByPropertyValue(
                            datalistContainer, DataListModel.PROP_DATALIST_ITEM_TYPE, "lysedl:genericDocumentList");
                for (ChildAssociationRef childAssociationRef : genericDocumentLists)
                {
                    NodeRef genericDocumentList = childAssociationRef.getChildRef();
                    String listName = (String) nodeService.getProperty(genericDocumentList, ContentModel.PROP_NAME);

                    SiteInfo site = projectService.getProjectForNode(siteNodeRef);

                    // make sure the sub project category actually exists before trying to add list categories to it.
                    List<NodeRef> subProjectNodeRefs = searchService.selectNodes(
                                nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE),
                                XPATH + "/cm:" + site.getShortName(), null, namespaceService, false);
                    // The continue moves on to the next list of the same site, so a missing sub
                    // project category leaves that list in neither count.
                    if (subProjectNodeRefs.isEmpty())
                    {
                        continue;
                    }

                    //Check if sub project category already has been added the list instance categories, skip if so.
                    String xPathListInstanceCategoryName = XPATH+"/cm:" + site.getShortName()+ "/cm:" + ISO9075.encode(listName) + "-Documents-area";
                    // ISO9075.encode turns the list name into a valid XPath step; for example, a
                    // list named Design Docs is looked up as
                    // .../cm:Design_x0020_Docs-Documents-area. Any node found there means this
                    // list was handled before.
                    List<NodeRef> nodeRefs = searchService.selectNodes(
                                nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE), xPathListInstanceCategoryName,
                                null, namespaceService, false);

                    if (nodeRefs.isEmpty())
                    {
                        LOGGER.debug("Adding list instance categories for " + listName + " in site with shortName " + siteInfo.getShortName());

                        InputStream is = null;
                        String xmlString;
                        // The template is read from the classpath with this class's class loader,
                        // once for every list that needs it.
                        ResourceLoader resourceLoader = new DefaultResourceLoader(getClass().getClassLoader());
                        Resource viewResource = resourceLoader.getResource(XML_PATH);
                        if (viewResource == null)
                        {
                            throw new ImporterException("Could not find view file " + XML_PATH);
                        }
                        try
                        {
                            is = viewResource.getInputStream();
                            // IOUtils.toString without a charset decodes the stream with the
                            // platform default encoding.
                            xmlString = IOUtils.toString(is);
                            // Each occurrence of {LISTNAME} receives the raw list name, not the
                            // ISO9075 form used in the lookup path.
                            xmlString = StringUtils.replace(xmlString, "{LISTNAME}", listName);
                            // Imports under the category root at XPATH, anchored on the project
                            // site's node; added counts lists, not sites.
                            projectService.importViewFromXMLString(site.getNodeRef(), XPATH, xmlString);
                            added++;
                        }
                        
                        catch (ImporterException | IOException e)
                        {
                            // A failed read or import is logged, and the loop goes on with the
                            // next list; that list is counted neither as added nor as skipped.
                            LOGGER.error("Failed to import categories for generic list with name: " + listName + " in site " + siteInfo.getShortName(), e);
                        }
                    }
                    else
                    {
                        LOGGER.debug("Categories already exist for " + listName + " in site with shortName " + siteInfo.getShortName() + " skipping...");
                        // An existing Documents-area category counts this list, not the whole
                        // site, as skipped.
                        skipped++;
                    }
                }
            }
        }
        // Both counts are summed over all sites and cover only lists that reached the category
        // check.
        return I18NUtil.getMessage(MSG_SUCCESS, added, skipped);
    }

}
