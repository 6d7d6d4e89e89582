/*
 * Adds meeting categories, once, to each existing project site whose preset is contractor-project,
 * epc-engineering-site or interface-site. applyInternal first calls setUp, which finds the single
 * sites space from the importer bootstrap store and configuration, then walks its project-type
 * children. For each matching site it searches the workspace SpacesStore category tree for the
 * site's sub project category and for an EPC-Meeting-types child beneath it. It imports the
 * meeting categories view only when the first exists and the second does not. The counts of
 * imported and already patched sites go into the localized result message.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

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
import org.alfresco.service.namespace.QName;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * This is a patch to add the meeting categories to existing contractor, EPC engineering and interface sites.
 */
public class AddMeetingCategoriesToEPCandInterfaceSitesPatch extends AbstractPatch
{
    /**
     * Message key for the result text; applyInternal passes the added count and then the skipped
     * count as its two arguments.
     */
    private static final String MSG_SUCCESS = "patch.AddMeetingCategoriesToEPCandInterfaceSitesPatch.result";
    /**
     * Keys read from the bootstrap configuration; their values become the two path steps leading
     * from the store root to the sites space.
     */
    private static final String PROPERTY_COMPANY_HOME_CHILDNAME = "spaces.company_home.childname";
    private static final String PROPERTY_SITES_CHILDNAME = "spaces.sites.childname";

    /**
     * Root of the project category tree; a site's short name is appended as a further cm: step to
     * reach its sub project category.
     */
    private static final String XPATH = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt";
    private static final String XML_PATH = "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-meetings-categories.xml";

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
        // Fails the patch before applyInternal runs if either collaborator was not injected; the
        // base class checks its own services first.
        checkPropertyNotNull(importerBootstrap, "importerBootstrap");
        checkPropertyNotNull(projectService, "projectService");
    }

    /**
     * Resolves the sites space as the single node below the bootstrap store root. Throws
     * PatchException when the store or either name is unset, or when the path matches zero or
     * several nodes.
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

        // With the two properties set to a:x and b:y, the path built here is /a:x/b:y, searched
        // from the store root.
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
        // Only children whose type is in the set, here the project type, are returned, so other
        // nodes in the sites space are never inspected.
        List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(sitesNodeRef, types);
        for (ChildAssociationRef siteChildAssoc : childAssocs)
        {
            NodeRef siteNodeRef = siteChildAssoc.getChildRef();
            String sitePreset = (String) nodeService.getProperty(siteNodeRef, SiteModel.PROP_SITE_PRESET);
            if ("contractor-project".equals(sitePreset) || "epc-engineering-site".equals(sitePreset)
                        || "interface-site".equals(sitePreset))
            {
                // The short name of this SiteInfo names the sub project category; for example,
                // short name abc leads to .../cm:Prosjekt/cm:abc.
                SiteInfo site = projectService.getProjectForNode(siteNodeRef);

                // make sure the sub project category actually exists before trying to add meeting category to it.
                List<NodeRef> subProjectNodeRefs = searchService.selectNodes(
                            nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE), XPATH + "/cm:" + site.getShortName(),
                            null, namespaceService, false);
                // A site without its sub project category is left alone and counted neither as
                // added nor as skipped.
                if (subProjectNodeRefs.isEmpty())
                {
                    continue;
                }

                //Check if sub project category already has been added the meeting categories, skip if so.
                String xPathMeetingCategory = XPATH+"/cm:" + site.getShortName() + "/cm:EPC-Meeting-types";
                List<NodeRef> nodeRefs = searchService.selectNodes(
                            nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE), xPathMeetingCategory,
                            null, namespaceService, false);

                // An existing EPC-Meeting-types child marks an already patched site, so a rerun
                // imports nothing twice for it; when the child is absent, the view is imported
                // under XPATH.
                if (nodeRefs.isEmpty())
                {
                    //add categories
                    projectService.importViewFromXML(siteNodeRef, XPATH, XML_PATH);
                    added++;
                }
                else
                {
                    skipped++;
                }
            }
        }
        return I18NUtil.getMessage(MSG_SUCCESS, added, skipped);
    }

}
