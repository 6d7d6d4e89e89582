/*
 * Adds a "Safe Work Permits" data list to existing MCC sites as a repository patch. applyInternal
 * first calls setUp, which resolves the Sites folder from the importer bootstrap configuration and
 * stores it in sitesNodeRef. It then collects the project-typed children of that folder whose site
 * preset is "mcc-site" and passes each one to addSafeWorkPermitListToMccSite. That helper also
 * ensures the attachment folders and a safety managers group exist. It reports whether it created
 * a list, so the returned message carries the number of sites that gained one.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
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
import org.alfresco.util.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;

public class AddSafeWorkPermitListToExistingMccSitesPatch extends AbstractPatch
{
    private final static Logger LOGGER = Logger.getLogger(AddSafeWorkPermitListToExistingMccSitesPatch.class);

    private static final String MSG_SUCCESS = "patch.addSafeWorkPermitListToExistingMccSites.result";
    private static final String PROPERTY_COMPANY_HOME_CHILDNAME = "spaces.company_home.childname";
    private static final String PROPERTY_SITES_CHILDNAME = "spaces.sites.childname";

    /**
     * Sites folder found by setUp; it stays null until setUp succeeds, which applyInternal ensures
     * by calling setUp before anything else.
     */
    private NodeRef sitesNodeRef;
    private ImporterBootstrap importerBootstrap;
    private ProjectService      projectService;
    private SiteService         siteService;


    public void setSiteService(SiteService siteService)
    {
        this.siteService = siteService;
    }

    public void setProjectService(ProjectService projectService)
    {
        this.projectService = projectService;
    }

    public void setImporterBootstrap(ImporterBootstrap importerBootstrap) {
        this.importerBootstrap = importerBootstrap;
    }

    /**
     * Stops the patch before it runs if any of the three injected collaborators was not set, on
     * top of the base class checks.
     */
    @Override
    protected void checkProperties() {
        super.checkProperties();

        checkPropertyNotNull(this.importerBootstrap, "importerBootstrap");
        checkPropertyNotNull(this.projectService,"projectService");
        checkPropertyNotNull(this.siteService,"siteService");
    }

    /**
     * Builds a path by joining the two configured child names below the store root, so the values
     * a and b give /a/b. The query must match exactly one node. A missing or empty name, zero
     * matches or more than one match each abort the patch with a PatchException.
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

            // Zero and multiple hits are both fatal, so a misconfigured path cannot pick an
            // arbitrary folder.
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


    /**
     * Returns the success message with the count of sites that received a new list. Sites skipped
     * because they already have the list, or because they lack a dataLists container, are not
     * counted.
     */
    @Override
    protected String applyInternal() throws Exception {

        setUp();

        final NodeRef sitesSpace = sitesNodeRef;

        // Covers a reference that setUp found but that no longer resolves to an existing node.
        if(sitesSpace == null || !nodeService.exists(sitesSpace))
        {
            throw new IllegalStateException("Sites Space not found in Company Home!");
        }

        // Only children of the project type are fetched; the preset check below then narrows them
        // to MCC sites.
        Set<QName> types = CollectionUtils.asSet(QName.class, new QName[]{(LyseProjectModel.TYPE_PROJECT)});
        List<NodeRef> mccSites = new ArrayList<>();

        List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(sitesSpace, types);
        for (ChildAssociationRef siteChildAssoc : childAssocs)
        {
            NodeRef siteNodeRef = siteChildAssoc.getChildRef();
            String sitePreset = (String) nodeService.getProperty(siteNodeRef, SiteModel.PROP_SITE_PRESET);
            // Calling equals on the literal means a site with no preset (a null property) is
            // skipped rather than failing.
            if ("mcc-site".equals(sitePreset)){
                mccSites.add(siteNodeRef);
            }

        }

        int count = 0;
        for (NodeRef mccSite : mccSites)
        {
            if (addSafeWorkPermitListToMccSite(mccSite))
            {
                count++;
            }
        }

        return I18NUtil.getMessage(MSG_SUCCESS, count);
    }

    /**
     * Ensures that documentLibrary/Attachments/Safe Work Permits exists. It then creates the data
     * list only when the site has a dataLists container with no child named "Safe Work Permits",
     * and returns true only in that case. The folders are created before either check, so they are
     * added even for sites that end up returning false.
     */
    private boolean addSafeWorkPermitListToMccSite(NodeRef mccSite)
    {

        NodeRef doclibNodeRef = nodeService.getChildByName(mccSite, ContentModel.ASSOC_CONTAINS, "documentLibrary");
        NodeRef attachmentsFolder = projectService.getOrCreateFolder(doclibNodeRef, "Attachments");
        projectService.getOrCreateFolder(attachmentsFolder, "Safe Work Permits");

        // The node's cm:name serves as the site short name for the site lookup, the group calls
        // and the log lines.
        String siteShortName = (String) nodeService.getProperty(mccSite, ContentModel.PROP_NAME);

        NodeRef datalistContainerNodeRef = nodeService.getChildByName(mccSite, ContentModel.ASSOC_CONTAINS, "dataLists");
        if (datalistContainerNodeRef == null)
        {
            return false;
        }

        NodeRef datalist = nodeService.getChildByName(datalistContainerNodeRef,
                ContentModel.ASSOC_CONTAINS, "Safe Work Permits");

        // Site info supplies both the context for list creation and the title used in the new
        // group's display name.
        SiteInfo siteInfo = siteService.getSite(siteShortName);
        if (datalist == null)
        {
            LOGGER.info("Adding data list to site " + siteShortName);
            // Creates the list with the MCC safe work permit item type and loads its categories
            // from the bundled XML, then marks it with the configuration aspect.
            NodeRef swpDatalist = projectService.createDatalistAndCategoryAndLink(datalistContainerNodeRef, "Safe Work Permits",
                    "Safe Work Permits", I18NUtil.getMessage("mcc.safe.working.permits.description"),
                    LyseDatalistModel.TYPE_MCC_SAFE_WORK_PERMIT.toPrefixString(namespaceService),
                    siteInfo, "alfresco/module/lyse-repo/context/bootstrap/mcc/lyse-mcc-safe-work-permits-categories.xml");

            nodeService.addAspect(swpDatalist, LyseModel.ASPECT_SWP_CONFIG, null);

            // The SiteMCCSafetyManagers group is created with the SiteContributor role only when
            // the site has none yet, so a site that already has one keeps it unchanged.
            List<String> safetyManagersGroup = projectService.getSiteGroups(siteShortName, "SiteMCCSafetyManagers");
            if (CollectionUtils.isEmpty(safetyManagersGroup))
            {
                // A failure to create the group is logged and swallowed. The site still counts as
                // updated, and the loop in applyInternal goes on to the remaining sites.
                try
                {
                    projectService.createGroup(siteShortName, "SiteMCCSafetyManagers", "SiteContributor", siteInfo.getTitle() + " MCC Safety Managers");
                } catch (Exception e)
                {
                    LOGGER.error("Failed to create project admin group for site with shortname " + siteShortName);
                }
            }
            return true;
        }
        else
        {
            LOGGER.info("Skipping site since it already had the data list: " + siteShortName);
            return false;
        }
    }
}
