/*
 * Provides repository patch support for EPC engineering sites. setUp resolves the Sites folder
 * from the importer bootstrap configuration into sitesNodeRef, and two helpers add data lists to a
 * given site node. One adds a generic document list unless the site's dataLists container already
 * holds a list of that item type. The other ensures the Attachments/Site Queries folders and adds
 * a "Site Queries" list unless a list with that name exists. Both helpers suspend behaviours on
 * the site node while they create content and restore them in a finally block.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.List;
import java.util.Properties;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.importer.ImporterBootstrap;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.service.cmr.admin.PatchException;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.springframework.extensions.surf.util.I18NUtil;

public class AddSiteQueryListToExistingEPCEngineeringSitesPatch extends AbstractPatch
{

    private static final String MSG_SUCCESS = "patch.addSiteQueryListToExistingEPCEngineeringSitesPatch.result";
    private static final String PROPERTY_COMPANY_HOME_CHILDNAME = "spaces.company_home.childname";
    private static final String PROPERTY_SITES_CHILDNAME = "spaces.sites.childname";

    /**
     * Sites folder reference; it is only set once setUp has found exactly one matching node.
     */
    private NodeRef sitesNodeRef;
    private ImporterBootstrap importerBootstrap;
    private ProjectService      projectService;
    private SiteService         siteService;
    /**
     * Used to switch off policy behaviours on a site node while data lists are created under it.
     */
    private BehaviourFilter behaviourFilter;

    public void setSiteService(SiteService siteService)
    {
        this.siteService = siteService;
    }

    public void setProjectService(ProjectService projectService)
    {
        this.projectService = projectService;
    }

    public void setImporterBootstrap(ImporterBootstrap importerBootstrap)
    {
        this.importerBootstrap = importerBootstrap;
    }

    public void setBehaviourFilter(BehaviourFilter behaviourFilter)
    {
        this.behaviourFilter = behaviourFilter;
    }

    /**
     * Validates the importer bootstrap and project service before the patch runs, in addition to
     * the base class checks.
     */
    @Override
    protected void checkProperties() {
        super.checkProperties();

        checkPropertyNotNull(this.importerBootstrap, "importerBootstrap");
        checkPropertyNotNull(this.projectService,"projectService");
    }

    /**
     * Joins the two configured child names into a path under the store root, e.g. a and b give
     * /a/b, and accepts only a single match. A missing or empty property, no match or several
     * matches each raise a PatchException.
     */
    protected void setUp() throws Exception {
        final StoreRef storeRef = this.importerBootstrap.getStoreRef();
        if (storeRef == null) {
            // no store provided - nothing to lookup
            throw new PatchException("Bootstrap store has not been set");
        }

        // get and check the company home
        final NodeRef storeRootNodeRef = this.nodeService.getRootNode(storeRef);
        List<NodeRef> refs;

        final Properties configuration = this.importerBootstrap.getConfiguration();
        String companyHomeChildName = configuration.getProperty(PROPERTY_COMPANY_HOME_CHILDNAME);

        if (companyHomeChildName != null && companyHomeChildName.length() != 0) {

            // get the Sites folder node reference
            String sitesChildName = configuration.getProperty(PROPERTY_SITES_CHILDNAME);
            if (sitesChildName == null || sitesChildName.length() == 0) {
                throw new PatchException("Bootstrap property '" + PROPERTY_SITES_CHILDNAME + "' is not present");
            }
            StringBuilder sb = new StringBuilder(256);
            sb.append("/").append(companyHomeChildName);
            sb.append("/").append(sitesChildName);
            String xpath = sb.toString();
            refs = this.searchService.selectNodes(storeRootNodeRef, xpath, null,
                    this.namespaceService, false);

            // Both the empty and the ambiguous result are fatal, so sitesNodeRef is only ever set
            // from a unique match.
            if (refs.size() == 0) {
                throw new PatchException("XPath didn't return any results: \n" + "   root: " + storeRootNodeRef + "\n"
                        + "   xpath: " + xpath);
            } else if (refs.size() > 1) {
                throw new PatchException("XPath returned too many results: \n" + "   root: " + storeRootNodeRef + "\n"
                        + "   xpath: " + xpath + "\n" + "   results: " + refs);
            } else {
                this.sitesNodeRef = refs.get(0);
            }
        } else {
            throw new PatchException("Bootstrap property '" + PROPERTY_COMPANY_HOME_CHILDNAME + "' is not present");
        }
    }


    @Override
    protected String applyInternal() throws Exception {

        String msg = "Needs to be fixed";
        return msg;
    }

    /**
     * Adds the generic document list to one site and returns true. It returns false without
     * changes when any child of the site's dataLists container already has the generic document
     * list item type. The check is by item type rather than by name, so an existing list with a
     * different title still counts.
     */
    private boolean addGDListToEpcEngineeringSite(NodeRef epcEngineeringSite)
    {
        String siteShortName = (String) nodeService.getProperty(epcEngineeringSite, ContentModel.PROP_NAME);
        SiteInfo siteInfo = siteService.getSite(siteShortName);
        NodeRef datalistContainerNodeRef = nodeService.getChildByName(epcEngineeringSite, ContentModel.ASSOC_CONTAINS, "dataLists");
        // An existing list of this type, whatever its name, makes this result non-empty and ends
        // the method with false.
        List<ChildAssociationRef> childAssocsByPropertyValue = nodeService.getChildAssocsByPropertyValue(datalistContainerNodeRef,
                                                     DataListModel.PROP_DATALIST_ITEM_TYPE, LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.toPrefixString(namespaceService));
        if (!childAssocsByPropertyValue.isEmpty())
        {
            return false;
        }

        // Behaviours on the site node are disabled only around the creation. The finally block
        // re-enables them even if list creation or adding the aspect throws.
        try
        {
            behaviourFilter.disableBehaviour(epcEngineeringSite);
            NodeRef genericDocumentList = projectService.createDatalistAndCategoryAndLink(datalistContainerNodeRef, I18NUtil.getMessage("ps.genericdocumentlist.title"), "Documents", I18NUtil.getMessage("ps.genericdocumentlist.description"),
                    LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.toPrefixString(namespaceService),
                    siteInfo, "alfresco/module/lyse-repo/context/bootstrap/ps/lyse-generic-document-categories.xml");
            // The generic properties metadata aspect is added once the list exists, while
            // behaviours are still suspended.
            nodeService.addAspect(genericDocumentList, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA, null);
        }
        finally
        {
            behaviourFilter.enableBehaviour(epcEngineeringSite);
        }
        return true;
    }

    /**
     * Ensures that documentLibrary/Attachments/Site Queries exists. It then creates a "Site
     * Queries" data list unless the dataLists container already has a child with that name, and
     * returns true only when it creates the list. The folders are created before the check, so
     * they appear even when the method returns false.
     */
    private boolean addSQListToEpcEngineeringSite(NodeRef epcSite)
    {

        NodeRef doclibNodeRef = nodeService.getChildByName(epcSite, ContentModel.ASSOC_CONTAINS, "documentLibrary");
        NodeRef attachmentsFolder = projectService.getOrCreateFolder(doclibNodeRef, "Attachments");
        projectService.getOrCreateFolder(attachmentsFolder, "Site Queries");

        NodeRef datalistContainerNodeRef = nodeService.getChildByName(epcSite, ContentModel.ASSOC_CONTAINS, "dataLists");

        String siteShortName = (String) nodeService.getProperty(epcSite, ContentModel.PROP_NAME);

        NodeRef datalist = nodeService.getChildByName(datalistContainerNodeRef,
                                                      ContentModel.ASSOC_CONTAINS, "Site Queries");

        SiteInfo siteInfo = siteService.getSite(siteShortName);

        // The early return for an existing list sits inside the try block, so the finally block
        // still re-enables behaviours on that path.
        try
        {
            behaviourFilter.disableBehaviour(epcSite);

            if (datalist != null)
            {
                return false;
            }

            // Uses the lysedl:siteQueries item type and loads its categories from the bundled EPC
            // site queries XML.
            projectService.createDatalistAndCategoryAndLink(datalistContainerNodeRef, "Site Queries",
                    "Site Queries", I18NUtil.getMessage("epc.site-queries.description"), "lysedl:siteQueries",
                    siteInfo, "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-site-queries-categories.xml");

            return true;
        }

        finally
        {
            behaviourFilter.enableBehaviour(epcSite);
        }
    }
}
