package no.quanolia.alfresco.repo.service;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;

import org.activiti.engine.RuntimeService;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.OwnableService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.alfresco.service.cmr.workflow.WorkflowPath;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.extensions.webscripts.WebScriptException;

public class LyseWorkflowServiceImpl implements InitializingBean, LyseWorkflowService {

    /**
     * Priority value given to workflows started by this service.
     */
    private static final int WORKFLOW_PRIORITY = 2;

    private static final Logger LOGGER = Logger.getLogger(LyseWorkflowServiceImpl.class);

    private WorkflowService workflowService;

    private SiteService siteService;

    private NodeService nodeService;

    private AuthenticationService authenticationService;

    private AuthorityService authorityService;

    private OwnableService ownableService;

    private PermissionService permissionService;

    private RuntimeService runtimeService;

    protected DictionaryService dictionaryService;

    private ServiceRegistry serviceRegistry;

    private String reviewWorkflowDefinitionName;

    private String engReviewWorkflowDefinitionName;

    private String contractReviewWorkflowDefinitionName;

    private String variationOrderWorkflowDefinitionName;

    private String actionWorkflowDefinitionName;

    private String milestoneWorkflowDefinitionName;

    private String ncrWorkflowDefinitionName;

    private String correspondenceWorkflowDefinitionName;

    private String riskWorkflowDefinitionName;

    private String shareWorkflowDefinitionName;

    private String irlWorkflowDefinitionName;

    private String qaListWorkflowDefinitionName;

    private String punchlistWorkflowDefinitionName;

    private String issuepunchlistWorkflowDefinitionName;

    private String civilpunchlistWorkflowDefinitionName;

    private String ruiWorkflowDefinitionName;

    private String iasWorkflowDefinitionName;

    private String interfaceActionWorkflowDefinitionName;

    private String epbWorkflowDefinitionName;

    private String sjaWorkflowDefinitionName;

    private String hseActionWorkflowDefinitionName;

    private String mccActionWorkflowDefinitionName;

    private String epcActionWorkflowDefinitionName;

    private String actionWithProjectWorkflowDefinitionName;

    private String riskReducingMeasuresWorkflowDefinitionName;

    private String mccPackagesWorkflowDefinitionName;

    private String mccCommissioningPackagesWorkflowDefinitionName;

    private String civilTechnicalQueryWorkflowDefinitionName;

    private String civilReviewWorkflowDefinitionName;

    private String civilMilestoneWorkflowDefinitionName;

    private String companyDocumentReviewWorkflowDefinitionName;

    private String feedbackWorkflowDefinitionName;

    private String civilContractReviewWorkflowDefinitionName;

    private String overriddenNominatedInvitationWorkflowDefinitionName;

    private String civilCorrespondenceWorkflowDefinitionName;

    private String civilActionWorkflowDefinitionName;

    private String civilVariationOrderWorkflowDefinitionName;

    private String civilMeasuredQuantityWorkflowDefinitionName;

    private String siteQueryWorkflowDefinitionName;

    private String siteQueryNgWorkflowDefinitionName;

    private String mccSafeWorkPermitWorkflowDefinitionName;

    private String genericActionWorkflowDefinitionName;

    private CorrespondenceTaskRepliesNodeLocatorService correspondenceTaskRepliesNodeLocator;

    private String interfaceAccommodationWorkflowDefinitionName;

    @Autowired
    @Qualifier("lyse.projectService")
    private ProjectService projectService;

    private LyseLockService lockService;
    @Autowired
    @Qualifier("lyse.nodeUtils")
    private LyseNodeUtils lyseNodeUtils;
    private BehaviourFilter behaviourFilter;

    /**
     * Setter for the lock service.
     */
    public void setLockService(LyseLockService lockService) {
        this.lockService = lockService;
    }

    /**
     * Starts the review workflow for a document list item. Requires a due date and a non-blank
     * revision number; throws a WebScriptException with an error key when either is missing.
     * Returns the id of the started workflow path.
     */
    private String startCdlWorkflow(NodeRef nodeRef) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Starting workflow: " + reviewWorkflowDefinitionName);
        }

        // Fails before any node property is written, so a second start attempt leaves the item's
        // existing workflow and status untouched.
        checkWorkflowAlreadyStarted(nodeRef);

        // The review status is written before the due date and revision checks, so a start that
        // later throws for a missing due date or blank revision still leaves the item marked as in
        // company review unless the surrounding transaction rolls back.
        nodeService.setProperty(nodeRef, LyseModel.PROP_CDL_REVIEW_STATUS,
                LyseModel.CdlReviewStatus.COMPANY_REVIEW.getValue());

        WorkflowDefinition wfDefinition = findWorkflowDefinition(reviewWorkflowDefinitionName);
        String siteShortName = siteService.getSiteShortName(nodeRef);

        Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();

        String companyRepGroup = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep");
        workflowProps.put(LyseWorkflowModel.COMPANY_GROUP_REP, companyRepGroup);

        // add properties
        Map<QName, Serializable> cdlItemProperties = nodeService.getProperties(nodeRef);
        Date dueDate = (Date) cdlItemProperties.get(LyseModel.PROP_CDL_DUE_DATE);

        if (dueDate == null) {
            throw new WebScriptException("error.missing_due_date");
        }

        // add document assoc
        List<AssociationRef> cdlDocAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_CDL_DOCUMENT);
        NodeRef cdlDocumentNodeRef = null;
        for (AssociationRef cdlDocAssoc : cdlDocAssocs) {
            cdlDocumentNodeRef = cdlDocAssoc.getTargetRef();
        }

        String revision = (String) cdlItemProperties.get(LyseModel.PROP_CDL_REV_NUMBER);
        if (StringUtils.isBlank(revision)) {
            throw new WebScriptException("error.upload_new_revision_first");
        }

        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
        workflowProps.put(LyseModel.PROP_TITLE1, cdlItemProperties.get(LyseModel.PROP_TITLE1));
        workflowProps.put(LyseModel.PROP_CDL_AREA_SYSTEM, cdlItemProperties.get(LyseModel.PROP_CDL_AREA_SYSTEM));
        workflowProps.put(LyseModel.PROP_TITLE4, cdlItemProperties.get(LyseModel.PROP_TITLE4));
        // Copies the status read after the write above, so the workflow receives the company
        // review value rather than the item's earlier status.
        workflowProps.put(LyseModel.PROP_CDL_REVIEW_STATUS, cdlItemProperties.get(LyseModel.PROP_CDL_REVIEW_STATUS));
        workflowProps.put(LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE,
                cdlItemProperties.get(LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE));
        workflowProps.put(LyseModel.PROP_CDL_APPROVED_DATE, cdlItemProperties.get(LyseModel.PROP_CDL_APPROVED_DATE));
        workflowProps.put(LyseModel.PROP_CONTRACTORS_DOCUMENT_NUMBER,
                cdlItemProperties.get(LyseModel.PROP_CONTRACTORS_DOCUMENT_NUMBER));
        workflowProps.put(LyseModel.PROP_CDL_REV_NUMBER, cdlItemProperties.get(LyseModel.PROP_CDL_REV_NUMBER));
        workflowProps.put(LyseModel.PROP_CDL_REV_DATE, cdlItemProperties.get(LyseModel.PROP_CDL_REV_DATE));

        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

        if (cdlDocumentNodeRef != null) {
            workflowProps.put(LyseModel.ASSOC_CDL_DOCUMENT, cdlDocumentNodeRef);
        }

        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, this.getWorkflowDescription(nodeRef));

        // The path id is stored on the item so later calls can find and cancel this workflow
        // through the workflow id property.
        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Started workflow " + wfPath);
        }
        return wfPath.getId();
    }

    /**
     * Starts the engineering review workflow. firstUserTask is passed to the process and also
     * selects behaviour here: "IFC" cancels any workflow already recorded on the item, and
     * "confirmRedlined" assigns the first task to the current user instead of marking the item as
     * in company review.
     */
    private String startEngWorkflow(final NodeRef nodeRef, String firstUserTask) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Starting workflow: " + engReviewWorkflowDefinitionName);
        }

        // The old workflow is cancelled as system before the already-started check, so an "IFC"
        // start replaces a running workflow instead of being rejected by that check.
        if ("IFC".equals(firstUserTask)) {
            final String currentWorkflowId = (String) nodeService.getProperty(nodeRef,
                    LyseDatalistModel.PROP_WORKFLOW_ID);

            AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
                @Override
                public Void doWork() throws Exception {
                    // An item with no stored workflow id has nothing to cancel, so the check is
                    // skipped.
                    if (currentWorkflowId != null) {
                        cancelWorkflowForDatalistItem(currentWorkflowId);
                    }
                    return null;
                }
            });
        }

        checkWorkflowAlreadyStarted(nodeRef);

        isDueDateSet(nodeRef, LyseModel.PROP_CDL_DUE_DATE);

        WorkflowDefinition wfDefinition = findWorkflowDefinition(engReviewWorkflowDefinitionName);
        final NodeRef finalNodeRef = nodeRef;
        // The site name is resolved as system so a caller who cannot read the site node can still
        // start the workflow.
        String siteShortName = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>() {

            @Override
            public String doWork() throws Exception {
                String siteShortName = siteService.getSiteShortName(finalNodeRef);
                return siteShortName;
            }

        });

        Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();

        workflowProps.put(LyseWorkflowModel.FIRST_USER_TASK, firstUserTask);

        if ("confirmRedlined".equals(firstUserTask)) {
            NodeRef assignee = authorityService.getAuthorityNodeRef(AuthenticationUtil.getFullyAuthenticatedUser());

            // Wrapped as a script node because the process reads the assignee as a node object;
            // the raw map cast is needed since the map is typed to Serializable values.
            ActivitiScriptNode redlinedAssignee = new ActivitiScriptNode(assignee, serviceRegistry);

            ((Map) workflowProps).put(WorkflowModel.ASSOC_ASSIGNEE, redlinedAssignee);
        } else {
            // Every other first task puts the item into company review, done as system so the
            // write succeeds whatever the caller's permissions on the item.
            AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>() {
                @Override
                public String doWork() throws Exception {
                    nodeService.setProperty(nodeRef, LyseModel.PROP_CDL_REVIEW_STATUS,
                            LyseModel.CdlReviewStatus.COMPANY_REVIEW.getValue());
                    return null;
                }
            });

        }

        String companyRepGroup = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep");
        workflowProps.put(LyseWorkflowModel.COMPANY_GROUP_REP, companyRepGroup);

        String contractorTechGroup = siteService.getSiteRoleGroup(siteShortName, "SiteContractorTech");
        workflowProps.put(LyseWorkflowModel.ENGINEERING_GROUP, contractorTechGroup);

        // The construction management group comes from the project's civil site, not the item's
        // own site, so a project without a civil site makes this step fail.
        SiteInfo civilSite = projectService.getCivilSiteForProject(siteShortName);
        String constructionManagerGroup = siteService.getSiteRoleGroup(civilSite.getShortName(),
                "SiteContractorConstructionManagement");
        workflowProps.put(LyseWorkflowModel.CONTRACTOR_CONSTRUCTION_MANAGEMENT_GROUP, constructionManagerGroup);

        // add properties
        Map<QName, Serializable> engItemProperties = nodeService.getProperties(nodeRef);

        // add document assoc
        List<AssociationRef> engDocAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_CDL_DOCUMENT);
        // As in the other review starts, only the last association target is kept.
        NodeRef engDocumentNodeRef = null;
        for (AssociationRef engDocAssoc : engDocAssocs) {
            engDocumentNodeRef = engDocAssoc.getTargetRef();
        }

        String revision = (String) engItemProperties.get(LyseModel.PROP_CDL_REV_NUMBER);
        if (StringUtils.isBlank(revision)) {
            throw new WebScriptException("error.upload_new_revision_first");
        }

        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
        workflowProps.put(LyseModel.PROP_TITLE1, engItemProperties.get(LyseModel.PROP_TITLE1));
        workflowProps.put(LyseModel.PROP_CDL_AREA_SYSTEM, engItemProperties.get(LyseModel.PROP_CDL_AREA_SYSTEM));
        workflowProps.put(LyseModel.PROP_TITLE4, engItemProperties.get(LyseModel.PROP_TITLE4));
        workflowProps.put(LyseModel.PROP_CDL_REVIEW_STATUS, engItemProperties.get(LyseModel.PROP_CDL_REVIEW_STATUS));
        workflowProps.put(LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE,
                engItemProperties.get(LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE));
        workflowProps.put(LyseModel.PROP_CDL_APPROVED_DATE, engItemProperties.get(LyseModel.PROP_CDL_APPROVED_DATE));
        workflowProps.put(LyseModel.PROP_CONTRACTORS_DOCUMENT_NUMBER,
                engItemProperties.get(LyseModel.PROP_CONTRACTORS_DOCUMENT_NUMBER));
        workflowProps.put(LyseModel.PROP_CDL_REV_NUMBER, engItemProperties.get(LyseModel.PROP_CDL_REV_NUMBER));
        workflowProps.put(LyseModel.PROP_CDL_REV_DATE, engItemProperties.get(LyseModel.PROP_CDL_REV_DATE));

        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

        // The item reference is also passed under the comment property so the process can reach
        // the item when handling comments.
        workflowProps.put(LyseModel.PROP_ENG_RELATED_DATALISTITEM_COMMENT, nodeRef);

        if (engDocumentNodeRef != null) {
            workflowProps.put(LyseModel.ASSOC_CDL_DOCUMENT, engDocumentNodeRef);
        }

        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, this.getWorkflowDescription(nodeRef));

        final WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

        // Stored as system, like the status write, so recording the workflow id does not depend on
        // the caller's write access to the item.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>() {
            @Override
            public String doWork() throws Exception {
                nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
                return null;
            }
        });

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Started workflow " + wfPath);
        }
        return wfPath.getId();
    }

    /**
     * Civil counterpart of the review start, using the civil status, title, area and document type
     * properties and the civil document association. The revision number and date are read from
     * the same properties as the non-civil review, and no due date check is made here.
     */
    private String startCivilCdlWorkflow(NodeRef nodeRef) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Starting workflow: " + civilReviewWorkflowDefinitionName);
        }

        checkWorkflowAlreadyStarted(nodeRef);

        // Set before the revision check, so a blank revision still leaves the civil status changed
        // when the exception escapes without a rollback.
        nodeService.setProperty(nodeRef, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS,
                LyseModel.CivilCdlReviewStatus.COMPANY_REVIEW.getValue());

        WorkflowDefinition wfDefinition = findWorkflowDefinition(civilReviewWorkflowDefinitionName);
        String siteShortName = siteService.getSiteShortName(nodeRef);

        Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();

        String companyRepGroup = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep");
        workflowProps.put(LyseWorkflowModel.COMPANY_GROUP_REP, companyRepGroup);

        // add properties
        Map<QName, Serializable> cdlItemProperties = nodeService.getProperties(nodeRef);

        // add document assoc
        List<AssociationRef> cdlDocAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_CIVIL_CDL_DOCUMENT);
        // Only the last civil document target is passed on; with none, the association is omitted
        // from the workflow properties.
        NodeRef cdlDocumentNodeRef = null;
        for (AssociationRef cdlDocAssoc : cdlDocAssocs) {
            cdlDocumentNodeRef = cdlDocAssoc.getTargetRef();
        }

        String revision = (String) cdlItemProperties.get(LyseModel.PROP_CDL_REV_NUMBER);
        if (StringUtils.isBlank(revision)) {
            throw new WebScriptException("error.upload_new_revision_first");
        }

        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
        workflowProps.put(LyseModel.PROP_CIVIL_TITLE1, cdlItemProperties.get(LyseModel.PROP_CIVIL_TITLE1));
        workflowProps.put(LyseModel.PROP_CIVIL_CDL_AREA_SYSTEM,
                cdlItemProperties.get(LyseModel.PROP_CIVIL_CDL_AREA_SYSTEM));
        workflowProps.put(LyseModel.PROP_CIVIL_TITLE4, cdlItemProperties.get(LyseModel.PROP_CIVIL_TITLE4));
        workflowProps.put(LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS,
                cdlItemProperties.get(LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS));
        workflowProps.put(LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_TYPE,
                cdlItemProperties.get(LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_TYPE));
        workflowProps.put(LyseModel.PROP_CIVIL_CDL_APPROVED_DATE,
                cdlItemProperties.get(LyseModel.PROP_CIVIL_CDL_APPROVED_DATE));
        workflowProps.put(LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_NUMBER,
                cdlItemProperties.get(LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_NUMBER));
        workflowProps.put(LyseModel.PROP_CDL_REV_NUMBER, cdlItemProperties.get(LyseModel.PROP_CDL_REV_NUMBER));
        workflowProps.put(LyseModel.PROP_CDL_REV_DATE, cdlItemProperties.get(LyseModel.PROP_CDL_REV_DATE));

        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

        if (cdlDocumentNodeRef != null) {
            workflowProps.put(LyseModel.ASSOC_CIVIL_CDL_DOCUMENT, cdlDocumentNodeRef);
        }

        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, this.getWorkflowDescription(nodeRef));

        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

        // Recorded on the item so later lookups and cancellation can find this workflow.
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Started workflow " + wfPath);
        }
        return wfPath.getId();
    }
}
