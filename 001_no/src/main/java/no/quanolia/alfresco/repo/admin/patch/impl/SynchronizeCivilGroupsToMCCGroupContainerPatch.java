/*
 * Patch that finds each project-typed child of the site root whose site preset is "mcc-site" and
 * asks the project service to add civil groups to it. getMCCSites builds the list of sites,
 * applyInternal walks it and counts the synchronized sites, and synchronizeMCCSite wraps the
 * single service call for one site. A failure on any site is logged and rethrown as a runtime
 * exception, so the sites after it are not processed and the patch run fails.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;

public class SynchronizeCivilGroupsToMCCGroupContainerPatch extends AbstractPatch {
    private static final Logger logger = Logger.getLogger(SynchronizeCivilGroupsToMCCGroupContainerPatch.class);
    private static final String MSG_SUCCESS = "patch.synchronizeCivilGroupsToMCCGroupContainer.result";
    private static final String MSG_ERROR = "patch.synchronizeCivilGroupsToMCCGroupContainer.error";
    private ProjectService projectService;
    private SiteService siteService;

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    /**
     * Makes the patch fail before any work starts if one of the services used below was not
     * injected; nodeService is inherited from the base patch class.
     */
    @Override
    protected void checkProperties() {
        super.checkProperties();
        checkPropertyNotNull(projectService, "projectService");
        checkPropertyNotNull(siteService, "siteService");
        checkPropertyNotNull(nodeService, "nodeService");
    }

    private List<NodeRef> getMCCSites() {
        List<NodeRef> mccSites = new ArrayList<NodeRef>();
        NodeRef sitesRoot = siteService.getSiteRoot();
        // Only direct children of the site root whose type is the project type are looked at;
        // children of any other type are never checked for a preset.
        List<ChildAssociationRef> sites = nodeService.getChildAssocs(sitesRoot, Collections.singleton(LyseProjectModel.TYPE_PROJECT));

        logger.info("Number of sites found: " + sites.size());

        for (ChildAssociationRef siteRef : sites) {
            NodeRef site = siteRef.getChildRef();

            // The literal is on the left, so a site with no preset property is skipped instead of
            // causing an exception.
            if ("mcc-site".equals(nodeService.getProperty(site, SiteModel.PROP_SITE_PRESET))) {
                logger.info("Found MCC site with name: " + (String)nodeService.getProperty(site, ContentModel.PROP_NAME));
                mccSites.add(site);
            }
        }

        logger.info("Amount of MCC sites found: " + mccSites.size());

        return mccSites;
    }

    @Override
    protected String applyInternal() throws Exception {
        List<NodeRef> mccSites = getMCCSites();
        int count = 0;
        for (NodeRef mccSite : mccSites) {
            // synchronizeMCCSite either returns true or throws, so count ends equal to the number
            // of MCC sites; three MCC sites give a count of 3.
            if (synchronizeMCCSite(mccSite)) {
                ++count;
            }
        }

        // The count fills the placeholder of the localized result message.
        return I18NUtil.getMessage(MSG_SUCCESS, count);
    }

    private boolean synchronizeMCCSite(NodeRef mccSite) {
        SiteInfo site = siteService.getSite(mccSite);

        try {
            logger.info("Adding missing groups (and updating their subgroups from civil-sites) to mcc site " + site.getShortName());
            projectService.addCivilGroupsToMccSite(site.getShortName());
        } catch (Exception e) {
            logger.error("Failed to add civil groups to mcc site named: " + site.getShortName(), e);
            // Rethrowing as a runtime exception ends the whole patch; the text of the caught
            // exception is appended to the message argument.
            throw new AlfrescoRuntimeException(I18NUtil.getMessage(MSG_ERROR,
               "Failed to add civil groups to mcc site named: "
                                                              + site.getShortName()
                                                              + "stacktrace: "
                                                              + e));

        }
        return true;
    }
}
