package no.quanolia.alfresco.repo.service;

import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.OwnableService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.springframework.beans.factory.InitializingBean;

/**
 * The repository services are held as fields, and every check below reads node type, properties
 * and permissions through them.
 */
public class LyseWorkflowServiceImpl implements InitializingBean, LyseWorkflowService {
    private SiteService siteService;
    private NodeService nodeService;
    private AuthenticationService authenticationService;
    private AuthorityService authorityService;
    private OwnableService ownableService;
    private PermissionService permissionService;

    /**
     * Vanlig slett-permisjon; for LOS kreves i tillegg at bruker er forfatter, eier eller admin,
     * og for andre lister at elementet er utkast uten workflow.
     */
    @Override
    public boolean hasDeletePermission(NodeRef nodeRef, Boolean ignoreHistoricalWFs) {
        // The node type picks which rule set applies, and matching is by exact QName equality. A
        // subtype of a listed type falls through to the generic branch at the bottom.
        QName datalistType = nodeService.getType(nodeRef);
        // A null flag counts as false. The Boolean parameter is reassigned through autoboxing, so
        // later checks never see null.
        ignoreHistoricalWFs = ignoreHistoricalWFs != null ? ignoreHistoricalWFs.booleanValue() : false;

        // LOS
        if (LyseDatalistModel.TYPE_LOS_LIST.equals(datalistType)) {
            // A LOS item whose status is exactly "Closed" can never be deleted, not even by an
            // admin. The comparison is case-sensitive, and a missing status does not block
            // deletion.
            if ("Closed".equals(nodeService.getProperty(nodeRef, LyseModel.PROP_LOS_STATUS))) {
                return false;
            }
            // The current user name is compared by equals against the creator and the owner. A
            // null user name here would throw before any permission check runs.
            String currentUser = authenticationService.getCurrentUserName();
            // Hvis bruker er forfatter eller eier av listeelement, eller
            // admin: fjern hvis slette-rettigheter over objektet
            if (currentUser.equals(nodeService.getProperty(nodeRef, ContentModel.PROP_CREATOR)) ||
                currentUser.equals(ownableService.getOwner(nodeRef)) ||
                authorityService.hasAdminAuthority()) {
                // Being creator, owner or admin is required but not enough. The node's own DELETE
                // permission must still be ALLOWED.
                return permissionService.hasPermission(nodeRef, PermissionService.DELETE) ==
                       AccessStatus.ALLOWED;
            }

            // Hvis bruker ikke er forfatter, eier eller admin, ikke fjern
            return false;
        } else if (LyseDatalistModel.TYPE_DOCUMENT.equals(datalistType) ||
                   LyseDatalistModel.TYPE_HSE_MEETING_LIST.equals(datalistType) ||
                   LyseDatalistModel.TYPE_NEC_LIST.equals(datalistType) ||
                   LyseDatalistModel.TYPE_MEL_LIST.equals(datalistType) ||
                   LyseDatalistModel.TYPE_TENDER_LIST.equals(datalistType) ||
                   LyseDatalistModel.TYPE_HSE_VARIOUS_DOCUMENTS_LIST.equals(datalistType) ||
                   LyseDatalistModel.TYPE_MCC_VARIOUS_DOCUMENTS_LIST.equals(datalistType) ||
                   LyseDatalistModel.TYPE_EPC_GRUNN_EIER_MATRISE_LIST.equals(datalistType) ||
                   LyseDatalistModel.TYPE_CIVIL_VARIOUS_DOCUMENTS.equals(datalistType) ||
                   LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL.equals(datalistType)) {
            // These document-style lists skip the draft and workflow checks entirely. Only the
            // repository DELETE permission decides.
            return permissionService.hasPermission(nodeRef, PermissionService.DELETE) ==
                   AccessStatus.ALLOWED;
        } else if (LyseDatalistModel.TYPE_MEETING_MINUTES.equals(datalistType)) {
            // Meeting minutes can never be deleted through this check, whatever the user's
            // permissions.
            return false;
        } else {
            // Any other list type needs delete permission, no workflow id, and either draft status
            // or ignoreHistoricalWFs. With ignoreHistoricalWFs false, the historical workflow ids
            // must also be absent. With it true, both the draft check and the historical-id check
            // are skipped, but an active workflow id still blocks deletion.
            return permissionService.hasPermission(nodeRef, PermissionService.DELETE) ==
                   AccessStatus.ALLOWED &&
                   (isDraft(nodeRef) || ignoreHistoricalWFs) &&
                   nodeService.getProperty(
                           nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID) == null &&
                   ((!ignoreHistoricalWFs &&
                     nodeService.getProperty(
                             nodeRef, LyseDatalistModel.PROP_HISTORICAL_WORKFLOW_IDS) ==
                     null) || ignoreHistoricalWFs);
        }
    }

    /**
     * A draft here means the item is in its list type's initial status. hasDeletePermission uses
     * this for the generic list branch.
     */
    @Override
    public boolean isDraft(NodeRef nodeRef) {
        QName datalistType = nodeService.getType(nodeRef);
        // This is the status value most list types use for drafts. Types that use a different
        // value compare against their own enum instead.
        final String DRAFT_STATUS = "draft";
        // Each clause pairs a list type with its own status property and draft value. In Java, &&
        // binds tighter than ||, so each type-and-status pair is evaluated as one group. A type
        // not listed here is never a draft. Most types use the literal "draft", while some use an
        // enum value instead, such as NEW, START, NOT_STARTED or IDENTIFIED_RISK. TYPE_CONTACT
        // counts as a draft whatever its status. Both variation order types accept either of two
        // draft values, VOR_DRAFT or VO_DRAFT. TYPE_MCC_PACKAGES is listed twice with the same
        // condition, so the second clause never changes the result. The comparison is
        // case-sensitive, and a missing status property never counts as a draft.
        return LyseDatalistModel.TYPE_CDL_LIST.equals(datalistType) &&
               DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseModel.PROP_CDL_REVIEW_STATUS)) ||
               LyseDatalistModel.TYPE_CONTRACT_LIST.equals(datalistType) &&
               DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseModel.PROP_CDL_REVIEW_STATUS)) ||
               LyseDatalistModel.TYPE_VARIATION_ORDER_REQUEST_ITEM.equals(datalistType) && (LyseWorkflowModel.VariationOrderStatus.VOR_DRAFT
                                                                                             .getValue()
                                                                                             .equals(
                                                                                                     nodeService.getProperty(
                                                                                                             nodeRef, LyseDatalistModel.PROP_VOR_STATUS)) ||
                                                                                            LyseWorkflowModel.VariationOrderStatus.VO_DRAFT
                                                                                             .getValue()
                                                                                             .equals(
                                                                                                     nodeService.getProperty(
                                                                                                             nodeRef, LyseDatalistModel.PROP_VOR_STATUS))) ||
               LyseDatalistModel.TYPE_ISSUE_LIST.equals(datalistType) &&
               DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_STATUS)) ||
               LyseDatalistModel.TYPE_INTERFACE_ACTION.equals(datalistType) &&
               DRAFT_STATUS.equals(nodeService.getProperty(nodeRef,
                                                           LyseDatalistModel.PROP_INTERFACE_ACTION_STATUS)) ||
               LyseDatalistModel.TYPE_NCR_LIST.equals(datalistType) &&
               DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_NCR_STATUS)) ||
               LyseDatalistModel.TYPE_IRL_LIST.equals(datalistType) &&
               DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseModel.PROP_IRL_REVIEW_STATUS)) ||
               LyseDatalistModel.TYPE_IAS_LIST.equals(datalistType) &&
               DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseModel.PROP_IAS_REVIEW_STATUS)) ||
               LyseDatalistModel.TYPE_EPB_LIST.equals(datalistType) &&
               DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseModel.PROP_EPB_REVIEW_STATUS)) ||
               LyseDatalistModel.TYPE_PUNCH_LIST.equals(datalistType) &&
               DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseModel.PROP_PUNCH_REVIEW_STATUS)) ||
               LyseDatalistModel.TYPE_ISSUE_PUNCH_LIST.equals(datalistType) &&
               DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS)) ||
               LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST.equals(datalistType) &&
               DRAFT_STATUS.equals(nodeService.getProperty(nodeRef,
                                                           LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS)) ||
               LyseDatalistModel.TYPE_QA_LIST.equals(datalistType) &&
               DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseModel.PROP_QA_REVIEW_STATUS)) ||
               LyseDatalistModel.TYPE_HSE_ACTION_LIST.equals(datalistType) &&
               (DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_ACTION_REVIEW_STATUS))) ||
               LyseDatalistModel.TYPE_MCC_ACTION_LIST.equals(datalistType) &&
               DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_ACTION_REVIEW_STATUS)) ||
               LyseDatalistModel.TYPE_MCC_SAFE_WORK_PERMIT.equals(datalistType) &&
               DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseModel.PROP_SWP_STATUS)) ||
               LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST.equals(datalistType) &&
               DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS)) ||
               LyseDatalistModel.TYPE_SITE_QUERY_LIST.equals(datalistType) &&
               DRAFT_STATUS.equals(nodeService.getProperty(nodeRef,
                                                           LyseModel.PROP_SITE_QUERY_STATUS)) ||
               LyseDatalistModel.TYPE_CORRESPONDENCE_ITEM.equals(datalistType) &&
               DRAFT_STATUS.equals(nodeService.getProperty(nodeRef,
                                                           LyseDatalistModel.PROP_CORRESPONDENCE_STATUS)) ||
               LyseDatalistModel.TYPE_CONTACT.equals(datalistType) ||
               LyseDatalistModel.TYPE_HSE_SJA_LIST.equals(datalistType) &&
               (LyseModel.SJAStatus.DRAFT.getValue().equals(nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_SJA_STATUS))) ||
               LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES.equals(datalistType) && (LyseModel.RiskReducingMeasuresStatus.IDENTIFIED_RISK
                                                                                       .getValue()
                                                                                       .equals(
                                                                                               nodeService.getProperty(
                                                                                                       nodeRef, LyseModel.PROP_RRM_STATUS))) ||
               LyseDatalistModel.TYPE_RUI_LIST.equals(datalistType) &&
               (LyseModel.RUIReviewStatus.NEW.getValue().equals(nodeService.getProperty(nodeRef, LyseModel.PROP_RUI_REVIEW_STATUS))) ||
               LyseDatalistModel.TYPE_MCC_PACKAGES.equals(datalistType) &&
               (LyseModel.MCCPackagesStatus.NEW.getValue().equals(nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_PACKAGES_STATUS))) ||
               LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY.equals(datalistType) &&
               (LyseModel.CivilMQStatus.NOT_STARTED.getValue().equals(nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_STATUS))) ||
               LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES.equals(datalistType) &&
               (LyseModel.MCCCommissioningPackagesStatus.START.getValue().equals(nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS))) ||
               LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT.equals(datalistType) &&
               (DRAFT_STATUS.equals(nodeService.getProperty(nodeRef,
                                                           LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS))) ||
               LyseDatalistModel.TYPE_MCC_PACKAGES.equals(datalistType) &&
               (LyseModel.MCCPackagesStatus.NEW.getValue().equals(nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_PACKAGES_STATUS))) ||
               LyseDatalistModel.TYPE_MILESTONE_ITEM.equals(datalistType) && DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_MILESTONE_STATUS)) ||
               LyseDatalistModel.TYPE_CIVIL_MILESTONE.equals(datalistType) && DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MILESTONE_STATUS)) ||
               LyseDatalistModel.TYPE_CIVIL_TECHNICAL_QUERIES.equals(datalistType) && DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_TQ_STATUS)) ||
               LyseDatalistModel.TYPE_SITE_QUERY_NG_LIST.equals(datalistType) && DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseModel.PROP_SITE_QUERY_NG_STATUS)) ||
               LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST.equals(datalistType) && DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS)) ||
               LyseDatalistModel.TYPE_USER_FEEDBACK.equals(datalistType) && DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_USER_FEEDBACK_STATUS)) ||
               LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST.equals(datalistType) && DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS)) ||
               LyseDatalistModel.TYPE_INTERFACE_ACCOMMODATION_LIST.equals(datalistType) && DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_STATUS)) ||
               LyseDatalistModel.TYPE_CIVIL_CORRESPONDENCE_ITEM.equals(datalistType) &&
                DRAFT_STATUS.equals(nodeService.getProperty(nodeRef,
                LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_STATUS)) ||
                LyseDatalistModel.TYPE_CIVIL_ACTION.equals(datalistType) &&
                DRAFT_STATUS.equals(nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_ACTION_REVIEW_STATUS)) ||
                LyseDatalistModel.TYPE_CIVIL_VARIATION_ORDER_REQUEST_ITEM.equals(datalistType) && (LyseWorkflowModel.CivilVariationOrderStatus.VOR_DRAFT
                                                                                                             .getValue()
                                                                                                                .equals(
                        nodeService.getProperty(
                                                                                                                        nodeRef, LyseDatalistModel.PROP_CIVIL_VOR_STATUS)) ||
                                                                                                            LyseWorkflowModel.CivilVariationOrderStatus.VO_DRAFT
                                                                                                                    .getValue()
                                                                                                                        .equals(
                                                nodeService.getProperty(
                                                nodeRef, LyseDatalistModel.PROP_CIVIL_VOR_STATUS)));
    }

    @Override
    public boolean canStartContractWorkflow(NodeRef nodeRef) {
        // This always returns false, whatever the node, so no caller can start a contract workflow
        // through this method.
        return false;
    }

    /**
     * This checks whether the current user holds the MCC company role for the site that contains
     * the node, or is an admin.
     */
    private boolean isMCCCompanyMC(NodeRef nodeRef) {
        // These are the current user's authorities, taken before switching to system. That way the
        // membership test applies to the caller and not to the system user.
        Set<String> authorities = authorityService.getAuthorities();
        // The site lookups run as system, so resolving the site role group does not depend on the
        // caller's read access to the node or site.
        final String siteRoleGroup = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>() {

            @Override
            public String doWork() throws Exception {
                // The site short name is derived from the node's location. The role group name is
                // built from that site and the fixed role "SiteMCCCompanyMC".
                return siteService.getSiteRoleGroup(siteService.getSiteShortName(nodeRef),
                                                    "SiteMCCCompanyMC");
            }
        });
        // Admins pass regardless of membership. The plain role name is also accepted as an
        // authority, alongside the site-specific group.
        return authorityService.hasAdminAuthority() || authorities.contains(siteRoleGroup) ||
               authorities.contains("SiteMCCCompanyMC");
    }
}
