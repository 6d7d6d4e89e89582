package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Creates the Unosys administrator group for each EPC site where it is missing and
 * sets open or assigned user feedback items without a workflow to the new status.
 */
public class AddUserFeedbackWorkflowToExistingEPCSitesPatch extends AbstractPatch {

    /**
     * Walks the same EPC sites as the feedback list patch and counts those that have a "Feedback
     * Unosys" list.
     */
    private static final Logger logger = Logger.getLogger(AddUserFeedbackWorkflowToExistingEPCSitesPatch.class);

    private static final String MSG_SUCCESS = "patch.addUserFeedbackWorkflowToExistingEPCSitesPatch.result";

    /** Injected services */
    private SiteService siteService;
    private AuthorityService authorityService;
    private ProjectService projectService;

    /**
     * Sets the site service
     *
     * @param siteService
     */
    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    @Override
    protected void checkProperties()
    {
        super.checkProperties();

        checkPropertyNotNull(this.siteService, "siteService");
        checkPropertyNotNull(this.projectService, "projectService");
        checkPropertyNotNull(this.authorityService, "authorityService");
    }

    @Override
    protected String applyInternal() throws Exception {
        // get all epc sites and process each of them
        List<NodeRef> epcSites = new ArrayList<NodeRef>();

        // Starts from the site root of the site service, and reads only project-type children with
        // the "contractor-project" preset.
        NodeRef sitesRoot = siteService.getSiteRoot();
        List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(sitesRoot, Collections.singleton(LyseProjectModel.TYPE_PROJECT));
        for (ChildAssociationRef siteChildAssoc : childAssocs) {
            NodeRef siteNodeRef = siteChildAssoc.getChildRef();

            String sitePreset = (String) nodeService.getProperty(siteNodeRef, SiteModel.PROP_SITE_PRESET);
            if ("contractor-project".equals(sitePreset)) {
                epcSites.add(siteNodeRef);
            }
        }

        int count = 0;
        for (NodeRef epcSite : epcSites) {
            if (addUserFeedbackWorkflowChangeStatusToExistingEPCSites(epcSite)) {
                count++;
            }
        }

        return I18NUtil.getMessage(MSG_SUCCESS, new Object[]{count});
    }

    /**
     * Returns true only when the site has a "Feedback Unosys" list; the group check runs before
     * that, so a site can get the new group and still not be counted.
     */
    private boolean addUserFeedbackWorkflowChangeStatusToExistingEPCSites(NodeRef epcSite) {
        NodeRef datalistContainerNodeRef = nodeService.getChildByName(epcSite, ContentModel.ASSOC_CONTAINS, "dataLists");
        if (datalistContainerNodeRef == null) {
            return false;
        }

        // The site is found through its data list container, so an EPC site without a "dataLists"
        // child is skipped above.
        SiteInfo site = siteService.getSite(datalistContainerNodeRef);
        String siteShortName = site.getShortName();

        // check if 'SiteUnosysAdministrator' group exists, if not create it
        // a site group id looks like: site_<siteShortName>_<DisplayRole>
        List<String> siteGroups = projectService.getSiteGroups(siteShortName, "SiteUnosysAdministrator");
        // An empty list means no group for the role exists yet; an existing group is left as it
        // is, so rerunning the patch does not create it twice.
        if (siteGroups.size() == 0) {
            // create it and add it to siteManager
            createGroup(siteShortName, "SiteUnosysAdministrator", "SiteManager", site.getTitle()+" Unosys administrator groups");
        }

        // get 'Feedback Unosys' list
        NodeRef datalist = nodeService.getChildByName(datalistContainerNodeRef, ContentModel.ASSOC_CONTAINS, "Feedback Unosys");
        if (datalist != null) {
            // iterate over all datalist items
            List<ChildAssociationRef> datalistItems = nodeService.getChildAssocs(datalist);
            logger.info(String.format("Adding all children of list %s (count: %s)",
                    nodeService.getProperty(datalist, ContentModel.PROP_NAME),
                    datalistItems.size()));


            for (ChildAssociationRef datalistItem : datalistItems) {
                NodeRef itemRef = datalistItem.getChildRef();

                // check if the feedback item is of the correct type
                QName datalistType = nodeService.getType(itemRef);
                if (LyseDatalistModel.TYPE_USER_FEEDBACK.isMatch(datalistType)){
                    // only items without a workflow id and with status Open or Assigned
                    // are moved to the new workflow; all others are left unchanged
                    String workflowId = (String) nodeService.getProperty(itemRef, LyseDatalistModel.PROP_WORKFLOW_ID);
                    String status = (String) nodeService.getProperty(itemRef, LyseDatalistModel.PROP_USER_FEEDBACK_STATUS);

                    // Items that already carry a workflow id keep their status; the comparison
                    // ignores case, so "open" and "ASSIGNED" are moved as well.
                    if (workflowId == null && ("Open".equalsIgnoreCase(status) || "Assigned".equalsIgnoreCase(status))) {
                        // set the status to NEW for the new workflow
                        nodeService.setProperty(itemRef, LyseDatalistModel.PROP_USER_FEEDBACK_STATUS,
                                LyseDatalistModel.FeedbackStatus.NEW.getValue());
                    }
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Runs as the system user so the group can be created and nested whatever user runs the patch.
     */
    private void createGroup(final String siteShortName, final String newRole, final String addToRole, final String displayName) {
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Object>() {
            @Override
            public Object doWork() throws Exception {
                String siteGroupShortName = siteService.getSiteRoleGroup(siteShortName, newRole);
                // AuthorityService.createAuthority does not expect the group to start with with "GROUP_"..
                String strippedSiteGroupShortName = StringUtils.removeStart(siteGroupShortName, "GROUP_");
                // The returned name carries the "GROUP_" prefix again and is the name used when
                // nesting below.
                String siteGroup = authorityService.createAuthority(AuthorityType.GROUP, strippedSiteGroupShortName, displayName,
                        authorityService.getDefaultZones());

                // add the new group to the group of the given site role
                authorityService.addAuthority(siteService.getSiteRoleGroup(siteShortName, addToRole),
                        siteGroup);

                return null;
            }
        }, AuthenticationUtil.SYSTEM_USER_NAME);
    }

}
