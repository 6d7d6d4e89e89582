package no.quanolia.alfresco.repo.service;
import de.torletix.alfresco.repo.datalist.DatalistIDService;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.bean.LabelValueBean;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;
import no.quanolia.alfresco.workflow.mcc.safeworkpermits.ConsiderNewRequestUserTaskCompleteListener;
import no.quanolia.alfresco.workflow.utils.LyseStringUtils;

import org.activiti.engine.RuntimeService;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.OwnableService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.alfresco.service.cmr.workflow.WorkflowException;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowPath;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.service.cmr.workflow.WorkflowTimer;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tika.exception.TikaException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.extensions.surf.util.I18NUtil;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.util.Assert;
import org.xml.sax.SAXException;

/**
 * Service implementation for Lyse. Contains various utility methods for workflow processing.
 * <p>
 * Spring-wired service that keeps the workflow definition names and platform services used by the
 * Lyse workflows. All configuration arrives through setters, and afterPropertiesSet enforces the
 * required subset.
 * <p>
 * Starts one workflow per datalist item type and stores the path ID on the item.
 * <p>
 * Starts the interface action and interface accommodation workflows for data list items and lists
 * the users who hold in-progress tasks on those workflows.
 * <p>
 * Starts the HSE and generic action-list workflows from a datalist item. The item's properties and
 * associations are copied into start properties, and the resulting workflow id is written back to
 * the item.
 * <p>
 * The service starts two datalist workflows, civil action and MCC action. Each one validates the
 * item, copies its fields into workflow properties and records the resulting path id on the item.
 * <p>
 * Starts the project workflows for datalist items: civil punch, RUI, and sharing an item for
 * information or for commenting. Each start copies item properties into the workflow start
 * properties and returns the new workflow path id.
 * <p>
 * The repository services are held as fields, and every check below reads node type, properties
 * and permissions through them.
 */
public class LyseWorkflowServiceImpl implements InitializingBean, LyseWorkflowService {

    /**
     * Priority value given to workflows started by this service.
     */
    private static final int WORKFLOW_PRIORITY = 2;

    /** The logger */
    private static final Logger LOGGER = Logger.getLogger(LyseWorkflowServiceImpl.class);

    private WorkflowService workflowService;

    private SiteService siteService;

    /**
     * The node, dictionary and registry services are expected to be set before any call. Every
     * branch reads through them.
     */
    private NodeService nodeService;

    private AuthenticationService authenticationService;

    private AuthorityService authorityService;

    private OwnableService ownableService;

    private PermissionService permissionService;

    private RuntimeService runtimeService;

    /**
     * Protected rather than private, so subclasses can read it directly. It is still required by
     * afterPropertiesSet.
     */
    protected DictionaryService dictionaryService;

    private ServiceRegistry serviceRegistry;

    /**
     * Workflow names
     */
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

    /**
     * Required at startup; a missing locator fails the bean before any workflow is started.
     */
    private CorrespondenceTaskRepliesNodeLocatorService correspondenceTaskRepliesNodeLocator;

    /**
     * Injected like the names above and required by afterPropertiesSet.
     */
    private String interfaceAccommodationWorkflowDefinitionName;

    @Autowired
    @Qualifier("lyse.projectService")
    private ProjectService projectService;

    private LyseLockService lockService;
    @Autowired
    @Qualifier("lyse.nodeUtils")
    private LyseNodeUtils lyseNodeUtils;
    /**
     * Required at startup alongside the workflow names.
     */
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

    /**
     * Starts the company document review workflow for a datalist item. It needs a due date, a
     * revision number and a company review responsible, and it stores the new workflow ID on the
     * item.
     */
    private String startCompanysDocumentWorkflow(NodeRef nodeRef) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Starting workflow: " + companyDocumentReviewWorkflowDefinitionName);
        }

        // This must run before anything is written, so a second start attempt on an item with a
        // running workflow fails without touching its status.
        checkWorkflowAlreadyStarted(nodeRef);

        // The review status is written before the due date, revision and reviewer checks below, so
        // if any of them throws, the item is left showing company review with no workflow ID
        // stored.
        nodeService.setProperty(nodeRef, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS,
                LyseModel.CompanysDocumentReviewStatus.COMPANY_REVIEW.getValue());

        WorkflowDefinition wfDefinition = findWorkflowDefinition(companyDocumentReviewWorkflowDefinitionName);

        String siteShortName = siteService.getSiteShortName(nodeRef);

        Map<QName, Serializable> workflowProps = new HashMap<>();

        // Holds the site's SiteCompanyRep role group for the item's site, which is then passed to
        // the workflow as the company rep group.
        String companyRepGroup = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep");
        workflowProps.put(LyseWorkflowModel.COMPANY_GROUP_REP, companyRepGroup);

        Map<QName, Serializable> companyDocItemProperties = nodeService.getProperties(nodeRef);

        Date dueDate = (Date) companyDocItemProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_DUE_DATE);
        // The due date is required for company documents. It is only checked here and is not
        // itself copied into the workflow properties.
        if (dueDate == null) {
            throw new WebScriptException("error.missing_due_date");
        }

        // The last associated document wins
        List<AssociationRef> companyDocumentDocAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_COMPANY_DOCUMENT);
        NodeRef companyDocumentNodeRef = null;
        for (AssociationRef companyDocAssoc : companyDocumentDocAssocs) {
            companyDocumentNodeRef = companyDocAssoc.getTargetRef();
        }

        String revision = (String) companyDocItemProperties.get(LyseModel.PROP_CDL_REV_NUMBER);
        // isBlank rejects null, empty and whitespace-only revision numbers, so a revision must be
        // uploaded before review can start.
        if (StringUtils.isBlank(revision)) {
            throw new WebScriptException("error.upload_new_revision_first");
        }

        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
        workflowProps.put(LyseModel.PROP_COMPANY_DOCUMENT_TITLE1, companyDocItemProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_TITLE1));
        workflowProps.put(LyseModel.PROP_COMPANY_DOCUMENT_AREA_SYSTEM, companyDocItemProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_AREA_SYSTEM));
        workflowProps.put(LyseModel.PROP_COMPANY_DOCUMENT_TITLE4, companyDocItemProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_TITLE4));
        // This reads from the properties map fetched above, after setProperty, so it holds the
        // status from before COMPANY_REVIEW was set unless the node service reflects that write in
        // getProperties.
        workflowProps.put(LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS, companyDocItemProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS));
        workflowProps.put(LyseModel.PROP_COMPANY_DOCUMENT_TYPE, companyDocItemProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_TYPE));
        workflowProps.put(LyseModel.PROP_COMPANY_DOCUMENT_APPROVED_DATE, companyDocItemProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_APPROVED_DATE));
        workflowProps.put(LyseModel.PROP_COMPANY_DOCUMENT_NUMBER, companyDocItemProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_NUMBER));
        workflowProps.put(LyseModel.PROP_CDL_REV_NUMBER, companyDocItemProperties.get(LyseModel.PROP_CDL_REV_NUMBER));
        workflowProps.put(LyseModel.PROP_CDL_REV_DATE, companyDocItemProperties.get(LyseModel.PROP_CDL_REV_DATE));
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

        // The document association is optional. With no associated document, the key is left out
        // of the workflow properties instead of being set to null.
        if (companyDocumentNodeRef != null) {
            workflowProps.put(LyseModel.ASSOC_COMPANY_DOCUMENT, companyDocumentNodeRef);
        }

        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        String review = (String) companyDocItemProperties.get(LyseDatalistModel.PROP_COMPANYS_DOCUMENT_COMPANY_REVIEW_RESPONSIBLE_AS_TEXT);
        // isEmpty, not isBlank, is used here, so a reviewer text of only spaces passes the check.
        if (StringUtils.isEmpty(review)) {
            throw new WebScriptException("error.company_document_company_reviewer_is_not_set");
        }

        // The workflow ID is stored on the datalist item only after a successful start, so every
        // validation failure above leaves PROP_WORKFLOW_ID unchanged.
        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        // The stored ID is taken from the WorkflowPath returned by startWorkflow, and the same
        // value is returned to the caller.
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Started workflow " + wfPath);
        }

        return wfPath.getId();
    }

    /**
     * Starts the contract review workflow. It needs a revision number and either a contractor
     * review responsible or reviewers text.
     */
    private String startContractWorkflow(NodeRef nodeRef) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Starting workflow: " + contractReviewWorkflowDefinitionName);
        }

        checkWorkflowAlreadyStarted(nodeRef);

        // The status is set before the revision and reviewer checks, so a failed check leaves the
        // item marked as in company review without a workflow ID.
        nodeService.setProperty(nodeRef, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.COMPANY_REVIEW.getValue());

        WorkflowDefinition wfDefinition = findWorkflowDefinition(contractReviewWorkflowDefinitionName);

        String siteShortName = siteService.getSiteShortName(nodeRef);

        Map<QName, Serializable> workflowProps = new HashMap<>();

        Map<QName, Serializable> cdlItemProperties = nodeService.getProperties(nodeRef);

        // The last associated document wins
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
        // The status comes from the map read after setProperty above; whether it already shows
        // COMPANY_REVIEW depends on the node service returning the just-written value.
        workflowProps.put(LyseModel.PROP_CDL_REVIEW_STATUS, cdlItemProperties.get(LyseModel.PROP_CDL_REVIEW_STATUS));
        workflowProps.put(LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE, cdlItemProperties.get(LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE));
        workflowProps.put(LyseModel.PROP_CDL_APPROVED_DATE, cdlItemProperties.get(LyseModel.PROP_CDL_APPROVED_DATE));
        workflowProps.put(LyseModel.PROP_CONTRACTORS_DOCUMENT_NUMBER, cdlItemProperties.get(LyseModel.PROP_CONTRACTORS_DOCUMENT_NUMBER));
        workflowProps.put(LyseModel.PROP_CDL_REV_NUMBER, cdlItemProperties.get(LyseModel.PROP_CDL_REV_NUMBER));
        workflowProps.put(LyseModel.PROP_CDL_REV_DATE, cdlItemProperties.get(LyseModel.PROP_CDL_REV_DATE));
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        if (cdlDocumentNodeRef != null) {
            workflowProps.put(LyseModel.ASSOC_CDL_DOCUMENT, cdlDocumentNodeRef);
        }

        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        String review = (String) cdlItemProperties.get(LyseDatalistModel.PROP_CONTRACT_CONTRACTOR_REVIEW_RESPONSIBLE_ASTEXT);
        String reviewers = (String) cdlItemProperties.get(LyseDatalistModel.PROP_CONTRACT_CONTRACTOR_REVIEWERS_ASTEXT);

        // The start is allowed when either the responsible text or the reviewers text is
        // non-empty; it fails only when both are null or empty.
        if (StringUtils.isEmpty(review) && StringUtils.isEmpty(reviewers)) {
            throw new WebScriptException("error.contract_actionlist_responsible_is_not_set");
        }

        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Started workflow " + wfPath);
        }

        return wfPath.getId();
    }

    /**
     * Starts the civil contract review workflow. It needs at least one contractor reviewer
     * association and a revision number, and it also copies the contract and appendix values.
     */
    private String startCivilContractWorkflow(NodeRef nodeRef) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Starting workflow: " + civilContractReviewWorkflowDefinitionName);
        }

        checkWorkflowAlreadyStarted(nodeRef);

        // Set before the reviewer and revision checks; a thrown error leaves this status on the
        // item with no workflow ID.
        nodeService.setProperty(nodeRef, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, LyseModel.CivilCdlReviewStatus.COMPANY_REVIEW.getValue());

        WorkflowDefinition wfDefinition = findWorkflowDefinition(civilContractReviewWorkflowDefinitionName);

        List<AssociationRef> contractorReviewers = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_CIVIL_CONTRACT_CONTRACTOR_REVIEW_RESPONSIBLE);
        // Civil contracts need at least one contractor review responsible association. Unlike the
        // other checks, this one throws AlfrescoRuntimeException rather than WebScriptException.
        if (contractorReviewers.isEmpty()) {
            throw new AlfrescoRuntimeException("error.missingContractorReviewer");
        }
        
        String siteShortName = siteService.getSiteShortName(nodeRef);

        Map<QName, Serializable> workflowProps = new HashMap<>();

        Map<QName, Serializable> cdlItemProperties = nodeService.getProperties(nodeRef);

        // The last associated document wins
        List<AssociationRef> cdlDocAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_CIVIL_CDL_DOCUMENT);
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
        workflowProps.put(LyseModel.PROP_CIVIL_CDL_AREA_SYSTEM, cdlItemProperties.get(LyseModel.PROP_CIVIL_CDL_AREA_SYSTEM));
        workflowProps.put(LyseModel.PROP_CIVIL_TITLE4, cdlItemProperties.get(LyseModel.PROP_CIVIL_TITLE4));
        workflowProps.put(LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, cdlItemProperties.get(LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS));
        workflowProps.put(LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_TYPE, cdlItemProperties.get(LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_TYPE));
        workflowProps.put(LyseModel.PROP_CIVIL_CDL_APPROVED_DATE, cdlItemProperties.get(LyseModel.PROP_CIVIL_CDL_APPROVED_DATE));
        workflowProps.put(LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_NUMBER, cdlItemProperties.get(LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_NUMBER));
        // The civil flow reads and passes the shared PROP_CDL_REV_NUMBER and PROP_CDL_REV_DATE,
        // not civil-specific revision properties.
        workflowProps.put(LyseModel.PROP_CDL_REV_NUMBER, cdlItemProperties.get(LyseModel.PROP_CDL_REV_NUMBER));
        workflowProps.put(LyseModel.PROP_CDL_REV_DATE, cdlItemProperties.get(LyseModel.PROP_CDL_REV_DATE));

        workflowProps.put(LyseModel.PROP_CIVIL_CDL_CONTRACT, cdlItemProperties.get(LyseModel.PROP_CIVIL_CDL_CONTRACT));
        workflowProps.put(LyseModel.PROP_APPENDIX, cdlItemProperties.get(LyseModel.PROP_APPENDIX));

        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        if (cdlDocumentNodeRef != null) {
            workflowProps.put(LyseModel.ASSOC_CIVIL_CDL_DOCUMENT, cdlDocumentNodeRef);
        }

        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Started workflow " + wfPath);
        }

        return wfPath.getId();
    }

    /**
     * Starts the IRL workflow with the first definer and supplier names, the attachment list and a
     * new workflow package.
     */
    private String startIrlWorkflow(NodeRef nodeRef) {

        checkWorkflowAlreadyStarted(nodeRef);

        // IRL items start in discussion with the supplier, not company review, and no revision,
        // due date or reviewer is checked before starting.
        nodeService.setProperty(nodeRef, LyseModel.PROP_IRL_REVIEW_STATUS, LyseModel.IrlReviewStatus.DISCUSSION_SUPPLIER.getValue());
        WorkflowDefinition wfDefinition = findWorkflowDefinition(irlWorkflowDefinitionName);

        Map<QName, Serializable> workflowProps = new HashMap<>();

        String siteShortName = siteService.getSiteShortName(nodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);

        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
        workflowProps.put(LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES, datalistItemProperties.get(LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES));
        workflowProps.put(LyseModel.PROP_IRL_DOCUMENTS_TO_BE_PROVIDED, datalistItemProperties.get(LyseModel.PROP_IRL_DOCUMENTS_TO_BE_PROVIDED));
        workflowProps.put(LyseModel.PROP_IRL_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_IRL_DUE_DATE));
        workflowProps.put(LyseModel.PROP_IRL_INCLUDED_IN_MEETING, datalistItemProperties.get(LyseModel.PROP_IRL_INCLUDED_IN_MEETING));
        workflowProps.put(LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION, datalistItemProperties.get(LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION));
        workflowProps.put(LyseModel.PROP_IRL_AREA_SYSTEM, datalistItemProperties.get(LyseModel.PROP_IRL_AREA_SYSTEM));

        // Only the first definer and supplier are used
        List<AssociationRef> definerAssocs = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_IRL_REQUIREMENT_DEFINER);
        // Only the first requirement definer is used: the loop breaks after one put, so with no
        // associations the property is never set, and with several the rest are ignored.
        for (AssociationRef definerAssoc : definerAssocs){
            workflowProps.put(LyseWorkflowModel.PROP_IRL_REQUIREMENT_DEFINER, nodeService.getProperty(definerAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            break;
        }

        List<AssociationRef> supplierAssocs = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_IRL_SUPPLIER);

        // As with the definer, only the first supplier's display name goes into the workflow
        // properties; an item with no supplier starts the workflow without this property.
        for (AssociationRef supplierAssoc : supplierAssocs){
            workflowProps.put(LyseWorkflowModel.PROP_IRL_SUPPLIER, nodeService.getProperty(supplierAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            break;
        }

        // Attachment targets are passed as an ArrayList, which is Serializable, so the list can be
        // stored as a workflow property value.
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        // A fresh package node is created for each IRL start and passed as the workflow package;
        // the other three start methods pass none to startWorkflow.
        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        return wfPath.getId();
    }

    /**
     * Start IAS workflow.
     * <p/>
     * Datalist item and package are added to the workflow, content and associations to Workflow properties.
     *
     * @param nodeRef NodeRef of IAS item
     * @return id of the started workflow path
     */
    private String startIasWorkflow(NodeRef nodeRef) {
        // check not started
        checkWorkflowAlreadyStarted(nodeRef);

        // set 'IAS State' property initial value
        nodeService.setProperty(nodeRef, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.DISCUSSION_INTERFACE_RECEIVER.getValue());

        // find workflow definition (by 'name')
        WorkflowDefinition wfDefinition = findWorkflowDefinition(iasWorkflowDefinitionName);

        // workflow properties
        Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();

        // workflow attribute 'site'
        String siteShortName = siteService.getSiteShortName(nodeRef);
        // The site short name is read from the item itself. An item outside a site gives whatever
        // the site service returns for such a node.
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        // get associations and properties
        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);

        // The item is passed as a node reference, so the workflow points to the live item, not to
        // a copy of its values.
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

        // workflow display description set to summary value
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        // datalist item
        workflowProps.put(LyseModel.PROP_IAS_HEADING, datalistItemProperties.get(LyseModel.PROP_IAS_HEADING));
        // Properties are copied as they are at start time. A key whose value is missing on the
        // item still goes into the map, with a null value.
        workflowProps.put(LyseModel.PROP_IAS_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_IAS_DESCRIPTION));
        workflowProps.put(LyseModel.PROP_IAS_AGREED_DATE, datalistItemProperties.get(LyseModel.PROP_IAS_AGREED_DATE));
        workflowProps.put(LyseModel.PROP_IAS_FORECAST_DATE, datalistItemProperties.get(LyseModel.PROP_IAS_FORECAST_DATE));
        workflowProps.put(LyseModel.PROP_IAS_AREA_SYSTEM, datalistItemProperties.get(LyseModel.PROP_IAS_AREA_SYSTEM));

        // target association group interface receiver
        List<AssociationRef> interfaceReceiverAssocs = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_IAS_INTERFACE_RECEIVER);
        // Only the first receiver association is used, and it is copied as a display name. The
        // loop body runs at most once.
        for (AssociationRef interfaceReceiverAssoc : interfaceReceiverAssocs) {
            workflowProps.put(LyseWorkflowModel.PROP_IAS_INTERFACE_RECEIVER, nodeService.getProperty(interfaceReceiverAssoc.getTargetRef(), (ContentModel.PROP_AUTHORITY_DISPLAY_NAME)));
            break;
        }

        // target association group interface supplier
        List<AssociationRef> interfaceSupplierAssocs = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_IAS_INTERFACE_SUPPLIER);
        // Supplier is copied the same way as receiver: only the display name of the first target.
        for (AssociationRef interfaceSupplierAssoc : interfaceSupplierAssocs) {
            workflowProps.put(LyseWorkflowModel.PROP_IAS_INTERFACE_SUPPLIER, nodeService.getProperty(interfaceSupplierAssoc.getTargetRef(), (ContentModel.PROP_AUTHORITY_DISPLAY_NAME)));
            break; // only the first one is used
        }

        // associated files
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // Every attachment target is passed, unlike the single-valued group associations.
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        // create and set package
        NodeRef workflowPackage = workflowService.createPackage(null);
        // Each workflow gets a new, empty package. The attachments travel as a property, not as
        // package contents.
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        // Start the workflow
        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

        // grant SiteCollaborator permissions on IAS item
        NodeRef receiverGroupRef = getAssociatedNode(nodeRef, LyseDatalistModel.ASSOC_IAS_INTERFACE_RECEIVER);
        // A group is granted SiteCollaborator only when it is associated. The authority name, not
        // the display name, is the value the permission service receives.
        if (receiverGroupRef != null) {
            // grant permission to interface receiver
            permissionService.setPermission(nodeRef, (String) nodeService.getProperty(receiverGroupRef, ContentModel.PROP_AUTHORITY_NAME), "SiteCollaborator", true);
        }
        // Supplier and receiver groups are handled separately, so either one may be absent.
        NodeRef supplierGroupRef = getAssociatedNode(nodeRef, LyseDatalistModel.ASSOC_IAS_INTERFACE_SUPPLIER);
        if (supplierGroupRef != null) {
            // grant permission to interface supplier
            permissionService.setPermission(nodeRef, (String) nodeService.getProperty(supplierGroupRef, ContentModel.PROP_AUTHORITY_NAME), "SiteCollaborator", true);
        }

        // workflow id to 'workflowid' property of the document node
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        // The workflow starts before the permissions are granted and the id is stored. If a later
        // step fails, the workflow is already running but the item has no workflow id recorded.
        return wfPath.getId();
    }

    /**
     * Start EPB workflow.
     * <p/>
     * Datalist item and package are added to the workflow, content and associations to Workflow properties.
     *
     * @param nodeRef NodeRef of EPB item
     * @return id of the started workflow path
     */
    private String startEpbWorkflow(NodeRef nodeRef) {
        // check not started
        checkWorkflowAlreadyStarted(nodeRef);

        // set initial 'state'
        nodeService.setProperty(nodeRef, LyseModel.PROP_EPB_REVIEW_STATUS, LyseModel.EpbReviewStatus.DISCUSSION_CONTRACTOR_CIVIL.getValue());

        // find workflow definition (by 'name')
        WorkflowDefinition wfDefinition = findWorkflowDefinition(epbWorkflowDefinitionName);

        // workflow properties
        Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();

        // workflow attribute 'site'
        String siteShortName = siteService.getSiteShortName(nodeRef);
        // Same start sequence as IAS. The guard and the initial state write come before the
        // definition lookup, so a missing definition can leave the state already changed.
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        // get associations and properties
        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);

        // relate datalist item to the workflow
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

        // workflow display description set to summary value
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        // datalist item
        workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));
        // A snapshot of the EPB item properties at start time. Later edits to the item do not
        // update these workflow values.
        workflowProps.put(LyseModel.PROP_EPB_TYPE, datalistItemProperties.get(LyseModel.PROP_EPB_TYPE));
        workflowProps.put(LyseModel.PROP_EPB_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_EPB_DESCRIPTION));
        workflowProps.put(LyseModel.PROP_EPB_INTERFACE_DRAW_NO, datalistItemProperties.get(LyseModel.PROP_EPB_INTERFACE_DRAW_NO));
        workflowProps.put(LyseModel.PROP_EPB_CONTRACTOR_DRAW_NO, datalistItemProperties.get(LyseModel.PROP_EPB_CONTRACTOR_DRAW_NO));
        workflowProps.put(LyseModel.PROP_EPB_NUMBER, datalistItemProperties.get(LyseModel.PROP_EPB_NUMBER));
        workflowProps.put(LyseModel.PROP_EPB_READY_FOR_INSTALLATION, datalistItemProperties.get(LyseModel.PROP_EPB_READY_FOR_INSTALLATION));
        workflowProps.put(LyseModel.PROP_EPB_READY_FOR_EMBEDDING, datalistItemProperties.get(LyseModel.PROP_EPB_READY_FOR_EMBEDDING));
        workflowProps.put(LyseModel.PROP_EPB_PLANNED_STORAGE_AREA, datalistItemProperties.get(LyseModel.PROP_EPB_PLANNED_STORAGE_AREA));
        workflowProps.put(LyseModel.PROP_EPB_STORAGE_AREA, datalistItemProperties.get(LyseModel.PROP_EPB_STORAGE_AREA));
        workflowProps.put(LyseModel.PROP_EPB_CASTING_SECTION, datalistItemProperties.get(LyseModel.PROP_EPB_CASTING_SECTION));
        workflowProps.put(LyseModel.PROP_EPB_AREA_SYSTEM, datalistItemProperties.get(LyseModel.PROP_EPB_AREA_SYSTEM));

        // target association contract
        List<AssociationRef> contractAssocs = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_EPB_CONTRACT);
        // Contract, supplier and installation responsible each take only the display name of their
        // first target.
        for (AssociationRef contractAssoc : contractAssocs) {
            workflowProps.put(LyseWorkflowModel.PROP_EPB_CONTRACT, nodeService.getProperty(contractAssoc.getTargetRef(), (ContentModel.PROP_AUTHORITY_DISPLAY_NAME)));
            break;
        }

        // target association supplier
        List<AssociationRef> suppliersAssocs = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_EPB_SUPPLIER);
        for (AssociationRef supplierAssoc : suppliersAssocs) {
            workflowProps.put(LyseWorkflowModel.PROP_EPB_SUPPLIER, nodeService.getProperty(supplierAssoc.getTargetRef(), (ContentModel.PROP_AUTHORITY_DISPLAY_NAME)));
            break; // only the first one is used
        }

        // target association group installation responsibles
        List<AssociationRef> installationResponsiblesAssocs = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_EPB_INSTALLATION_RESPONSIBLE);
        for (AssociationRef installationResponsibleAssocs : installationResponsiblesAssocs) {
            workflowProps.put(LyseWorkflowModel.PROP_EPB_INSTALLATION_RESPONSIBLE, nodeService.getProperty(installationResponsibleAssocs.getTargetRef(), (ContentModel.PROP_AUTHORITY_DISPLAY_NAME)));
            break; // only the first one is used
        }

        // associated files
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // All attachment targets are passed as a list.
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        // create and set package
        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        // Start the workflow
        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

        // workflow id to 'workflowid' property of the document node
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        // This path grants no permissions, unlike the IAS start.
        return wfPath.getId();
    }

    /**
     * Start EPC Action workflow.
     * <p/>
     * Datalist item and package are added to the workflow, content and associations to Workflow properties.
     *
     * @param nodeRef NodeRef of EPC action item
     * @return id of the started workflow path
     */
    private String startEpcActionListWorkflow(NodeRef nodeRef) {
        // find workflow definition (by 'name')
        WorkflowDefinition wfDefinition = workflowService.getDefinitionByName(epcActionWorkflowDefinitionName);
        if (wfDefinition == null) {
            // The definition lookup comes before every check and write here, so an unknown
            // definition name fails before the item is changed.
            Object[] objs = {epcActionWorkflowDefinitionName};
            throw new AlfrescoRuntimeException("workflow.not_found", objs);
        }

        // check workflowId
        String workflowId = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        // Any non-null workflow id counts as started, so an item keeps being rejected until that
        // property is cleared.
        if (workflowId != null) {
            throw new WebScriptException("error.datalist_already_has_related_workflow");
        }

        // check Due Date
        Date dueDate = (Date) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_DUE_DATE);
        // A due date is required because the same value becomes both the task due date and the
        // workflow due date below.
        if (dueDate == null) {
            throw new WebScriptException("error.missing_due_date");
        }

        // set initial Purpose and Status
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_PURPOSE, LyseDatalistModel.IssuePurpose.ACTION.getValue());
        // Purpose and Status are set before the properties are copied, so the purpose copied below
        // is the ACTION value written here.
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_STATUS, LyseDatalistModel.IssueStatus.ACTION.getValue());

        // workflow properties
        Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();

        // workflow attribute 'site'
        String siteShortName = siteService.getSiteShortName(nodeRef);
        // The site short name is resolved from the action item itself.
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        // relate datalist item to the workflow
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

        // workflow display description set to summary value
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        // datalist item properties
        workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID));
        workflowProps.put(LyseWorkflowModel.PROP_ISSUE_AREA, nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_AREA));
        workflowProps.put(LyseWorkflowModel.PROP_ISSUE_TITLE, nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_TITLE));
        workflowProps.put(LyseWorkflowModel.PROP_ISSUE_PURPOSE, nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_PURPOSE));
        workflowProps.put(LyseWorkflowModel.PROP_ISSUE_DESCRIPTION, nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_DESCRIPTION));
        workflowProps.put(LyseWorkflowModel.PROP_ISSUE_ACTION, nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_ACTION));
        workflowProps.put(LyseWorkflowModel.PROP_ISSUE_DUE_DATE, nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_DUE_DATE));
        // The same Date is used for both the task due date and the workflow due date, so the two
        // start equal.
        workflowProps.put(WorkflowModel.PROP_DUE_DATE, dueDate);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);

        // set Priority 'normal' value
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_PRIORITY, 2);

        // associated files
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        // create and set package
        NodeRef workflowPackage = workflowService.createPackage(null);
        // The package is created before the responsible checks, so a rejected item still leaves an
        // unused package behind.
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        // set Responsible attributes from the Datalist item also to the Workflow
        workflowProps.put(LyseModel.PROP_ACTION_RESPONSIBLE_USER_AS_TEXT, nodeService.getProperty(nodeRef, LyseModel.PROP_ACTION_RESPONSIBLE_USER_AS_TEXT));
        // The text forms of the responsibles are copied as they are and are separate from the
        // association-based values set below.
        workflowProps.put(LyseModel.PROP_ACTION_RESPONSIBLE_GROUP_AS_TEXT, nodeService.getProperty(nodeRef, LyseModel.PROP_ACTION_RESPONSIBLE_GROUP_AS_TEXT));

        // set candidates and responsibles (task assignees) from HSE Action
        List<AssociationRef> responsibleUserAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_ACTION_RESPONSIBLE_USER);
        // Only the first associated user is used. Its display name, user name and a script node
        // wrapping it all go into the workflow, so these three values always come from the same
        // user.
        for (AssociationRef responsibleUserAssoc : responsibleUserAssocs) {
            workflowProps.put(LyseWorkflowModel.PROP_ACTION_RESPONSIBLE_USER, nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            // Set candidate properties from the Datalist item also to the workflow
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_USERNAME));
            // Set data objects directly to process variable of the workflow
            ActivitiScriptNode scriptNodeUser = new ActivitiScriptNode(responsibleUserAssoc.getTargetRef(), serviceRegistry);
            // The script node is stored under the association QName so the process can use the
            // node directly.
            workflowProps.put(LyseModel.ASSOC_ACTION_RESPONSIBLE_USER, scriptNodeUser);
            // only the first one is used
            break;
        }

        // for Webscript error purposes - set empty string for Users and Groups
        if (CollectionUtils.isEmpty(responsibleUserAssocs)) {
            // The empty string here is what the responsible check below tests for. Leaving the key
            // unset would give null, the equals test would fail, and an item with no responsible
            // group would get past the check.
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, "");
        }

        // set candidate properties also for groups
        List<AssociationRef> responsibleGroupAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_ACTION_RESPONSIBLE_GROUP);
        // Only the first associated group is used. The candidate group takes the authority name,
        // while the display name only goes into the text property.
        for (AssociationRef responsibleGroupAssoc : responsibleGroupAssocs) {
            workflowProps.put(LyseWorkflowModel.PROP_ACTION_RESPONSIBLE_GROUP, nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            // Set candidate 'group name attribute' property
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_NAME));
            // Set data objects directly to process variable of workflow
            ActivitiScriptNode scriptNodeGroup = new ActivitiScriptNode(responsibleGroupAssoc.getTargetRef(), serviceRegistry);
            // The group script node is stored under the group association QName, matching how the
            // user node is stored.
            workflowProps.put(LyseModel.ASSOC_ACTION_RESPONSIBLE_GROUP, scriptNodeGroup);
            // only the first one is used, stop here
            break;
        }

        // for Webscript error purposes - set empty string for Users and Groups
        if (CollectionUtils.isEmpty(responsibleGroupAssocs)) {
            // Same rule as for users: "" marks a missing group, so that the check below can test
            // both candidates against one value.
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, "");
        }

        // check if Responsible is not empty
        if ("".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS)) && "".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP))) {
            throw new WebScriptException("error.hse_actionlist_responsible_is_not_set");
        }

        // Start the workflow
        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

        // workflow id to 'workflowid' property of the datalist node
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        // The path id is stored on the item as its workflow id, so a second start attempt is
        // refused by the check above.
        return wfPath.getId();
    }

	/**
	 * Starts the interface action workflow for a data list item and returns the id of the started
	 * workflow path. The item must not already have a workflow id, must have a due date, and must
	 * have a responsible user or group.
	 */
	private String startInterfaceActionWorkflow(final NodeRef nodeRef) {

		WorkflowDefinition wfDefinition = findWorkflowDefinition(interfaceActionWorkflowDefinitionName);

		// A data list item can have only one related workflow; a stored workflow id, even one
		// whose workflow has since finished, blocks a second start.
		String workflowId = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		if (workflowId != null) {
			throw new WebScriptException("error.datalist_already_has_related_workflow");
		}

		// Dates
		Date dueDate = (Date) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_DUE_DATE);

		// The due date is required because it serves as both the task due date and the workflow
		// due date.
		if (dueDate == null) {
			throw new WebScriptException("error.missing_due_date");
		}
		// Purpose and status are written to the item before any check on responsibles, so they
		// stay changed if the start is rejected later in this method.
		nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_PURPOSE,
				LyseDatalistModel.InterfaceActionPurpose.ACTION.getValue());
		nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_STATUS,
				LyseDatalistModel.IssueStatus.ACTION.getValue());

		String site = siteService.getSiteShortName(nodeRef);

		Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();
		workflowProps.put(LyseWorkflowModel.SITE, site);
		workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

		workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
		workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID,
				nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID));
		workflowProps.put(WorkflowModel.PROP_DUE_DATE, dueDate);
		workflowProps.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);
		workflowProps.put(WorkflowModel.PROP_WORKFLOW_PRIORITY, 2);

		// BPM
		workflowProps.put(LyseWorkflowModel.PROP_LYSE_ASSIGNEE, "");
		workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, "");
		workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUPS, "");
		workflowProps.put(LyseWorkflowModel.PROP_INTERFACE_ACTION_AREA,
				nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_AREA));
		workflowProps.put(LyseWorkflowModel.PROP_INTERFACE_ACTION_TITLE,
				nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_TITLE));
		workflowProps.put(LyseWorkflowModel.PROP_INTERFACE_ACTION_DESCRIPTION,
				nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_DESCRIPTION));
		workflowProps.put(LyseWorkflowModel.PROP_INTERFACE_ACTION_ACTION,
				nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_ACTION));
		workflowProps.put(LyseWorkflowModel.PROP_INTERFACE_ACTION_DUE_DATE,
				nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_DUE_DATE));

		ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

		// Each start gets a new, empty package; the attachments travel as a property, not as
		// package contents.
		NodeRef workflowPackage = workflowService.createPackage(null);
		workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

		workflowProps.put(LyseModel.PROP_ACTION_RESPONSIBLE_USER_AS_TEXT,
					nodeService.getProperty(nodeRef, LyseModel.PROP_ACTION_RESPONSIBLE_USER_AS_TEXT));
		workflowProps.put(LyseModel.PROP_ACTION_RESPONSIBLE_GROUP_AS_TEXT,
					nodeService.getProperty(nodeRef, LyseModel.PROP_ACTION_RESPONSIBLE_GROUP_AS_TEXT));

		// Only the first responsible user is taken into account
		List<AssociationRef> responsibleUserAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_ACTION_RESPONSIBLE_USER);
		// Only the first target association is used; the loop ends on the break, and a data list
		// item with several responsible users still gets a single candidate user.
		for (Iterator iterator = responsibleUserAssocs.iterator(); iterator.hasNext();) {
			AssociationRef responsibleUserAssoc = (AssociationRef) iterator.next();
			workflowProps.put(LyseWorkflowModel.PROP_ACTION_RESPONSIBLE_USER,
					nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS,
					nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_USERNAME));
			ActivitiScriptNode scriptNodeUser = new ActivitiScriptNode(responsibleUserAssoc.getTargetRef(), serviceRegistry);
			((Map) workflowProps).put(LyseModel.ASSOC_ACTION_RESPONSIBLE_USER, scriptNodeUser);
			break;
		}
		// With no responsible user, the candidate users value stays "", as it was set above, so
		// the check below can detect that nobody is responsible.
		if (CollectionUtils.isEmpty(responsibleUserAssocs)) {
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, "");
		}

		// Only the first responsible group is taken into account
		List<AssociationRef> responsibleGroupAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_ACTION_RESPONSIBLE_GROUP);
		for (Iterator iterator = responsibleGroupAssocs.iterator(); iterator.hasNext();) {
			AssociationRef responsibleGroupAssoc = (AssociationRef) iterator.next();
			workflowProps.put(LyseWorkflowModel.PROP_ACTION_RESPONSIBLE_GROUP,
					nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP,
					nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_NAME));
			ActivitiScriptNode scriptNodeGroup = new ActivitiScriptNode(responsibleGroupAssoc.getTargetRef(), serviceRegistry);
			((Map) workflowProps).put(LyseModel.ASSOC_ACTION_RESPONSIBLE_GROUP, scriptNodeGroup);
			break;
		}
		// A group has its own key for the candidate group, separate from the candidate groups key,
		// which was set to "" above; the check below reads only the group key.
		if (CollectionUtils.isEmpty(responsibleGroupAssocs)) {
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, "");
		}

		// Both responsible checks test the keys that were set to "" when no association exists; a
		// user or group whose username or authority name property is null also passes this check,
		// since null is not "".
		if ("".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS)) && "".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP))) {
			throw new WebScriptException("error.hse_actionlist_responsible_is_not_set");
		}

		WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

		// if everything is ok, then set the property on datalist
		nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Started workflow " + wfPath);
		}

		return (wfPath.getId());
	}

	/**
	 * Starts a interface accommodation workflow for the specified node.
	 *
	 * @param nodeRef Reference to the datalist node (interface accommodation issue).
	 * @return Id of the started workflow path.
	 */
	private String startInterfaceAccommodationWorkflow(final NodeRef nodeRef) {
		checkWorkflowAlreadyStarted(nodeRef);

		WorkflowDefinition wfDefinition = findWorkflowDefinition(interfaceAccommodationWorkflowDefinitionName);

		String site = siteService.getSiteShortName(nodeRef);

		Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();
		workflowProps.put(LyseWorkflowModel.SITE, site);
		workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

		workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
		workflowProps.put(WorkflowModel.PROP_WORKFLOW_PRIORITY, 2);

		// Interface accommodation from company group
		String companyAccoGroup = siteService.getSiteRoleGroup(site, "InterfaceCompanyAccommodationGroups");
		NodeRef companyAccoGroupNodeRef = authorityService.getAuthorityNodeRef(companyAccoGroup);
		workflowProps.put(LyseWorkflowModel.ASSOC_INTERFACE_ACCOMMODATION_FROM_COMPANY, companyAccoGroupNodeRef);
		
		// Interface accommodation from contractor group
		String contractorAccoGroup = siteService.getSiteRoleGroup(site, "InterfaceContractorAccommodationGroups");
		NodeRef contractorAccoGroupNodeRef = authorityService.getAuthorityNodeRef(contractorAccoGroup);
		workflowProps.put(LyseWorkflowModel.ASSOC_INTERFACE_ACCOMMODATION_FROM_CONTRACTOR, contractorAccoGroupNodeRef);

		// BPM properties
		Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
		// The values are read as they are when the workflow starts; later edits to the item do not
		// reach the running workflow.
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_STATUS, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_STATUS));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_CONTRACT, datalistItemProperties.get(LyseModel.PROP_INTERFACE_ACCO_CONTRACT));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_YEAR, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_YEAR));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_WEEK, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_WEEK));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_MONDAY, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_MONDAY));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_TUESDAY, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_TUESDAY));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_WEDNESDAY, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_WEDNESDAY));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_THURSDAY, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_THURSDAY));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_FRIDAY, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_FRIDAY));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_SATURDAY, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_SATURDAY));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_SUNDAY, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_SUNDAY));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_ACCOMMODATION_N_PLANED, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_ACCOMMODATION_N_PLANED));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_ACCOMMODATION_N_FORECAST, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_ACCOMMODATION_N_FORECAST));
		workflowProps.put(ContentModel.PROP_CREATOR, datalistItemProperties.get(ContentModel.PROP_CREATOR));

		// Attachments
		ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

		NodeRef workflowPackage = workflowService.createPackage(null);
		workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

		// Start workflow
		WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

		// If everything is ok, then set the property on datalist
		nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
		// The status becomes the order-preparation value only after the start succeeds.
		nodeService.setProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_STATUS, LyseModel.AccommodationStatus.PREPARE_ORDER.getValue());

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Started workflow " + wfPath);
		}

		return (wfPath.getId());
	}

    /**
     * Returns the actors from the workflows recorded in the share history that are still active;
     * finished workflows are skipped. An empty or missing history gives an empty list.
     */
    @Override
    public ArrayList<Serializable> getShareResponsiblesForDatalistItem(NodeRef nodeRef) {
        ArrayList<Serializable> actorsFullName = new ArrayList<>();
        List<String> historicWfId = (List<String>) nodeService.getProperty(nodeRef, LyseModel.PROP_SHARE_HISTORY_WORKFLOW_IDS);
        if (!CollectionUtils.isEmpty(historicWfId)) {
            for (String id : historicWfId) {
                WorkflowInstance workflowById = workflowService.getWorkflowById(id);
                // getWorkflowById is called for every stored id, and its result is used with no
                // null check.
                if (workflowById.isActive()) {
                    actorsFullName.addAll(getResponsiblesForWorkflowId(id));
                }
            }
        }
        return actorsFullName;
    }

    /**
     * Collects the responsibles of the in-progress tasks of one workflow, each once, as
     * label/value pairs whose label and value are the same string.
     */
    private ArrayList<Serializable> getResponsiblesForWorkflowId(String wfId) {
        long start;
        start = System.nanoTime();
        WorkflowTaskQuery taskQuery = new WorkflowTaskQuery();
        taskQuery.setProcessId(wfId);
        taskQuery.setActive(true);
        taskQuery.setTaskState(WorkflowTaskState.IN_PROGRESS);
        List<WorkflowTask> tasks = workflowService.queryTasks(taskQuery, true);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("getResponsiblesForDatalistItem: task query time (ns): " + (System.nanoTime() - start));
        }
        start = System.nanoTime();
        // A set keeps an actor who holds several tasks from appearing twice; the output order
        // follows the HashSet and is not stable.
        Set<NodeRef> uniqueActors = new HashSet<>();
        for (WorkflowTask task : tasks) {
            Collection<NodeRef> usersAssignedToTask = getResponsiblesForTask(task);
            uniqueActors.addAll(usersAssignedToTask);
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("getResponsiblesForDatalistItem: get responsibles query time (ns): " + (System.nanoTime() - start));
        }
        start = System.nanoTime();
        ArrayList<Serializable> actorsFullName = new ArrayList<>();
        for (NodeRef actorNodeRef : uniqueActors) {
            String actor = lyseNodeUtils.getStringValue(actorNodeRef);
            actorsFullName.add(new LabelValueBean(actor, actor));
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("getResponsiblesForDatalistItem: actors full name time (ns): " + (System.nanoTime() - start));
        }
        return actorsFullName;
    }

	/**
	 * Finds the in-progress tasks of every workflow whose related data list item is this node,
	 * then returns each responsible once as a label/value pair.
	 */
	@Override
	public ArrayList<Serializable> getResponsiblesForDatalistItem(NodeRef nodeRef) {
		// start stays 0 unless trace is enabled, so the first timing is only meaningful when the
		// trace line that uses it is written.
		long start = 0;
		if (LOGGER.isTraceEnabled()) {
			start = System.nanoTime();
		}
		WorkflowTaskQuery taskQuery = new WorkflowTaskQuery();
		Map<QName, Object> customProps = new HashMap<>();
		customProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
		taskQuery.setProcessCustomProps(customProps);
		taskQuery.setActive(true);
		taskQuery.setTaskState(WorkflowTaskState.IN_PROGRESS);

		List<WorkflowTask> tasks = workflowService.queryTasks(taskQuery, true);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("getResponsiblesForDatalistItem: task query time (ns): " + (System.nanoTime() - start));
		}
		start = System.nanoTime();
		Set<NodeRef> uniqueActors = new HashSet<>();
		for (WorkflowTask task : tasks) {
			Collection<NodeRef> usersAssignedToTask = getResponsiblesForTask(task);
			uniqueActors.addAll(usersAssignedToTask);
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("getResponsiblesForDatalistItem: get responsibles query time (ns): " + (System.nanoTime() - start));
		}
		start = System.nanoTime();
		ArrayList<Serializable> actorsFullName = new ArrayList<>();
		for (NodeRef actorNodeRef : uniqueActors) {
			String actor = lyseNodeUtils.getStringValue(actorNodeRef);
			actorsFullName.add(new LabelValueBean(actor, actor));
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("getResponsiblesForDatalistItem: actors full name time (ns): " + (System.nanoTime() - start));
		}
		return actorsFullName;
	}

	@Override
	public ArrayList<Serializable> getResponsiblesForActionDatalistItem(NodeRef nodeRef) {
		long start = System.nanoTime();

		WorkflowTaskQuery taskQuery = new WorkflowTaskQuery();

		// Retrieve all active tasks related to the provided datalist item
		Map<QName, Object> customProps = new HashMap<QName, Object>();
		customProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
		taskQuery.setProcessCustomProps(customProps);
		taskQuery.setActive(true);
		taskQuery.setTaskState(WorkflowTaskState.IN_PROGRESS);
		List<WorkflowTask> tasks = workflowService.queryTasks(taskQuery, true);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("getResponsiblesForActionDatalistItem: task query time (ns): " + (System.nanoTime() - start));
		}
		start = System.nanoTime();

		// Extract a unique set of responsible users for all active tasks
		Set<NodeRef> uniqueActors = new HashSet<NodeRef>();
		for (WorkflowTask task : tasks) {
			Collection<NodeRef> usersAssignedToTask = getResponsiblesForTask(task);
			uniqueActors.addAll(usersAssignedToTask);
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("getResponsiblesForActionDatalistItem: get responsibles query time (ns): " + (System.nanoTime() - start));
		}
		start = System.nanoTime();

		// Build full name strings for the user nodes
		ArrayList<Serializable> actorsFullName = new ArrayList<Serializable>();
		for (NodeRef actorNodeRef : uniqueActors) {
			String actor = lyseNodeUtils.getStringValue(actorNodeRef);
			String userName = (String)nodeService.getProperty(actorNodeRef, ContentModel.PROP_USERNAME);
			// The label is the login name when present so callers can compare it to a username;
			// otherwise the display string stands in for both parts.
			if (userName != null) {
				actorsFullName.add(new LabelValueBean(userName, actor));
			} else {
				actorsFullName.add(new LabelValueBean(actor, actor));
			}
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("getResponsiblesForActionDatalistItem: actors full name time (ns): " + (System.nanoTime() - start));
		}

		return actorsFullName;
	}

	/**
	 * An owner, when set, takes precedence and pooled actors are then ignored, even if the owner
	 * no longer resolves. Missing owners or pooled actors are logged and left out, so the result
	 * can be empty but never null.
	 */
	public Collection<NodeRef> getResponsiblesForTask(WorkflowTask task) {
		Collection<NodeRef> actors = new HashSet<NodeRef>();
		// Is this a pooled task?
		String assignee = (String)task.getProperties().get(ContentModel.PROP_OWNER);
		if (LOGGER.isDebugEnabled()) LOGGER.debug("getResponsiblesForTask, task ID=" + task.getId() + ", title=" + task.getTitle());

		if (StringUtils.isNotEmpty(assignee)) {
			// The owner is stored as an authority name, whereas pooled actors are already node
			// references and only need an existence check.
			NodeRef person = authorityService.getAuthorityNodeRef(assignee);
			if (LOGGER.isDebugEnabled()) LOGGER.debug("Found task owner: name=" + assignee + ", nodeRef=" + person);
			if (person != null) {
				actors.add(person);
			}
			else {
				LOGGER.warn(String.format("Task assignee %s does not exist anymore for task: %s", assignee, task));
			}
		} else {
			// No owner, so add all pooled actors
			@SuppressWarnings("unchecked")
			List<NodeRef> pooledActors = (List<NodeRef>)task.getProperties().get(WorkflowModel.ASSOC_POOLED_ACTORS);
			if (LOGGER.isDebugEnabled()) LOGGER.debug("No owner found. Looking in pooled actors: " + pooledActors);

			if (pooledActors != null) {
				for (NodeRef pooledActor : pooledActors) {
					if (pooledActor != null && nodeService.exists(pooledActor)) {
						actors.add(pooledActor);
					} else {
						LOGGER.warn(String.format("Task pooled actor %s does not exist anymore for task: %s", pooledActor, task));
					}
				}
			}
		}
		if (LOGGER.isDebugEnabled()) LOGGER.debug("Returning users for workflow task: " + actors);

		return actors;
	}

	@Override
	public ArrayList<Serializable> nodesWithRunningWorkflowForRole(String argRole, List<NodeRef> nodeRefs) {
		if (nodeRefs.size() > 0) {
			NodeRef firstNode = null;
			for (NodeRef node : nodeRefs) {
				firstNode = node;
				break;
			}
			// The site is taken from the first node only, so all nodes are assumed to sit in the
			// same site; a node outside any site gives a null site and a NullPointerException.
			SiteInfo site = siteService.getSite(firstNode);
			List<String> roleGroups = null;
			// Only "company" and "contractor" select groups; any other role leaves roleGroups null
			// and the loop below throws NullPointerException.
			if ("company".equals(argRole)) {
				roleGroups = projectService.getAllCompanyGroups(site.getShortName());
			} else if ("contractor".equals(argRole)) {
				roleGroups = projectService.getAllContractorGroups(site.getShortName());
			}
			List<WorkflowTask> tasks = new ArrayList<WorkflowTask>();

			Set<String> users = new HashSet<String>();
			for (String group : roleGroups) {
				// The true flag collects users from nested groups too; the set removes users found
				// through several groups.
				users.addAll(authorityService.getContainedAuthorities(AuthorityType.USER, group, true));
			}
			// Each user costs two workflow queries, so cost grows with the number of users in the
			// role groups, not with the number of nodes.
			for (String user : users) {
				tasks.addAll(workflowService.getAssignedTasks(user, WorkflowTaskState.IN_PROGRESS));
				tasks.addAll(workflowService.getPooledTasks(user));
			}

			ArrayList<Serializable> items = new ArrayList<Serializable>();
			for (NodeRef nodeRef : nodeRefs) {
				String wfId = (String)nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
				if (StringUtils.isEmpty(wfId))
					continue;
				for (WorkflowTask assignedTask : tasks) {
					// A task matches an item when its path id equals the stored workflow id; items
					// with no stored id are skipped above.
					if (wfId.equals(assignedTask.getPath().getId())) {
						// contains on an ArrayList keeps each node once but makes the loop
						// quadratic in the number of matches.
						if (WorkflowTaskState.IN_PROGRESS.equals(assignedTask.getState()) && !items.contains(nodeRef))
						{
							items.add(nodeRef);
						}
					}
				}
			}
			return items;
		} else return null;
	}

	@Override
	public ArrayList<Serializable> isOwnerOfTasks(String userName, List<NodeRef> nodeRefs) {
		// firstNode is assigned but never read in this method.
		if (nodeRefs.size() > 0) {
			NodeRef firstNode = null;
			for (NodeRef node : nodeRefs) {
				firstNode = node;
				break;
			}
			ArrayList<Serializable> items = new ArrayList<Serializable>();
			for (NodeRef nodeRef : nodeRefs) {
				ArrayList<Serializable> responsiblesForAction = getResponsiblesForActionDatalistItem(nodeRef);
				for (Serializable responsibleForAction : responsiblesForAction) {
					LabelValueBean lv = (LabelValueBean)responsibleForAction;
					// Matches on the label, which holds the username when the person node has one
					// and otherwise the display string from getStringValue, so a user without a
					// username property can match only by that string.
					if (lv.getLabel().equals(userName) && !items.contains(nodeRef)) {
						items.add(nodeRef);
					}
				}
			}
			return items;
		} else return null;
	}

	@Override
	public boolean isOwnerOfTask(NodeRef nodeRef, String userName) {
		ArrayList<Serializable> responsiblesForAction = getResponsiblesForActionDatalistItem(nodeRef);
		for (Serializable responsibleForAction : responsiblesForAction) {
			LabelValueBean lv = (LabelValueBean)responsibleForAction;
			if (lv.getLabel().equals(userName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Collection<WorkflowTask> getAssignedTasks(String workflowId, boolean includePooledTasks) {
		return getWorkflowTasks(workflowId, null, includePooledTasks);
	}

	/**
	 * Null datalist item and empty workflow id each drop that criterion; passing neither queries
	 * every active in-progress task in the system.
	 */
	private Collection<WorkflowTask> getWorkflowTasks(String workflowId, NodeRef datalistItemNodeRef, boolean includePooledTasks) {
		if (LOGGER.isTraceEnabled()) LOGGER.trace(String.format("Entered getWorkflowTasks, workflowId=%s, datalistItemNodeRef=%s, "
				+ "includePooledTasks=%s", workflowId, datalistItemNodeRef, includePooledTasks));

		// Retrieve all active tasks for the given workflow id where the current user is either the actor or asignee
		final String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();

		WorkflowTaskQuery taskQuery = new WorkflowTaskQuery();
		if (datalistItemNodeRef != null) {
			Map<QName, Object> customProps = new HashMap<QName, Object>();
			customProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, datalistItemNodeRef);
			taskQuery.setProcessCustomProps(customProps);
		}
		if (StringUtils.isNotEmpty(workflowId)) {
			taskQuery.setProcessId(workflowId);
		}
		taskQuery.setActive(true);
		// The actor filter is set only when pooled tasks are excluded; with it set the query
		// already matches just this user's tasks and the manual editability pass below is skipped.
		if (!includePooledTasks) {
			taskQuery.setActorId(currentUser);
		}
		taskQuery.setTaskState(WorkflowTaskState.IN_PROGRESS);
		long start = System.nanoTime();
		final Collection<WorkflowTask> tasks = workflowService.queryTasks(taskQuery, true);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("getWorkflowTasks: task query time (ns): " + (System.nanoTime() - start));
			LOGGER.trace("Tasks: " + tasks);
		}

		if (!includePooledTasks) return tasks;

		start = System.nanoTime();
		// Filter tasks manually to only keep the tasks where the current user is either the owner or actor
		Collection<WorkflowTask> result = new ArrayList<WorkflowTask>(tasks.size());
		for (WorkflowTask task : tasks) {
			if (workflowService.isTaskEditable(task, currentUser, false)) {
				result.add(task);
				if (LOGGER.isTraceEnabled()) LOGGER.trace("Adding task " + task);
			}
			else {
				if (LOGGER.isTraceEnabled()) LOGGER.trace("Skipping task " + task);
			}
		}
		if (LOGGER.isTraceEnabled()) LOGGER.trace("getWorkflowTasks: task editable check time (ns): " + (System.nanoTime() - start));

		return result;
	}

	@Override
	public Collection<WorkflowTask> getAssignedTasksForDatalistItem(NodeRef datalistItemNodeRef, boolean includePooledTasks) {
		return getWorkflowTasks(null, datalistItemNodeRef, includePooledTasks);
	}

	@Override
	public String startWorkflow(NodeRef nodeRef) {
		return startWorkflow(nodeRef, "default");
	}

	@Override
	public String startWorkflow(final NodeRef nodeRef, String firstUserTask) {
		// If datalist item already has a workflow, throw error (except for risk reducing measures and engineering items)
		if (nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID) != null ) {
			QName datalistType = nodeService.getType(nodeRef);
			if (!LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES.equals(datalistType) &&
					!nodeService.hasAspect(nodeRef, LyseModel.ASPECT_ENGINEERING_ASPECT)) {
				throw new AlfrescoRuntimeException("error.datalist_already_has_related_workflow");
			}
		}

		// Runs as system so the site is resolved even if the current user cannot read the site
		// itself; a node outside a site gives null and the preset check below throws for CDL
		// items.
		final SiteInfo site = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<SiteInfo>() {
			@Override
			public SiteInfo doWork() throws Exception {
				return siteService.getSite(nodeRef);
			}});

		String workflowId = null;

		QName datalistType = nodeService.getType(nodeRef);
		if (LyseDatalistModel.TYPE_CDL_LIST.equals(datalistType)) {
			// CDL items in sites with this preset get the engineering workflow and are the only
			// branch that uses firstUserTask.
			if ("epc-engineering-site".equals(site.getSitePreset())) {
				workflowId = startEngWorkflow(nodeRef, firstUserTask);
			} else {
				workflowId = startCdlWorkflow(nodeRef);
			}
		}
		else if (LyseDatalistModel.TYPE_CONTRACT_LIST.equals(datalistType)) {
			workflowId = startContractWorkflow(nodeRef);
		}
		else if (LyseDatalistModel.TYPE_ISSUE_LIST.equals(datalistType)) {
			workflowId = startEpcActionListWorkflow(nodeRef);
		}
		else if (LyseDatalistModel.TYPE_VARIATION_ORDER_REQUEST_ITEM.equals(datalistType)) {
			workflowId = startVariationOrderWorkflow(nodeRef);
		}
		else if (LyseDatalistModel.TYPE_MILESTONE_ITEM.equals(datalistType)) {
			// Milestone workflows are started as system, unlike most other types, which run with
			// the caller's permissions.
			workflowId = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>() {
				@Override
				public String doWork() throws Exception {
					return startMilestoneWorkflow(nodeRef);
				}});
		}
		else if (LyseDatalistModel.TYPE_NCR_LIST.equals(datalistType)) {
			workflowId = startNcrWorkflow(nodeRef);
		}
		else if (LyseDatalistModel.TYPE_CORRESPONDENCE_ITEM.equals(datalistType)) {
			workflowId = startCorrespondenceWorkflow(nodeRef);
		}
		else if (LyseDatalistModel.TYPE_RISK_LIST.equals(datalistType)) {
			workflowId = startRiskWorkflow(nodeRef);
		}
		else if (LyseDatalistModel.TYPE_IRL_LIST.equals(datalistType)) {
			workflowId = startIrlWorkflow(nodeRef);
		}
		else if (LyseDatalistModel.TYPE_IAS_LIST.equals(datalistType)) {
			workflowId = startIasWorkflow(nodeRef);
		}
		else if (LyseDatalistModel.TYPE_EPB_LIST.equals(datalistType)) {
			workflowId = startEpbWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_INTERFACE_ACTION.equals(datalistType)) {
			workflowId = startInterfaceActionWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_PUNCH_LIST.equals(datalistType)) {
			workflowId = startPunchlistWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_ISSUE_PUNCH_LIST.equals(datalistType)) {
			workflowId = startIssuepunchlistWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST.equals(datalistType)) {
			workflowId = startCivilPunchlistWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_RUI_LIST.equals(datalistType)) {
			workflowId = startRuiWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_QA_LIST.equals(datalistType)) {
			workflowId = startQaListWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_HSE_ACTION_LIST.equals(datalistType)) {
			workflowId = startHseActionListWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_GENERIC_ACTION_LIST.equals(datalistType)) {
			workflowId = startGenericActionListWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_MCC_ACTION_LIST.equals(datalistType)) {
			workflowId = startMccActionListWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST.equals(datalistType)) {
			workflowId = startActionWithProjectListWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_HSE_SJA_LIST.equals(datalistType)) {
			workflowId = startHseSjaWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES.equals(datalistType)) {
			workflowId = startRiskReducingMeasuresListWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT.equals(datalistType)) {
			workflowId = startCivilCdlWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_TECHNICAL_QUERIES.equals(datalistType)) {
			workflowId = startCivilTechnicalQueryWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_MCC_PACKAGES.equals(datalistType)) {
			workflowId = startMCCPackagesWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES.equals(datalistType)) {
			workflowId = startMCCCommissioningPackagesWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_MILESTONE.equals(datalistType)) {
			workflowId = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>() {
				@Override
				public String doWork() throws Exception {
					return startCivilMilestoneWorkflow(nodeRef);
				}});
		} else if (LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST.equals(datalistType)) {
			workflowId = startCompanysDocumentWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_USER_FEEDBACK.equals(datalistType)) {
			workflowId = startUnosysFeedbackWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST.equals(datalistType)) {
			workflowId = startCivilContractWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_INTERFACE_ACCOMMODATION_LIST.equals(datalistType)) {
			workflowId = startInterfaceAccommodationWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_CORRESPONDENCE_ITEM.equals(datalistType)) {
			workflowId = startCivilCorrespondenceWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_ACTION.equals(datalistType)) {
			workflowId = startCivilActionListWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_VARIATION_ORDER_REQUEST_ITEM.equals(datalistType)) {
			workflowId = startCivilVariationOrderWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY.equals(datalistType)) {
			workflowId = startCivilMeasuredQuantityWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_SITE_QUERY_LIST.equals(datalistType)) {
			workflowId = startSiteQueryWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_SITE_QUERY_NG_LIST.equals(datalistType)) {
			workflowId = startSiteQueryNgWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_MCC_SAFE_WORK_PERMIT.equals(datalistType)) {
			workflowId = startMCCSafeWorkPermitWorkflow(nodeRef, mccSafeWorkPermitWorkflowDefinitionName);
		} else {
			throw new WorkflowException("Don't know which workflow to start for type " + datalistType);
		}

		return workflowId;
	}

    /**
     * Starts the civil measured-quantity workflow for one datalist item and returns the new
     * workflow path id. It throws if the configured definition name resolves to nothing, or if the
     * item already records a workflow id, so an item links to at most one workflow started here.
     */
    private String startCivilMeasuredQuantityWorkflow(NodeRef nodeRef) {
        WorkflowDefinition wfDefinition = workflowService.getDefinitionByName(civilMeasuredQuantityWorkflowDefinitionName);
        if (wfDefinition == null) {
            Object[] objs = {civilMeasuredQuantityWorkflowDefinitionName};
            throw new AlfrescoRuntimeException("workflow.not_found", objs);
        }

        // A non-null workflow id blocks a second start. This check happens before any property is
        // changed, so a rejected call leaves the item untouched.
        final String workflowId = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        if (workflowId != null) {
            throw new WebScriptException("error.datalist_already_has_related_workflow");
        }

        Map<QName, Serializable> workflowProps = new HashMap<>();
        final Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);

        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        // custom workflow properties
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_TYPE, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_TYPE));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_ITEM_NUMBER, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_ITEM_NUMBER));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_PLAN_SECTION, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_PLAN_SECTION));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_NS_CODE, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_NS_CODE));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_HEADING, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_HEADING));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_ITEM_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_ITEM_DESCRIPTION));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_UNIT, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_UNIT));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_UNIT_PRICE, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_UNIT_PRICE));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_CONTRACT_QUANTITY, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_CONTRACT_QUANTITY));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_BILL_NUMBER, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_BILL_NUMBER));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_BILL_DATE, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_BILL_DATE));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_REVISION_NUMBER, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_REVISION_NUMBER));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_BILL_QUANTITY, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_BILL_QUANTITY));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_ACCUMULATED_QUANTITY, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_ACCUMULATED_QUANTITY));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_COMPLETE, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_COMPLETE));
        workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));

        // The status write runs as the system user, so it succeeds even when the caller may not
        // edit the item. An item already APPROVED keeps its status; any other value, including
        // none, becomes FOR_ACTION.
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                // Set the status to "for action" unless the item is already approved
                if (!LyseModel.CivilMQStatus.APPROVED.getValue().equals(datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_STATUS))) {
                    nodeService.setProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_STATUS, LyseModel.CivilMQStatus.FOR_ACTION.getValue());
                }

                return null;
            }
        }, AuthenticationUtil.getSystemUserName());

        // Existing status.
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_STATUS, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_STATUS));

        final ArrayList<NodeRef> attachmentList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, attachmentList);

        final ArrayList<NodeRef> documentList = getAssociatedNodes(nodeRef, LyseModel.ASSOC_CIVIL_MQ_DOCUMENT);
        workflowProps.put(LyseModel.ASSOC_CIVIL_MQ_DOCUMENT, documentList);

        // The package is created with no existing container, so each start gets its own new
        // package.
        final NodeRef workflowPackage = workflowService.createPackage(null);
        // create the package for the workflow instance
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        // Set the site
        final String siteShortName = siteService.getSiteShortName(nodeRef);
        // The site short name keys the role-group lookups below; all four groups come from the
        // site that holds the item.
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        // Reps
        workflowProps.put(LyseWorkflowModel.PROP_CIVIL_COMPANY_REP, siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep"));
        workflowProps.put(LyseWorkflowModel.PROP_CIVIL_CONTRACTOR_REP, siteService.getSiteRoleGroup(siteShortName, "SiteContractorRep"));

        // Construction management
        workflowProps.put(LyseWorkflowModel.PROP_CIVIL_CONTRACTOR_CONSTRUCTION_MANAGER, siteService.getSiteRoleGroup(siteShortName, "SiteContractorConstructionManagement"));
        workflowProps.put(LyseWorkflowModel.PROP_CIVIL_COMPANY_CONSTRUCTION_MANAGER, siteService.getSiteRoleGroup(siteShortName, "SiteCompanyConstructionManagement"));

        final WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

        // The workflow id is written back as the system user only after the start succeeds. If
        // startWorkflow throws, the item keeps no workflow id, and the earlier status change to
        // FOR_ACTION stays in place.
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

                return null;
            }
        }, AuthenticationUtil.getSystemUserName());

        return wfPath.getId();
    }

    /**
     * Starts the site query workflow for one datalist item and returns the path id. It needs at
     * least one responsible user or group; with no initiators, the caller becomes the initiator.
     */
    private String startSiteQueryNgWorkflow(NodeRef nodeRef) {
        WorkflowDefinition wfDefinition = findWorkflowDefinition(siteQueryNgWorkflowDefinitionName);

        // check if a workflow has been started for this datalist
        checkWorkflowAlreadyStarted(nodeRef);

        Map<QName, Serializable> workflowProps = new HashMap<>();

        // Set the site
        final String siteShortName = siteService.getSiteShortName(nodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
        String initiatorUsers = lyseNodeUtils.getAuthoritiesString(nodeRef, LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_USERS, ContentModel.PROP_USERNAME);
        String initiatorGroups = lyseNodeUtils.getAuthoritiesString(nodeRef, LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_GROUPS, ContentModel.PROP_AUTHORITY_NAME);
        String responsibleUsers = lyseNodeUtils.getAuthoritiesString(nodeRef, LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_USERS, ContentModel.PROP_USERNAME);
        String responsiblerGroups = lyseNodeUtils.getAuthoritiesString(nodeRef, LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_GROUPS, ContentModel.PROP_AUTHORITY_NAME);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Initiator users: %s, initiator groups: %s, resp users: %s, resp groups: %s", initiatorUsers, initiatorGroups, responsibleUsers, responsiblerGroups));
        }

        // If there are no initiator set, add the current user as an initiator
        if (StringUtils.isBlank(initiatorUsers) && StringUtils.isBlank(initiatorGroups)) {
            String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();
            initiatorUsers = currentUser;

            // Add the initiator to the DataList.
            NodeRef currentUserNodeRef = serviceRegistry.getPersonService().getPerson(currentUser);
            // This runs as the calling user, unlike the system-user writes in the
            // measured-quantity path, so the caller needs write access to the item.
            nodeService.createAssociation(nodeRef, currentUserNodeRef, LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_USERS);
        }

        // If there are no responsible set, throw an exception
        if (StringUtils.isBlank(responsibleUsers) && StringUtils.isBlank(responsiblerGroups)) {
            throw new WebScriptException("error.site_query_ng_responsible_is_not_set");
        }

        // custom workflow properties
        workflowProps.put(LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_USERS, initiatorUsers);
        workflowProps.put(LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_GROUPS, initiatorGroups);
        workflowProps.put(LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_USERS, responsibleUsers);
        workflowProps.put(LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_GROUPS, responsiblerGroups);
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
        workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));

        workflowProps.put(LyseModel.PROP_SITE_QUERY_NG_TYPE, datalistItemProperties.get(LyseModel.PROP_SITE_QUERY_NG_TYPE));
        workflowProps.put(LyseModel.PROP_SITE_QUERY_NG_HEADING, datalistItemProperties.get(LyseModel.PROP_SITE_QUERY_NG_HEADING));
        workflowProps.put(LyseModel.PROP_SITE_QUERY_NG_QUERY, datalistItemProperties.get(LyseModel.PROP_SITE_QUERY_NG_QUERY));
        workflowProps.put(LyseModel.PROP_SITE_QUERY_NG_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_SITE_QUERY_NG_DUE_DATE));
        workflowProps.put(LyseModel.PROP_SITE_QUERY_NG_REFERENCE, datalistItemProperties.get(LyseModel.PROP_SITE_QUERY_NG_REFERENCE));
        // The description is put a second time with the same value; the later put simply replaces
        // the first.
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        final ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        // create the package for the workflow instance
        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        final WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        // Unlike the measured-quantity path, the workflow id is written as the calling user, not
        // as the system user.
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        return wfPath.getId();
    }

    /**
     * Starts the civil technical query workflow. It follows the same rules as the site query
     * start: initiators default to the caller, and at least one responsible user or group is
     * required.
     */
    private String startCivilTechnicalQueryWorkflow(NodeRef nodeRef) {
        WorkflowDefinition wfDefinition = findWorkflowDefinition(civilTechnicalQueryWorkflowDefinitionName);

        // check if a workflow has been started for this datalist
        checkWorkflowAlreadyStarted(nodeRef);

        Map<QName, Serializable> workflowProps = new HashMap<>();
        // Set the site
        final String siteShortName = siteService.getSiteShortName(nodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
        String initiatorUsers = lyseNodeUtils.getAuthoritiesString(nodeRef, LyseModel.ASSOC_CIVIL_TQ_INITIATOR_USERS, ContentModel.PROP_USERNAME);
        String initiatorGroups = lyseNodeUtils.getAuthoritiesString(nodeRef, LyseModel.ASSOC_CIVIL_TQ_INITIATOR_GROUPS, ContentModel.PROP_AUTHORITY_NAME);
        String responsibleUsers = lyseNodeUtils.getAuthoritiesString(nodeRef, LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_USERS, ContentModel.PROP_USERNAME);
        String responsiblerGroups = lyseNodeUtils.getAuthoritiesString(nodeRef, LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_GROUPS, ContentModel.PROP_AUTHORITY_NAME);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Initiator users: %s, initiator groups: %s, resp users: %s, resp groups: %s", initiatorUsers, initiatorGroups, responsibleUsers, responsiblerGroups));
        }

        // If there are no initiator set, add the current user as an initiator
        if (StringUtils.isBlank(initiatorUsers) && StringUtils.isBlank(initiatorGroups)) {
            String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();
            initiatorUsers = currentUser;

            // Add the initiator to the DataList.
            NodeRef currentUserNodeRef = serviceRegistry.getPersonService().getPerson(currentUser);
            nodeService.createAssociation(nodeRef, currentUserNodeRef, LyseModel.ASSOC_CIVIL_TQ_INITIATOR_USERS);
        }

        // If there are no responsible set, throw an exception
        if (StringUtils.isBlank(responsibleUsers) && StringUtils.isBlank(responsiblerGroups)) {
            throw new WebScriptException("error.civil_technical_query_responsible_is_not_set");
        }

        // custom workflow properties
        workflowProps.put(LyseModel.ASSOC_CIVIL_TQ_INITIATOR_USERS, initiatorUsers);
        workflowProps.put(LyseModel.ASSOC_CIVIL_TQ_INITIATOR_GROUPS, initiatorGroups);
        workflowProps.put(LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_USERS, responsibleUsers);
        workflowProps.put(LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_GROUPS, responsiblerGroups);
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
        workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));

        workflowProps.put(LyseModel.PROP_CIVIL_TQ_TYPE, datalistItemProperties.get(LyseModel.PROP_CIVIL_TQ_TYPE));
        workflowProps.put(LyseModel.PROP_CIVIL_TQ_HEADING, datalistItemProperties.get(LyseModel.PROP_CIVIL_TQ_HEADING));
        workflowProps.put(LyseModel.PROP_CIVIL_TQ_QUERY, datalistItemProperties.get(LyseModel.PROP_CIVIL_TQ_QUERY));
        workflowProps.put(LyseModel.PROP_CIVIL_TQ_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_CIVIL_TQ_DUE_DATE));
        workflowProps.put(LyseModel.PROP_CIVIL_TQ_REFERENCE, datalistItemProperties.get(LyseModel.PROP_CIVIL_TQ_REFERENCE));
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        final ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        // create the package for the workflow instance
        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        final WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        // This write happens only after the workflow has started, so checkWorkflowAlreadyStarted
        // will refuse any later start for this item.
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        return wfPath.getId();
    }

	/**
	 * Starts the MCC commissioning packages workflow for a datalist item after checking that every
	 * linked MC package is approved and in a workflow, then records the new workflow id on the
	 * item.
	 */
	private String startMCCCommissioningPackagesWorkflow(NodeRef nodeRef) {
		// set workflow definition
		WorkflowDefinition wfDefinition = workflowService.getDefinitionByName(mccCommissioningPackagesWorkflowDefinitionName);

		// cannot start workflow without definition
		if (wfDefinition == null) {
			// The definition name is passed as the message argument so the error names the missing
			// workflow.
			Object[] objs = { mccCommissioningPackagesWorkflowDefinitionName };
			throw new AlfrescoRuntimeException("workflow.not_found", objs);
		}

		// in case workflow id exists cancel
		String workflowId = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		// A stored workflow id means this item already drives a workflow, so a second start is
		// refused before anything is changed.
		if (workflowId != null) {
			throw new WebScriptException("error.datalist_already_has_related_workflow");
		}

		// make sure that MCC packages selected have correct status
		List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);
		// At least one MC package must be linked before commissioning can start.
		if (targetAssocs.isEmpty()) {
			throw new WebScriptException("error.mc_packages_missing");
		} else {
			for (AssociationRef targetAssoc : targetAssocs) {
				NodeRef mcPackage = targetAssoc.getTargetRef();
				String status = (String) nodeService.getProperty(mcPackage, LyseModel.PROP_MCC_PACKAGES_STATUS);
				// A package with no status is let through; only a set status other than mechanical
				// completion approved stops the start.
				if ((status != null) && !status.equals(LyseModel.MCCPackagesStatus.MECHANICAL_COMPLETION_APPROVED.getValue()))
					throw new WebScriptException("MC package: "
							+ (String) nodeService.getProperty(mcPackage, ContentModel.PROP_NAME)
							+ ", has the wrong status: "
							+ lyseNodeUtils.getConstraintLabelFromPropertyDefinition(LyseModel.PROP_MCC_PACKAGES_STATUS, status)
							+ ". It needs to be status: "
							+ lyseNodeUtils.getConstraintLabelFromPropertyDefinition(LyseModel.PROP_MCC_PACKAGES_STATUS,
									LyseModel.MCCPackagesStatus.MECHANICAL_COMPLETION_APPROVED.getValue()));

				// check if there exist a workflow id on the associated MC
				// package
				if (nodeService.getProperty(mcPackage, LyseDatalistModel.PROP_WORKFLOW_ID) == null) {
					// Every linked MC package must already carry its own workflow id, in addition
					// to having the right status.
					throw new WebScriptException("error.mcc_package_not_in_workflow", new Object[] { nodeService.getProperty(mcPackage, ContentModel.PROP_NAME) });
				}

			}
		}

		// set properties for workflow
		final Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();
		// The item's properties are read once and used as the source for the values copied into
		// the workflow.
		final Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
		workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

		workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

		// set some more properties on workflow from the datalist item
		workflowProps.put(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_COMMISSIONING_PACKAGE,
				datalistItemProperties.get(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_COMMISSIONING_PACKAGE));
		workflowProps.put(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_AREA, datalistItemProperties.get(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_AREA));
		workflowProps.put(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_TRIAL_RUN,
				datalistItemProperties.get(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_TRIAL_RUN));
		// The datalist item id is copied so the workflow can refer to the item by that id.
		workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));

		// update status to ready for commissioning
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			// The status is written as system, and the workflow gets the same value, so the item
			// and the new workflow agree from the start.
			@Override
			public Void doWork() throws Exception {
				// update status
				nodeService.setProperty(nodeRef, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS,
						LyseModel.MCCCommissioningPackagesStatus.MECHANICAL_COMPLETION_APPROVED_READY_FOR_COMMISSIONING.getValue());

				// set prop status on wf
				workflowProps.put(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS,
						LyseModel.MCCCommissioningPackagesStatus.MECHANICAL_COMPLETION_APPROVED_READY_FOR_COMMISSIONING.getValue());
				return null;
			}
		});

		// attach and assign all attachments from the datalistItem datalist item
		ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		// All attachments of the item are passed to the workflow as one list.
		workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

		// create new workflowpackage
		final NodeRef workflowPackage = workflowService.createPackage(null);
		// The new package is handed to the workflow in its properties; it is created with no
		// existing container.
		workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

		// pick up mc packages and set on workflow
		targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);
		// Each pass overwrites the same two keys, so when several MC packages are linked only the
		// last one returned by getTargetAssocs ends up in the workflow properties.
		for (AssociationRef assRef : targetAssocs) {
			NodeRef mcPackage = assRef.getTargetRef();
			ActivitiScriptNode scriptNodeUser = new ActivitiScriptNode(mcPackage, serviceRegistry);
			workflowProps.put(LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE, scriptNodeUser);
			workflowProps.put(LyseWorkflowModel.PROP_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE, mcPackage);
		}

		// get site
		String siteShortName = siteService.getSiteShortName(nodeRef);
		// The site short name is also used below to look up the site's MCC company MC role group.
		workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

		// get the site's MCC company MC group
		workflowProps.put(LyseWorkflowModel.PROP_MCC_COMPANY_MC, siteService.getSiteRoleGroup(siteShortName, "SiteMCCCompanyMC"));

		// make attachments undeletable
		setUndeleteableOnAttachments(nodeRef);

		// start workflow session
		final WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

		// add the workflowInstanceId on the current datalist item
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			// The workflow id is written only after the workflow has started, so a failed start
			// leaves the item without an id and it can be started again.
			@Override
			public Void doWork() throws Exception {
				// add workflow id
				nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
				return null;
			}
		});

		// The returned value is the path id, the same value stored on the item.
		return wfPath.getId();
	}

	/**
	 * Starts the MCC packages workflow for a datalist item, sets its status from the FAT flag, and
	 * records the workflow id on the item.
	 */
	private String startMCCPackagesWorkflow(NodeRef nodeRef) {
		// set workflow definition
		WorkflowDefinition wfDefinition = findWorkflowDefinition(mccPackagesWorkflowDefinitionName);

		// cannot start the workflow twice
		checkWorkflowAlreadyStarted(nodeRef);

		// set properties for workflow
		final Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();
		final Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);

		// When FAT is required, a planned FAT date must be set before the workflow can start.
		if ((Boolean) datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_FAT)
				&& datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_FAT_PLANNED) == null) {
			throw new WebScriptException("error.mcc_packages_fat_dates_not_set");
		}

		workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

		workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

		// set some more properties on workflow from the properties node
		workflowProps.put(LyseModel.PROP_MCC_PACKAGES_AREA, datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_AREA));
		workflowProps.put(LyseModel.PROP_MCC_PACKAGES_MC_PACKAGE, datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_PACKAGE));
		workflowProps.put(LyseModel.PROP_MCC_PACKAGES_FAT, datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_FAT));
		workflowProps.put(LyseModel.PROP_MCC_PACKAGES_FAT_PLANNED, datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_FAT_PLANNED));
		workflowProps.put(LyseModel.PROP_MCC_PACKAGES_FAT_FORECAST, datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_FAT_FORECAST));
		workflowProps.put(LyseModel.PROP_MCC_PACKAGES_MC_PLANNED, datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_PLANNED));
		workflowProps.put(LyseModel.PROP_MCC_PACKAGES_MC_FORECAST, datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_FORECAST));
		workflowProps.put(LyseModel.PROP_MCC_PACKAGES_CONTRACT_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_CONTRACT_AS_TEXT));
		workflowProps.put(LyseModel.PROP_MCC_PACKAGES_COMMISSIONING_STATUS,
				datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_COMMISSIONING_STATUS));
		workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));

		// set properties on mcPackage node and wf-props
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				String status;
				// With FAT required the status becomes ready for FAT, otherwise it becomes new;
				// the workflow gets the same value.
				if ((Boolean) datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_FAT)) {
					// if fat-is true, status is ready_for_fat
					nodeService.setProperty(nodeRef, LyseModel.PROP_MCC_PACKAGES_STATUS, LyseModel.MCCPackagesStatus.READY_FOR_FAT.getValue());
					status = LyseModel.MCCPackagesStatus.READY_FOR_FAT.getValue();
				} else {
					// fat is not required so
					// status will be new
					nodeService.setProperty(nodeRef, LyseModel.PROP_MCC_PACKAGES_STATUS, LyseModel.MCCPackagesStatus.NEW.getValue());
					status = LyseModel.MCCPackagesStatus.NEW.getValue();
				}
				// set prop status on wf
				workflowProps.put(LyseModel.PROP_MCC_PACKAGES_STATUS, status);
				return null;
			}
		});

		// attach and assign all attachments from the datalistItem datalist item
		ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

		// create new workflowpackage
		final NodeRef workflowPackage = workflowService.createPackage(null);
		workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

		List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_MCC_PACKAGES_CONTRACT);
		// With several linked contracts, only the last one's display name and candidate group
		// remain in the properties.
		for (AssociationRef assRef : targetAssocs) {
			NodeRef contract = assRef.getTargetRef();
			workflowProps.put(LyseWorkflowModel.PROP_MCC_PACKAGES_CONTRACT, nodeService.getProperty(contract, ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
			// The contract's authority name becomes the candidate group for the workflow's tasks.
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, nodeService.getProperty(contract, ContentModel.PROP_AUTHORITY_NAME));
		}

		// pick up commissioning package and set on workflow
		targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE);
		// Only the last linked commissioning package remains, both as a script node and as a plain
		// node reference.
		for (AssociationRef assRef : targetAssocs) {
			NodeRef commissioningPackage = assRef.getTargetRef();
			ActivitiScriptNode scriptNodeUser = new ActivitiScriptNode(commissioningPackage, serviceRegistry);
			workflowProps.put(LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE, scriptNodeUser);
			workflowProps.put(LyseWorkflowModel.PROP_MCC_PACKAGES_COMMISSIONING_PACKAGE, commissioningPackage);
		}

		// get site
		String siteShortName = siteService.getSiteShortName(nodeRef);
		workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

		// get the site's MCC company MC group
		workflowProps.put(LyseWorkflowModel.PROP_MCC_COMPANY_MC, siteService.getSiteRoleGroup(siteShortName, "SiteMCCCompanyMC"));

		// make attachments undeletable
		setUndeleteableOnAttachments(nodeRef);

		// start workflow session
		final WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

		// set permissions for collaborator
		NodeRef contractGroupRef = getAssociatedNode(nodeRef, LyseModel.ASSOC_MCC_PACKAGES_CONTRACT);
		// The contract group is given SiteCollaborator on the item only when a contract is linked;
		// this happens after the workflow has started.
		if (contractGroupRef != null) {
			// set permissions on mc package node
			permissionService.setPermission(nodeRef,
					(String) nodeService.getProperty(contractGroupRef, ContentModel.PROP_AUTHORITY_NAME),
					"SiteCollaborator", true);
		}
		// add the workflowInstanceId on the current datalist item
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				// add workflow id
				nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
				return null;
			}
		});

		return wfPath.getId();
	}

	/**
	 * Adds the undeletable aspect to each attachment and folder target of the node, running as
	 * system so the caller's own permissions do not block it.
	 */
	private void setUndeleteableOnAttachments(final NodeRef noderef) {
		final List<AssociationRef> attachments = nodeService.getTargetAssocs(noderef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		final List<AssociationRef> folders = nodeService.getTargetAssocs(noderef, ContentModel.TYPE_FOLDER);

		// go through each attachment and folder and set it undeleteable
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {
				for (AssociationRef attachment : attachments) {
					// Nodes that already have the aspect are skipped, so calling this again
					// changes nothing.
					if (!nodeService.hasAspect(attachment.getTargetRef(), ContentModel.ASPECT_UNDELETABLE)) {
						nodeService.addAspect(attachment.getTargetRef(), ContentModel.ASPECT_UNDELETABLE, null);
					}
				}
				for (AssociationRef folder : folders) {
					if (!nodeService.hasAspect(folder.getTargetRef(), ContentModel.ASPECT_UNDELETABLE)) {
						nodeService.addAspect(folder.getTargetRef(), ContentModel.ASPECT_UNDELETABLE, null);
					}
				}
				return null;
			}
		});
	}

    /**
     * Rejects an item whose workflow was already started or that lacks a due date. It requires a
     * responsible user or group, and marks the item's review status as ACTION.
     */
    private String startHseActionListWorkflow(NodeRef nodeRef) {
        // The definition is looked up before any check or write, so an unknown definition name
        // stops the start before the item is touched.
        WorkflowDefinition wfDefinition = findWorkflowDefinition(hseActionWorkflowDefinitionName);

        // Check if workflow already has been started
        checkWorkflowAlreadyStarted(nodeRef);
        
        // Check that due date is set
        isDueDateSet(nodeRef, LyseModel.PROP_HSE_DUE_DATE);

        // Update the status of the hse action item
        nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_ACTION_REVIEW_STATUS, LyseModel.HseActionReviewStatus.ACTION.getValue());
        
        // Prepare data for the workflow
        Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();
        // The site short name of the item is passed so the workflow knows which site the item
        // belongs to.
        String siteShortName = siteService.getSiteShortName(nodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
        // The properties are read after the review status was set, so this map already holds the
        // updated status.
        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
        workflowProps.put(LyseModel.PROP_HSE_HEADING, datalistItemProperties.get(LyseModel.PROP_HSE_HEADING));
        workflowProps.put(LyseModel.PROP_HSE_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_HSE_DESCRIPTION));
        workflowProps.put(LyseModel.PROP_HSE_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_HSE_DUE_DATE));
        workflowProps.put(LyseModel.PROP_HSE_ACTION_MEETING_NOTES, datalistItemProperties.get(LyseModel.PROP_HSE_ACTION_MEETING_NOTES));
        workflowProps.put(LyseModel.PROP_HSE_RESPONSIBLE_USER_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_HSE_RESPONSIBLE_USER_AS_TEXT));
        workflowProps.put(LyseModel.PROP_HSE_RESPONSIBLE_GROUP_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_HSE_RESPONSIBLE_GROUP_AS_TEXT));
        workflowProps.put(LyseModel.PROP_HSE_ACTION_RELEVANT_FOR, datalistItemProperties.get(LyseModel.PROP_HSE_ACTION_RELEVANT_FOR));
        workflowProps.put(LyseModel.PROP_HSE_ACTION_AREA, datalistItemProperties.get(LyseModel.PROP_HSE_ACTION_AREA));
        workflowProps.put(LyseModel.PROP_HSE_ACTION_PURPOSE, datalistItemProperties.get(LyseModel.PROP_HSE_ACTION_PURPOSE));
        workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));
        
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);
        
        // The package contains the content items which are relevant for this workflow instance
        NodeRef workflowPackage = workflowService.createPackage(null);
        // A fresh package is created for every start. It is left empty here, because attachments
        // travel separately in the attachments property.
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);
        
        // Responsible user
        List<AssociationRef> responsibleUserAssocs =  nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_HSE_RESPONSIBLE_USER);
        // Only the first responsible user association is used. The break leaves any further
        // targets out of the workflow, so display name, candidate user and script node always
        // refer to the same user.
        for(AssociationRef responsibleUserAssoc : responsibleUserAssocs) {
            workflowProps.put(LyseWorkflowModel.PROP_HSE_RESPONSIBLE_USER, nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_USERNAME));
        
            // Wrap the getTargetRef() in a ScriptNode
            ActivitiScriptNode scriptNodeUser = new ActivitiScriptNode(responsibleUserAssoc.getTargetRef(), serviceRegistry);
            ((Map) workflowProps).put(LyseModel.ASSOC_HSE_RESPONSIBLE_USER, scriptNodeUser);
            break;
        }
        // If responsible user is not set
        if (CollectionUtils.isEmpty(responsibleUserAssocs)) {
            // An explicit "" rather than an absent key is what the both-empty check below compares
            // against.
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, "");
        }
        
        // Responsible group
        List<AssociationRef> responsibleGroupAssocs =  nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP);
        // Only the first responsible group association is used, for the same reason as the user
        // loop above. The group's authority name becomes the candidate group.
        for(AssociationRef responsibleGroupAssoc : responsibleGroupAssocs) {
            workflowProps.put(LyseWorkflowModel.PROP_HSE_RESPONSIBLE_GROUP, nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_NAME));
        
            // Wrap the getTargetRef() in a ScriptNode
            ActivitiScriptNode scriptNodeGroup = new ActivitiScriptNode(responsibleGroupAssoc.getTargetRef(), serviceRegistry);
            ((Map) workflowProps).put(LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP, scriptNodeGroup);
            break;
        }
        // If responsible group is not set
        if (CollectionUtils.isEmpty(responsibleGroupAssocs)) {
            // An explicit "" rather than an absent key is what the both-empty check below compares
            // against.
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, "");
        }
        
        //Throw exception when both are empty which will show an error message to the user
        if("".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS)) && "".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP))) {
        	throw new WebScriptException("error.hse_actionlist_responsible_is_not_set");
        }
       
        // Start workflow
        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

        // Store the workflow id in a property on the hse action item
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        return wfPath.getId();
    }

    /**
     * Works like the HSE start, but copies the generic text, number, member and group fields. No
     * site name is passed to this workflow.
     */
    private String startGenericActionListWorkflow(NodeRef nodeRef) {

        // The definition is looked up before any check or write, so an unknown definition name
        // stops the start before the item is touched.
        WorkflowDefinition wfDefinition = findWorkflowDefinition(genericActionWorkflowDefinitionName);

        // Check if workflow already has been started
        checkWorkflowAlreadyStarted(nodeRef);

        // Check that due date is set
        isDueDateSet(nodeRef, LyseModel.PROP_GENERIC_ACTION_DUE_DATE);

        // check that action is set
        try {
            // A failure while checking the action property is logged and swallowed, so the
            // workflow still starts without it. Only the due date and responsible checks can stop
            // the start.
            isActionSet(nodeRef, LyseModel.PROP_GENERIC_ACTION_PROPERTY, LyseModel.PROP_GENERIC_TEXT_ACTION_PROPERTY_LABEL);
        } catch (Exception e) {
            LOGGER.warn("Failed to check generic action property before starting workflow, lets start it anyway.");
        }        
        
        // Update the status of the generic action item
        nodeService.setProperty(nodeRef, LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS, LyseModel.GenericActionReviewStatus.ACTION.getValue());

        // Prepare data for the workflow
        Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();
        // The properties are read after the review status was set, so this map already holds the
        // updated status.
        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);

        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
        workflowProps.put(LyseModel.PROP_GENERIC_ACTION_HEADING, datalistItemProperties.get(LyseModel.PROP_GENERIC_ACTION_HEADING));
        workflowProps.put(LyseModel.PROP_GENERIC_ACTION_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_GENERIC_ACTION_DESCRIPTION));
        workflowProps.put(LyseModel.PROP_GENERIC_ACTION_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_GENERIC_ACTION_DUE_DATE));
        workflowProps.put(LyseModel.PROP_ACTION_RESPONSIBLE_USER_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_ACTION_RESPONSIBLE_USER_AS_TEXT));
        workflowProps.put(LyseModel.PROP_ACTION_RESPONSIBLE_GROUP_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_ACTION_RESPONSIBLE_GROUP_AS_TEXT));
        workflowProps.put(LyseModel.PROP_GENERIC_ACTION_PROPERTY, datalistItemProperties.get(LyseModel.PROP_GENERIC_ACTION_PROPERTY));
        
        //Generic custom properties
        workflowProps.put(LyseModel.PROP_GENERIC_TEXT_PROPERTY1, datalistItemProperties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY1));
        workflowProps.put(LyseModel.PROP_GENERIC_TEXT_PROPERTY2, datalistItemProperties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY2));
        workflowProps.put(LyseModel.PROP_GENERIC_TEXT_PROPERTY3, datalistItemProperties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY3));
        workflowProps.put(LyseModel.PROP_GENERIC_TEXT_PROPERTY4, datalistItemProperties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY4));
        workflowProps.put(LyseModel.PROP_GENERIC_TEXT_PROPERTY5, datalistItemProperties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY5));
        workflowProps.put(LyseModel.PROP_GENERIC_TEXT_PROPERTY6, datalistItemProperties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY6));
        workflowProps.put(LyseModel.PROP_GENERIC_TEXT_PROPERTY7, datalistItemProperties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY7));
        workflowProps.put(LyseModel.PROP_GENERIC_TEXT_PROPERTY8, datalistItemProperties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY8));
        workflowProps.put(LyseModel.PROP_GENERIC_TEXT_PROPERTY9, datalistItemProperties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY9));
        workflowProps.put(LyseModel.PROP_GENERIC_TEXT_PROPERTY10, datalistItemProperties.get(LyseModel.PROP_GENERIC_TEXT_PROPERTY10));
        workflowProps.put(LyseModel.PROP_GENERIC_NUMBER_PROPERTY1, datalistItemProperties.get(LyseModel.PROP_GENERIC_NUMBER_PROPERTY1));
        workflowProps.put(LyseModel.PROP_GENERIC_NUMBER_PROPERTY2, datalistItemProperties.get(LyseModel.PROP_GENERIC_NUMBER_PROPERTY2));
        workflowProps.put(LyseModel.PROP_GENERIC_NUMBER_PROPERTY3, datalistItemProperties.get(LyseModel.PROP_GENERIC_NUMBER_PROPERTY3));
        workflowProps.put(LyseModel.PROP_GENERIC_MEMBER1_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_GENERIC_MEMBER1_AS_TEXT));
        workflowProps.put(LyseModel.PROP_GENERIC_MEMBER2_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_GENERIC_MEMBER2_AS_TEXT));
        workflowProps.put(LyseModel.PROP_GENERIC_GROUP1_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_GENERIC_GROUP1_AS_TEXT));
        workflowProps.put(LyseModel.PROP_GENERIC_GROUP2_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_GENERIC_GROUP2_AS_TEXT));
        workflowProps.put(LyseModel.PROP_GENERIC_TEXT_CONCLUSION_PROPERTY, datalistItemProperties.get(LyseModel.PROP_GENERIC_TEXT_CONCLUSION_PROPERTY));
        
        workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);
        
        //generic members
        for (AssociationRef geneicMember1Assoc : nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_GENERIC_MEMBER1)) {
            ActivitiScriptNode scriptNodeMember1 = new ActivitiScriptNode(geneicMember1Assoc.getTargetRef(), serviceRegistry);
            ((Map) workflowProps).put(LyseModel.ASSOC_GENERIC_MEMBER1, scriptNodeMember1);
        }
        
        // As with member1, only the last member2 target is kept when there are several.
        for (AssociationRef geneicMember2Assoc : nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_GENERIC_MEMBER2)) {
            ActivitiScriptNode scriptNodeMember2 = new ActivitiScriptNode(geneicMember2Assoc.getTargetRef(), serviceRegistry);
            ((Map) workflowProps).put(LyseModel.ASSOC_GENERIC_MEMBER2, scriptNodeMember2);
        }
        
        //generic groups
        for (AssociationRef geneicGroup1Assoc : nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_GENERIC_GROUP1)) {
            ActivitiScriptNode scriptNodeGroup1 = new ActivitiScriptNode(geneicGroup1Assoc.getTargetRef(), serviceRegistry);
            ((Map) workflowProps).put(LyseModel.ASSOC_GENERIC_GROUP1, scriptNodeGroup1);
        }
        
        // As with the members, only the last group2 target is kept.
        for (AssociationRef geneicGroup2Assoc : nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_GENERIC_GROUP2)) {
            ActivitiScriptNode scriptNodeGroup2 = new ActivitiScriptNode(geneicGroup2Assoc.getTargetRef(), serviceRegistry);
            ((Map) workflowProps).put(LyseModel.ASSOC_GENERIC_GROUP2, scriptNodeGroup2);
        }
        
        // The package contains the content items which are relevant for this workflow instance
        NodeRef workflowPackage = workflowService.createPackage(null);
        // A fresh package is created for every start. It is left empty here, because attachments
        // travel separately in the attachments property.
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        // Responsible user
        List<AssociationRef> responsibleUserAssocs =  nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_ACTION_RESPONSIBLE_USER);
        // Only the first responsible user association is used. The break keeps display name,
        // candidate user and script node pointing at one target.
        for(AssociationRef responsibleUserAssoc : responsibleUserAssocs) {
            workflowProps.put(LyseWorkflowModel.PROP_ACTION_RESPONSIBLE_USER, nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_USERNAME));
        
            // Wrap the getTargetRef() in a ScriptNode
            ActivitiScriptNode scriptNodeUser = new ActivitiScriptNode(responsibleUserAssoc.getTargetRef(), serviceRegistry);
            ((Map) workflowProps).put(LyseModel.ASSOC_ACTION_RESPONSIBLE_USER, scriptNodeUser);
            break;
        }
        // If responsible user is not set
        if (CollectionUtils.isEmpty(responsibleUserAssocs)) {
            // An explicit "" rather than an absent key is what the both-empty check below compares
            // against.
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, "");
        }
        
        // Responsible group
        List<AssociationRef> responsibleGroupAssocs =  nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_ACTION_RESPONSIBLE_GROUP);
        // Only the first responsible group association is used. The break keeps display name,
        // candidate group and script node pointing at one target.
        for(AssociationRef responsibleGroupAssoc : responsibleGroupAssocs) {
            workflowProps.put(LyseWorkflowModel.PROP_ACTION_RESPONSIBLE_GROUP, nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_NAME));

            // Wrap the getTargetRef() in a ScriptNode
            ActivitiScriptNode scriptNodeGroup = new ActivitiScriptNode(responsibleGroupAssoc.getTargetRef(), serviceRegistry);
            ((Map) workflowProps).put(LyseModel.ASSOC_ACTION_RESPONSIBLE_GROUP, scriptNodeGroup);
            break;
        }
        
        // If responsible group is not set
        if (CollectionUtils.isEmpty(responsibleGroupAssocs)) {
            // An explicit "" rather than an absent key is what the both-empty check below compares
            // against.
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, "");
        }

        //Throw exception when both are empty which will show an error message to the user
        if("".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS)) && "".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP))) {
        	throw new WebScriptException("error.hse_actionlist_responsible_is_not_set");
        }
        
        // Start workflow
        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

        // Store the workflow id in a property on the generic action item
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        return wfPath.getId();
    }

    // The method returns the id of the started workflow path, which is also saved in the item's
    // workflow id property.
    @SuppressWarnings(value = { "unchecked", "rawtypes" })
    private String startCivilActionListWorkflow(NodeRef nodeRef)
    {
        WorkflowDefinition wfDefinition = findWorkflowDefinition(civilActionWorkflowDefinitionName);

        // These checks run before anything is written, so a rejected request leaves the item
        // unchanged up to this point.
        checkWorkflowAlreadyStarted(nodeRef);

        // check if due date is set before starting the civil-action workflow
        isDueDateSet(nodeRef, LyseModel.PROP_HSE_DUE_DATE);

        // The review status is written before the responsible check below, so a throw there
        // happens after this property has already been set.
        nodeService.setProperty(nodeRef, LyseModel.PROP_CIVIL_ACTION_REVIEW_STATUS, LyseModel.CivilActionReviewStatus.ACTION.getValue());

        // set workflow properties
        Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();

        String siteShortName = siteService.getSiteShortName(nodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
        // This properties snapshot is read after the review status update, so it reflects the
        // item's current state.
        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);

        // The datalist item itself goes into the workflow so its tasks can reach back to the item.
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
        workflowProps.put(LyseModel.PROP_HSE_HEADING, datalistItemProperties.get(LyseModel.PROP_HSE_HEADING));
        workflowProps.put(LyseModel.PROP_HSE_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_HSE_DESCRIPTION));
        workflowProps.put(LyseModel.PROP_HSE_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_HSE_DUE_DATE));
        workflowProps.put(LyseModel.PROP_HSE_ACTION_MEETING_NOTES, datalistItemProperties.get(LyseModel.PROP_HSE_ACTION_MEETING_NOTES));
        workflowProps.put(LyseModel.PROP_HSE_RESPONSIBLE_USER_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_HSE_RESPONSIBLE_USER_AS_TEXT));
        workflowProps.put(LyseModel.PROP_HSE_RESPONSIBLE_GROUP_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_HSE_RESPONSIBLE_GROUP_AS_TEXT));
        workflowProps.put(LyseModel.PROP_CIVIL_ACTION_RELEVANT_FOR, datalistItemProperties.get(LyseModel.PROP_CIVIL_ACTION_RELEVANT_FOR));
        workflowProps.put(LyseModel.PROP_CIVIL_ACTION_AREA, datalistItemProperties.get(LyseModel.PROP_CIVIL_ACTION_AREA));
        workflowProps.put(LyseModel.PROP_CIVIL_ACTION_PURPOSE, datalistItemProperties.get(LyseModel.PROP_CIVIL_ACTION_PURPOSE));
        workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));

        // Attachments
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        //TODO: lage eller hente packange?
        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        // RESPONSIBLE USERS (only the first one is used)
        List<AssociationRef> responsibleUserAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_HSE_RESPONSIBLE_USER);
        // Only the first association returned by getTargetAssocs is used; the break leaves any
        // further responsible users ignored. The workflow gets the display name, the username as
        // the candidate, and a script node wrapping the person.
        for (AssociationRef responsibleUserAssoc : responsibleUserAssocs)
        {
            workflowProps.put(LyseWorkflowModel.PROP_HSE_RESPONSIBLE_USER,
                    nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS,
                    nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_USERNAME));
            ActivitiScriptNode scriptNodeUser = new ActivitiScriptNode(responsibleUserAssoc.getTargetRef(), serviceRegistry);
            workflowProps.put(LyseModel.ASSOC_HSE_RESPONSIBLE_USER, scriptNodeUser);
            break;
        }

        // The "" marker is required because the check before starting the workflow compares
        // against "" and not against a missing key.
        if (CollectionUtils.isEmpty(responsibleUserAssocs))
        {
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, "");
        }

        // RESPONSIBLE GROUPS (only the first one is used)
        List<AssociationRef> responsibleGroupAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP);
        // As with users, only the first linked group is used. The authority name, not the display
        // name, becomes the candidate group.
        for (AssociationRef responsibleGroupAssoc : responsibleGroupAssocs)
        {
            workflowProps.put(LyseWorkflowModel.PROP_HSE_RESPONSIBLE_GROUP,
                    nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP,
                    nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_NAME));
            ActivitiScriptNode scriptNodeGroup = new ActivitiScriptNode(responsibleGroupAssoc.getTargetRef(), serviceRegistry);
            workflowProps.put(LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP, scriptNodeGroup);
            break;
        }

        if (CollectionUtils.isEmpty(responsibleGroupAssocs))
        {
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, "");
        }

        // Both candidate keys hold "" only when the item has no responsible association of that
        // kind, so this throws only when neither a user nor a group is linked. If an association
        // exists but its username or authority name is null, null is stored instead of "", and
        // this check does not throw.
        if ("".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS)) && "".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP)))
        {
            throw new WebScriptException("error.civil_actionlist_responsible_is_not_set");
        }

        // The returned path id is stored on the item and also returned. A second call on the same
        // item is meant to be caught by checkWorkflowAlreadyStarted.
        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        //TODO: should we check if wfpath is null or not?

        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        return wfPath.getId();
    }

    // This mirrors the civil-action start but uses MCC properties and associations, and it also
    // requires non-blank meeting notes.
    @SuppressWarnings(value = { "unchecked", "rawtypes" })
    private String startMccActionListWorkflow(NodeRef nodeRef)
    {
        WorkflowDefinition wfDefinition = findWorkflowDefinition(mccActionWorkflowDefinitionName);

        // The definition is resolved and the item is checked for a running workflow before any
        // validation of its content.
        checkWorkflowAlreadyStarted(nodeRef);

        // check if due date is set before starting the MCC-action workflow
        isDueDateSet(nodeRef, LyseModel.PROP_MCC_DUE_DATE);
        String meetingNotes = (String) nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_ACTION_MEETING_NOTES);


        // isBlank rejects null, empty and whitespace-only notes. Meeting notes are required only
        // for MCC actions and are not checked in the civil-action path.
        if (StringUtils.isBlank(meetingNotes))
        {
            throw new WebScriptException("error.missing_meetingNotes");
        }

        // As in the civil path, this write happens before the responsible check, which can still
        // throw afterwards.
        nodeService.setProperty(nodeRef, LyseModel.PROP_MCC_ACTION_REVIEW_STATUS, LyseModel.HseActionReviewStatus.ACTION.getValue());

        // set workflow properties
        Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();

        String siteShortName = siteService.getSiteShortName(nodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);

        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
        workflowProps.put(LyseModel.PROP_MCC_HEADING, datalistItemProperties.get(LyseModel.PROP_MCC_HEADING));
        workflowProps.put(LyseModel.PROP_MCC_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_MCC_DESCRIPTION));
        workflowProps.put(LyseModel.PROP_MCC_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_MCC_DUE_DATE));
        workflowProps.put(LyseModel.PROP_MCC_ACTION_MEETING_NOTES, datalistItemProperties.get(LyseModel.PROP_MCC_ACTION_MEETING_NOTES));
        workflowProps.put(LyseModel.PROP_MCC_RESPONSIBLE_USER_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_MCC_RESPONSIBLE_USER_AS_TEXT));
        workflowProps.put(LyseModel.PROP_MCC_RESPONSIBLE_GROUP_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_MCC_RESPONSIBLE_GROUP_AS_TEXT));
        workflowProps.put(LyseModel.PROP_MCC_ACTION_RELEVANT_FOR, datalistItemProperties.get(LyseModel.PROP_MCC_ACTION_RELEVANT_FOR));
        workflowProps.put(LyseModel.PROP_MCC_ACTION_AREA, datalistItemProperties.get(LyseModel.PROP_MCC_ACTION_AREA));
        workflowProps.put(LyseModel.PROP_MCC_ACTION_PURPOSE, datalistItemProperties.get(LyseModel.PROP_MCC_ACTION_PURPOSE));
        workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));

        // Attachments
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        //TODO: lage eller hente packange?
        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        // RESPONSIBLE USERS (only the first one is used)
        List<AssociationRef> responsibleUserAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_MCC_RESPONSIBLE_USER);
        // Only the first MCC responsible user is used, and the break skips the rest. Its username
        // becomes the shared candidate-users key that the check before start reads.
        for (AssociationRef responsibleUserAssoc : responsibleUserAssocs)
        {
            workflowProps.put(LyseWorkflowModel.PROP_MCC_RESPONSIBLE_USER,
                    nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS,
                    nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_USERNAME));
            ActivitiScriptNode scriptNodeUser = new ActivitiScriptNode(responsibleUserAssoc.getTargetRef(), serviceRegistry);
            workflowProps.put(LyseModel.ASSOC_MCC_RESPONSIBLE_USER, scriptNodeUser);
            break;
        }

        // An empty "" marks that no user is linked. The combined check below depends on this exact
        // value.
        if (CollectionUtils.isEmpty(responsibleUserAssocs))
        {
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, "");
        }

        // RESPONSIBLE GROUPS (only the first one is used)
        List<AssociationRef> responsibleGroupAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_MCC_RESPONSIBLE_GROUP);
        // Only the first MCC responsible group is used, and its authority name becomes the
        // candidate group.
        for (AssociationRef responsibleGroupAssoc : responsibleGroupAssocs)
        {
            workflowProps.put(LyseWorkflowModel.PROP_MCC_RESPONSIBLE_GROUP,
                    nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP,
                    nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_NAME));
            ActivitiScriptNode scriptNodeGroup = new ActivitiScriptNode(responsibleGroupAssoc.getTargetRef(), serviceRegistry);
            workflowProps.put(LyseModel.ASSOC_MCC_RESPONSIBLE_GROUP, scriptNodeGroup);
            break;
        }

        if (CollectionUtils.isEmpty(responsibleGroupAssocs))
        {
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, "");
        }

        // The workflow starts only if at least one of the user or group candidates was set from an
        // association.
        if ("".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS)) && "".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP)))
        {
            throw new WebScriptException("error.hse_actionlist_responsible_is_not_set");
        }

        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        //TODO: should we check if wfpath is null or not?

        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        return wfPath.getId();
    }

	/**
	 * Starts the action with project workflow for a datalist item.
	 * 
	 * @param nodeRef - action with project datalist node
	 * @return the id of the started workflow path
	 */
	private String startActionWithProjectListWorkflow(NodeRef nodeRef) {
		WorkflowDefinition wfDefinition = workflowService.getDefinitionByName(actionWithProjectWorkflowDefinitionName);
		
		if (wfDefinition == null) {
			Object[] objs = { actionWithProjectWorkflowDefinitionName };
			throw new AlfrescoRuntimeException("workflow.not_found", objs);
		}
		
		String workflowId = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		
		// A stored workflow id means a workflow was already started for this item, so a second
		// start is refused.
		if(workflowId!=null){
			throw new WebScriptException("error.datalist_already_has_related_workflow");
		}
		
		Date dueDate=(Date) nodeService.getProperty(nodeRef, LyseModel.PROP_ACTION_WITH_PROJECT_DUE_DATE);
		
		/*
		 * Due date property must be set by the user before starting the workflow
		 */
		if(dueDate==null){
			throw new WebScriptException ("error.missing_due_date");
		}
		else {
			Serializable it=nodeService.getProperty(nodeRef, LyseModel.PROP_ACTION_WITH_PROJECT_MEETING_NOTES);
			// Meeting notes must be non-blank; null, empty and whitespace-only values are all
			// rejected.
			if (StringUtils.isBlank((String)it)){
				throw new WebScriptException ("error.missing_meetingNotes");
			}
			// The review status is set before the workflow starts, so if a later check throws,
			// this change is only undone if the transaction rolls back.
			nodeService.setProperty(nodeRef, LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS, LyseModel.ActionWithProjectReviewStatus.ACTION.getValue());
		}
		
		// A map to collect workflow task variables
		Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();
		
		// The site short name is passed so the workflow knows which site the item belongs to.
		String siteShortName=siteService.getSiteShortName(nodeRef);
		workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
		Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
		
		//Assoc to related Action with Project datalist item
		workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
		//The datalist item description
		workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
		
		

		workflowProps.put(LyseModel.PROP_ACTION_WITH_PROJECT_HEADING, datalistItemProperties.get(LyseModel.PROP_ACTION_WITH_PROJECT_HEADING));
		workflowProps.put(LyseModel.PROP_ACTION_WITH_PROJECT_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_ACTION_WITH_PROJECT_DESCRIPTION));
		workflowProps.put(LyseModel.PROP_ACTION_WITH_PROJECT_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_ACTION_WITH_PROJECT_DUE_DATE));
		workflowProps.put(LyseModel.PROP_ACTION_WITH_PROJECT_MEETING_NOTES, datalistItemProperties.get(LyseModel.PROP_ACTION_WITH_PROJECT_MEETING_NOTES));
		workflowProps.put(LyseModel.PROP_ACTION_WITH_PROJECT_RESPONSIBLE_USER_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_ACTION_WITH_PROJECT_RESPONSIBLE_USER_AS_TEXT));
		workflowProps.put(LyseModel.PROP_ACTION_WITH_PROJECT_AREA, datalistItemProperties.get(LyseModel.PROP_ACTION_WITH_PROJECT_AREA));
		workflowProps.put(LyseModel.PROP_ACTION_WITH_PROJECT_PROJECT, datalistItemProperties.get(LyseModel.PROP_ACTION_WITH_PROJECT_PROJECT));
		workflowProps.put(LyseModel.PROP_ACTION_WITH_PROJECT_PURPOSE, datalistItemProperties.get(LyseModel.PROP_ACTION_WITH_PROJECT_PURPOSE));
		workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));
		
		//Assoc to attachment(s) on the action with project datalist item
		ArrayList<NodeRef> nodeList= getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);
		
		// A new, empty workflow package is created for every start; no content is added to it
		// here.
		NodeRef workflowPackage = workflowService.createPackage(null);
		workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);
		
		List<AssociationRef> responsibleUserAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_ACTION_WITH_PROJECT_RESPONSIBLE_USER);
		// only the first responsible user is used
		for (AssociationRef responsibleUserAssoc : responsibleUserAssocs) {
			//display name of the responsible user
			workflowProps.put(LyseWorkflowModel.PROP_ACTION_WITH_PROJECT_RESPONSIBLE_USER, nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
			//the responsible user's username to be passed as variable in the workflow
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_USERNAME));
			//pass the responsible user as a workflow variable
			ActivitiScriptNode scriptNodeUser = new ActivitiScriptNode(responsibleUserAssoc.getTargetRef(), serviceRegistry);
			((Map) workflowProps).put(LyseModel.ASSOC_ACTION_WITH_PROJECT_RESPONSIBLE_USER, scriptNodeUser);
			// The loop body runs at most once, so only the first responsible user association is
			// used; further associations are ignored.
			break;
		}
		
		// With no responsible user the candidate users variable is set to an empty string rather
		// than left out, so the empty check below can compare against "".
		if(CollectionUtils.isEmpty(responsibleUserAssocs)){
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, "");
		}
		
		// This workflow has no responsible group, so the candidate group is always empty and the
		// start depends only on a responsible user being set.
		workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, "");
	
		/**
		 * Fail safe: both group and user are empty
		 */
		if("".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS)) && "".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP))){
			// Both candidates are empty exactly when no responsible user association exists, so
			// this rejects items with no responsible user.
			throw new WebScriptException("error.hse_actionlist_responsible_is_not_set");
		}
		
		WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
		// The path id is stored on the item so that a later start attempt sees it and is refused.
		nodeService.setProperty(nodeRef,LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
		
		return wfPath.getId();
	}

	/**
	 * Starts the site query workflow for a datalist item.
	 * 
	 * @param nodeRef - site query datalist node
	 * @return the id of the started workflow path
	 */
private String startSiteQueryWorkflow(NodeRef nodeRef) {
		
		WorkflowDefinition wfDefinition = workflowService.getDefinitionByName(siteQueryWorkflowDefinitionName);
		
		if (wfDefinition == null) {
			Object[] objs = { siteQueryWorkflowDefinitionName };
			throw new AlfrescoRuntimeException("workflow.not_found", objs);
		}
		
		String workflowId = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
	
		// A stored workflow id means a workflow was already started for this item, so a second
		// start is refused.
		if(workflowId!=null){
			throw new WebScriptException("error.datalist_already_has_related_workflow");
		}
		
		Date dueDate=(Date) nodeService.getProperty(nodeRef, LyseModel.PROP_SITE_QUERY_DUE_DATE);
		
		/*
		 * Due date property must be set by the user before starting the workflow
		 */
		if(dueDate==null){
			throw new WebScriptException ("error.missing_due_date");
		}
		else {
			Serializable it=nodeService.getProperty(nodeRef, LyseModel.PROP_SITE_QUERY_MEETING_NOTES);
			// Meeting notes must be non-blank; null, empty and whitespace-only values are all
			// rejected.
			if (StringUtils.isBlank((String)it)){
				throw new WebScriptException ("error.missing_meetingNotes");
			}
			
			// The status is set before the workflow starts, so if a later check throws, this
			// change is only undone if the transaction rolls back.
			nodeService.setProperty(nodeRef, LyseModel.PROP_SITE_QUERY_STATUS, LyseModel.HseActionReviewStatus.ACTION.getValue());
		}
		
		// a map to collect workflow task variables
		Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();
		
		// The site short name is passed so the workflow knows which site the item belongs to.
		String siteShortName=siteService.getSiteShortName(nodeRef);
		workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
		Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
		
		workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM,nodeRef);
		workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
		workflowProps.put(LyseModel.PROP_SITE_QUERY_HEADING, datalistItemProperties.get(LyseModel.PROP_SITE_QUERY_HEADING));
		workflowProps.put(LyseModel.PROP_SITE_QUERY_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_SITE_QUERY_DESCRIPTION));
		workflowProps.put(LyseModel.PROP_SITE_QUERY_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_SITE_QUERY_DUE_DATE));
		workflowProps.put(LyseModel.PROP_SITE_QUERY_MEETING_NOTES, datalistItemProperties.get(LyseModel.PROP_SITE_QUERY_MEETING_NOTES));
		workflowProps.put(LyseModel.PROP_SITE_QUERY_RESPONSIBLE_USER_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_SITE_QUERY_RESPONSIBLE_USER_AS_TEXT));
		workflowProps.put(LyseModel.PROP_SITE_QUERY_RESPONSIBLE_GROUP_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_SITE_QUERY_RESPONSIBLE_GROUP_AS_TEXT));
		workflowProps.put(LyseModel.PROP_SITE_QUERY_RELEVANT_FOR, datalistItemProperties.get(LyseModel.PROP_SITE_QUERY_RELEVANT_FOR));
		workflowProps.put(LyseModel.PROP_SITE_QUERY_AREA, datalistItemProperties.get(LyseModel.PROP_SITE_QUERY_AREA));
		workflowProps.put(LyseModel.PROP_SITE_QUERY_PURPOSE, datalistItemProperties.get(LyseModel.PROP_SITE_QUERY_PURPOSE));
		workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));
		
		//Assoc to attachment(s) on the site query datalist item
		ArrayList<NodeRef> nodeList= getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);
	
		NodeRef workflowPackage = workflowService.createPackage(null);
		workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);
		
		List<AssociationRef> responsibleUserAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_SITE_QUERY_RESPONSIBLE_USER);
		// only the first responsible user is used
		for (AssociationRef responsibleUserAssoc : responsibleUserAssocs) {
			//populate workflow with responsible user of the action point
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_USERNAME));
			//pass the responsible user as a workflow variable
			ActivitiScriptNode scriptNodeUser = new ActivitiScriptNode(responsibleUserAssoc.getTargetRef(), serviceRegistry);
			((Map) workflowProps).put(LyseModel.ASSOC_SITE_QUERY_RESPONSIBLE_USER, scriptNodeUser);
			// Only the first responsible user association is used; the loop stops after one pass.
			break;
		}
		
		// An empty string stands for "no responsible user" so the combined check further down can
		// test for "".
		if(CollectionUtils.isEmpty(responsibleUserAssocs)){
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, "");
		}
		
		List<AssociationRef> responsibleGroupAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_SITE_QUERY_RESPONSIBLE_GROUP);
		// only the first responsible group is used
		for (AssociationRef responsibleGroupAssoc : responsibleGroupAssocs) {
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, (nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_NAME)));
			//pass the responsible group as a workflow variable
			ActivitiScriptNode scriptNodeGroup = new ActivitiScriptNode(responsibleGroupAssoc.getTargetRef(), serviceRegistry);
			((Map) workflowProps).put(LyseModel.ASSOC_SITE_QUERY_RESPONSIBLE_GROUP, scriptNodeGroup);
			// Only the first responsible group association is used; the loop stops after one pass.
			break;
		}
		
		// An empty string stands for "no responsible group" so the combined check further down can
		// test for "".
		if(CollectionUtils.isEmpty(responsibleGroupAssocs)){
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, "");
		}
		
		/**
		 * Fail safe: both group and user are empty
		 */
		if("".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS)) && "".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP))){
			// Rejects the item only when both the user and the group association are missing;
			// either one alone is enough to start the workflow.
			throw new WebScriptException("error.hse_actionlist_responsible_is_not_set");
		}
		
		WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
		// The path id is stored on the item so that a later start attempt sees it and is refused.
		nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
		return wfPath.getId();
}

	/**
	 * Starts the risk reducing measures workflow for a datalist item and returns the id of the
	 * started workflow path. Unlike the other start methods, it can be run again for an item that
	 * already has a workflow, as long as its status is IDENTIFIED RISK.
	 */
	private String startRiskReducingMeasuresListWorkflow(NodeRef nodeRef) {
		
		String workflowId = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		/*
		 * If a workflow id is set, a new workflow may only be started while the status is IDENTIFIED RISK.
		 */
		if(workflowId!=null){
			Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
			// Once a workflow id is stored, a restart is allowed only while the item is back at
			// IDENTIFIED RISK; any other status means a workflow is still tied to it. The status
			// property is read without a null check, so an item with a workflow id but no status
			// fails here.
			if (!datalistItemProperties.get(LyseModel.PROP_RRM_STATUS).equals(LyseModel.RiskReducingMeasuresStatus.IDENTIFIED_RISK.getValue())){
				throw new WebScriptException("error.datalist_already_has_related_workflow");
			}
		}
		
		// The status is set to FOR_ACTION before the definition lookup and the due date and
		// responsible checks below, so if any of them throws in the same transaction, the status
		// change is only undone if that transaction rolls back.
		nodeService.setProperty(nodeRef,LyseModel.PROP_RRM_STATUS, LyseModel.RiskReducingMeasuresStatus.FOR_ACTION.getValue());

		WorkflowDefinition wfDefinition = findWorkflowDefinition(riskReducingMeasuresWorkflowDefinitionName);
		
		// A map to collect workflow task variables
		Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();

		Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
		
		//ensure that due date is set
		isDueDateSet(nodeRef, LyseModel.PROP_HSE_DUE_DATE);

		//ensure that HSE responsible user or group is set
		if(getAssociatedNodes(nodeRef, LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP).isEmpty() && getAssociatedNodes(nodeRef, LyseModel.ASSOC_HSE_RESPONSIBLE_USER).isEmpty()) {
			throw new WebScriptException("error.hse_responsible_is_not_set");
		}


		workflowProps.put(LyseWorkflowModel.SITE, siteService.getSiteShortName(nodeRef));
		workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
		workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
		
		workflowProps.put(ContentModel.PROP_CREATED, datalistItemProperties.get(ContentModel.PROP_CREATED));
		workflowProps.put(LyseModel.PROP_RRM_PHASE, datalistItemProperties.get(LyseModel.PROP_RRM_PHASE));
		workflowProps.put(LyseModel.PROP_RRM_AREA, datalistItemProperties.get(LyseModel.PROP_RRM_AREA));
		workflowProps.put(LyseModel.PROP_RRM_CATEGORY, datalistItemProperties.get(LyseModel.PROP_RRM_CATEGORY));
		workflowProps.put(LyseModel.PROP_RRM_RISK_SHA, datalistItemProperties.get(LyseModel.PROP_RRM_RISK_SHA));
		workflowProps.put(LyseModel.PROP_HSE_HEADING, datalistItemProperties.get(LyseModel.PROP_HSE_HEADING));
		workflowProps.put(LyseModel.PROP_HSE_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_HSE_DESCRIPTION));
		workflowProps.put(LyseModel.PROP_RRM_IDENTIFIED_RISK, datalistItemProperties.get(LyseModel.PROP_RRM_IDENTIFIED_RISK));
		workflowProps.put(LyseModel.PROP_RRM_RISK_REDUCING_MEASURES, datalistItemProperties.get(LyseModel.PROP_RRM_RISK_REDUCING_MEASURES));
		workflowProps.put(LyseModel.PROP_HSE_ACTION_MEETING_NOTES, datalistItemProperties.get(LyseModel.PROP_HSE_ACTION_MEETING_NOTES));
		workflowProps.put(LyseModel.PROP_HSE_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_HSE_DUE_DATE));
		// The same key was already put above, so this line has no further effect.
		workflowProps.put(LyseModel.PROP_RRM_RISK_SHA, datalistItemProperties.get(LyseModel.PROP_RRM_RISK_SHA));
		workflowProps.put(LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP, getAssociatedNodes(nodeRef, LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP));
		workflowProps.put(LyseModel.ASSOC_HSE_RESPONSIBLE_USER, getAssociatedNodes(nodeRef, LyseModel.ASSOC_HSE_RESPONSIBLE_USER));
		workflowProps.put(LyseModel.ASSOC_RRM_RELEVANT_FOR, getAssociatedNodes(nodeRef, LyseModel.ASSOC_RRM_RELEVANT_FOR));
		workflowProps.put(LyseModel.ASSOC_RRM_RISK_ASSESSMENT_REPORT, getAssociatedNode(nodeRef, LyseModel.ASSOC_RRM_RISK_ASSESSMENT_REPORT));
		workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));

		//Assoc to attachment(s)
		workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS,getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS));
		workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowService.createPackage(null));

		WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
		// The path id is stored on the item; a later start is then allowed only while the status
		// is IDENTIFIED RISK.
		nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
		return wfPath.getId();
	}

    /**
     * Throws rather than returning a flag; the name reads as a query but only a non-null date
     * passes.
     */
    private void isDueDateSet(NodeRef nodeRef, QName dueDateQName)
    {
        Date dueDate = (Date) nodeService.getProperty(nodeRef, dueDateQName);

        if (dueDate == null)
        {
            throw new WebScriptException("error.missing_due_date");
        }
    }

    private void isActionSet(NodeRef nodeRef, QName actionQName, QName actionLabelQName) throws IOException, TikaException, SAXException
    {
        // The action label lives on the datalist holding the item, so it is read from the primary
        // parent.
        NodeRef datalistParent = nodeService.getPrimaryParent(nodeRef).getParentRef();

        String actionLabel = (String) nodeService.getProperty(datalistParent, actionLabelQName);
        String action = (String) nodeService.getProperty(nodeRef, actionQName);

        // Empty HTML counts as missing, so markup with no text is rejected like a null value.
        if (LyseStringUtils.isEmptyHtml(action))
        {
            throw new WebScriptException("error.missing_generic_action_property", new Object[]{actionLabel});
        }
    }

    private String startQaListWorkflow(NodeRef nodeRef)
    {
        // Runs first so that a repeated start fails before any property on the item changes.
        checkWorkflowAlreadyStarted(nodeRef);

        Date agreedDate = (Date) nodeService.getProperty(nodeRef, LyseModel.PROP_QA_AGREED_DATE);

        // Agreed date is checked before the due date, so with both missing only the agreed-date
        // error is reported.
        if (agreedDate == null)
        {
            throw new WebScriptException("error.missing_agreed_date");
        }

        isDueDateSet(nodeRef, LyseModel.PROP_QA_DUE_DATE);

        // Update QA Status
        nodeService.setProperty(nodeRef, LyseModel.PROP_QA_REVIEW_STATUS, LyseModel.QAReviewStatus.FOR_ACTION.getValue());

        WorkflowDefinition wfDefinition = findWorkflowDefinition(qaListWorkflowDefinitionName);

        Map<QName, Serializable> workflowProps = new HashMap<>();

        String siteShortName = siteService.getSiteShortName(nodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        // Values are copied as they are now; later edits to the item do not reach the running
        // process.
        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        workflowProps.put(LyseModel.PROP_QA_ACTIVITY_TYPE, datalistItemProperties.get(LyseModel.PROP_QA_ACTIVITY_TYPE));
        workflowProps.put(LyseModel.PROP_QA_HEADING, datalistItemProperties.get(LyseModel.PROP_QA_HEADING));
        workflowProps.put(LyseModel.PROP_QA_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_QA_DESCRIPTION));
        workflowProps.put(LyseModel.PROP_QA_DURATION, datalistItemProperties.get(LyseModel.PROP_QA_DURATION));
        workflowProps.put(LyseModel.PROP_QA_LOCATION, datalistItemProperties.get(LyseModel.PROP_QA_LOCATION));
        workflowProps.put(LyseModel.PROP_QA_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_QA_DUE_DATE));
        workflowProps.put(LyseModel.PROP_QA_AGREED_DATE, datalistItemProperties.get(LyseModel.PROP_QA_AGREED_DATE));

        // Pick property array of task attachment and set as workflow parameter
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        // A fresh package per start; nothing is added to it here.
        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        // Only the first responsible authority is used
        List<AssociationRef> responsibleAssocs = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_QA_RESPONSIBLE);
        // The loop breaks after the first target, so association order decides the responsible;
        // with none, neither the responsible nor the candidate group is set.
        for (AssociationRef responsibleAssoc : responsibleAssocs)
        {
            workflowProps.put(LyseWorkflowModel.PROP_QALIST_RESPONSIBLE, nodeService.getProperty(responsibleAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, nodeService.getProperty(responsibleAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_NAME));
            break;
        }

        SiteInfo site = siteService.getSite(nodeRef);
        // getSite returns the site the item lives in; an item outside any site would fail here on
        // site.getShortName().
        String companyRepGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyRep");
        workflowProps.put(LyseWorkflowModel.COMPANY_GROUP_REP, companyRepGroup);

        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

        // Persist workflow ID
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        return wfPath.getId();
    }

    /**
     * Fails with workflow.not_found and the name as argument when no deployed definition has that
     * name.
     */
    private WorkflowDefinition findWorkflowDefinition(String workflowDefinitionName)
    {
        // Lookup workflow definition
        WorkflowDefinition wfDefinition = workflowService.getDefinitionByName(workflowDefinitionName);
        if(wfDefinition == null)
        {
            Object[] objs = new Object[] {workflowDefinitionName};
            throw new AlfrescoRuntimeException("workflow.not_found", objs);
        }

        return wfDefinition;
    }

    private String startPunchlistWorkflow(NodeRef nodeRef)
    {
        checkWorkflowAlreadyStarted(nodeRef);

        // The status is set before the definition lookup, so a missing definition still leaves
        // FOR_ACTION on the item.
        nodeService.setProperty(nodeRef, LyseModel.PROP_PUNCH_REVIEW_STATUS, LyseModel.PunchReviewStatus.FOR_ACTION.getValue());

        WorkflowDefinition wfDefinition = findWorkflowDefinition(punchlistWorkflowDefinitionName);

        Map<QName, Serializable> workflowProps = new HashMap<>();

        String siteShortName = siteService.getSiteShortName(nodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        workflowProps.put(LyseModel.PROP_PUNCH_CATEGORY, datalistItemProperties.get(LyseModel.PROP_PUNCH_CATEGORY));
        workflowProps.put(LyseModel.PROP_PUNCH_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_PUNCH_DESCRIPTION));
        workflowProps.put(LyseModel.PROP_PUNCH_MC_PACKAGE, datalistItemProperties.get(LyseModel.PROP_PUNCH_MC_PACKAGE));
        workflowProps.put(LyseModel.PROP_PUNCH_TYPE, datalistItemProperties.get(LyseModel.PROP_PUNCH_TYPE));
        workflowProps.put(LyseModel.PROP_PUNCH_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_PUNCH_DUE_DATE));
        workflowProps.put(LyseModel.PROP_PUNCH_MC_PACKAGE_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_PUNCH_MC_PACKAGE_AS_TEXT));
        workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));

        // Pick property array of task attachment and set as workflow parameter
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        SiteInfo site = siteService.getSite(nodeRef);
        // Punchlists go to the commissioning role groups, unlike QA, which uses SiteCompanyRep.
        String companyRepGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyComm");
        String contractorRepGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorComm");
        workflowProps.put(LyseWorkflowModel.COMPANY_GROUP_REP, companyRepGroup);
        workflowProps.put(LyseWorkflowModel.CONTRACTOR_GROUP_REP, contractorRepGroup);

        // Add MC package as script node and as node reference
        List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_PUNCH_MC_PACKAGE);
        // The MC package goes in twice: as a script node for process scripts and as a plain
        // NodeRef for the punchlist property.
        for(AssociationRef assRef : targetAssocs)
        {
            NodeRef mcPackage = assRef.getTargetRef();
            ActivitiScriptNode scriptNode = new ActivitiScriptNode(mcPackage, serviceRegistry);

            ((Map) workflowProps).put(LyseModel.ASSOC_PUNCH_MC_PACKAGE, scriptNode);
            workflowProps.put(LyseWorkflowModel.PROP_PUNCHLIST_MC_PACKAGE, mcPackage);
        }

        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

        // Persist workflow ID
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        return wfPath.getId();
    }

    private String startIssuepunchlistWorkflow(NodeRef nodeRef)
    {
        checkWorkflowAlreadyStarted(nodeRef);

        // The status is set before the definition lookup, so a missing definition still leaves
        // FOR_ACTION on the item.
        nodeService.setProperty(nodeRef, LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS, LyseModel.IssuePunchReviewStatus.FOR_ACTION.getValue());

        WorkflowDefinition wfDefinition = findWorkflowDefinition(issuepunchlistWorkflowDefinitionName);

        Map<QName, Serializable> workflowProps = new HashMap<>();

        String siteShortName = siteService.getSiteShortName(nodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        workflowProps.put(LyseModel.PROP_ISSUEPUNCH_CATEGORY, datalistItemProperties.get(LyseModel.PROP_ISSUEPUNCH_CATEGORY));
        workflowProps.put(LyseModel.PROP_ISSUEPUNCH_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_ISSUEPUNCH_DESCRIPTION));
        workflowProps.put(LyseModel.PROP_ISSUEPUNCH_MC_PACKAGE, datalistItemProperties.get(LyseModel.PROP_ISSUEPUNCH_MC_PACKAGE));
        workflowProps.put(LyseModel.PROP_ISSUEPUNCH_TYPE, datalistItemProperties.get(LyseModel.PROP_ISSUEPUNCH_TYPE));
        workflowProps.put(LyseModel.PROP_ISSUEPUNCH_TITLE, datalistItemProperties.get(LyseModel.PROP_ISSUEPUNCH_TITLE));
        workflowProps.put(LyseModel.PROP_ISSUEPUNCH_REF, datalistItemProperties.get(LyseModel.PROP_ISSUEPUNCH_REF));
        workflowProps.put(LyseModel.PROP_ISSUEPUNCH_PRIORITY, datalistItemProperties.get(LyseModel.PROP_ISSUEPUNCH_PRIORITY));
        workflowProps.put(LyseModel.PROP_ISSUEPUNCH_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_ISSUEPUNCH_DUE_DATE));

        // Pick property array of task attachment and set as workflow parameter
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        SiteInfo site = siteService.getSite(nodeRef);
        String companyRepGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyComm");
        String contractorRepGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorComm");
        workflowProps.put(LyseWorkflowModel.COMPANY_GROUP_REP, companyRepGroup);
        workflowProps.put(LyseWorkflowModel.CONTRACTOR_GROUP_REP, contractorRepGroup);

        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

        // Persist workflow ID
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        return wfPath.getId();
    }

    private String startUnosysFeedbackWorkflow(NodeRef nodeRef)
    {
        checkWorkflowAlreadyStarted(nodeRef);

        // The status is written before the definition lookup and the group checks, so a later
        // failure leaves NEW on the item.
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_USER_FEEDBACK_STATUS, LyseDatalistModel.FeedbackStatus.NEW.getValue());

        WorkflowDefinition wfDefinition = findWorkflowDefinition(feedbackWorkflowDefinitionName);

        String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();
        SiteInfo site = siteService.getSite(nodeRef);
        String originatorGroupRep = "";

        // Company membership is checked first, so a user in both company and contractor groups is
        // routed to the company rep group.
        if (projectService.isCompanyUser(currentUser, site.getShortName()))
        {
            originatorGroupRep = projectService.getCompanyRepGroup(site.getShortName());
        } else if (projectService.isContractorUser(currentUser, site.getShortName()))
        {
            originatorGroupRep = projectService.getContractorRepGroup(site.getShortName());
        } else
        {
            // A user in neither group cannot start feedback; the status set above is already
            // written when this throws.
            throw new  AlfrescoRuntimeException("error.usernotingroup");
        }

        Map<QName, Serializable> workflowProps = new HashMap<>();

        String siteShortName = siteService.getSiteShortName(nodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        workflowProps.put(LyseDatalistModel.PROP_USER_FEEDBACK_TITLE, datalistItemProperties.get(LyseDatalistModel.PROP_USER_FEEDBACK_TITLE));
        workflowProps.put(LyseDatalistModel.PROP_USER_FEEDBACK_DESCRIPTION, datalistItemProperties.get(LyseDatalistModel.PROP_USER_FEEDBACK_DESCRIPTION));
        workflowProps.put(LyseDatalistModel.PROP_USER_FEEDBACK_COMPANY_REPLY, datalistItemProperties.get(LyseDatalistModel.PROP_USER_FEEDBACK_COMPANY_REPLY));
        // This copies the status read after NEW was written, so the process starts with NEW.
        workflowProps.put(LyseDatalistModel.PROP_USER_FEEDBACK_STATUS, datalistItemProperties.get(LyseDatalistModel.PROP_USER_FEEDBACK_STATUS));

        // The feedback administrator group comes from the site role, apart from the originator
        // group chosen above.
        String feedbackGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteUnosysAdministrator");
        workflowProps.put(LyseWorkflowModel.FEEDBACK_GROUP_ADMINISTRATOR, feedbackGroup);
        workflowProps.put(LyseWorkflowModel.FEEDBACK_RESPONSIBLE_GROUP, originatorGroupRep);

        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

        // Persist workflow ID
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        return wfPath.getId();
    }

	/**
	 * Starts the civil punch workflow for a punch datalist item. It marks the item FOR_ACTION,
	 * passes its fields, attachments, site role groups and MC package, and returns the path id.
	 */
	private String startCivilPunchlistWorkflow(NodeRef nodeRef)
	{
		// This check comes before the review status is set, so an item that already has a workflow
		// is not touched.
		checkWorkflowAlreadyStarted(nodeRef);

		// Set the review state
		nodeService.setProperty(
				nodeRef,
				LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS,
				LyseModel.PunchReviewStatus.FOR_ACTION.getValue()
		);

		// Find the workflow definition
		WorkflowDefinition wfDefinition = findWorkflowDefinition(civilpunchlistWorkflowDefinitionName);

		// Create the workflow arguments
		Map<QName, Serializable> workflowProps = new HashMap<QName,Serializable>();

		String siteShortName = siteService.getSiteShortName(nodeRef);
		workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

		Map<QName,Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);

		workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

		workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

		workflowProps.put(LyseModel.PROP_CIVIL_PUNCH_CATEGORY, datalistItemProperties.get(LyseModel.PROP_CIVIL_PUNCH_CATEGORY) );
		workflowProps.put(LyseModel.PROP_CIVIL_PUNCH_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_CIVIL_PUNCH_DESCRIPTION));
		workflowProps.put(LyseModel.PROP_CIVIL_PUNCH_TYPE, datalistItemProperties.get(LyseModel.PROP_CIVIL_PUNCH_TYPE));
		workflowProps.put(LyseModel.PROP_CIVIL_PUNCH_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_CIVIL_PUNCH_DUE_DATE));
		workflowProps.put(LyseModel.PROP_CIVIL_PUNCH_MC_PACKAGE_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_CIVIL_PUNCH_MC_PACKAGE_AS_TEXT));
		workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));

		ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS,nodeList);

		// A fresh, empty package is created for every start. Passing null means it is not tied to
		// an existing container.
		NodeRef workflowPackage = workflowService.createPackage(null);
		workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

		// add groupID

		SiteInfo site = siteService.getSite(nodeRef);

		// Role group names are resolved from the site that holds the item. Both groups go to the
		// workflow for its assignment.
		String companyRepGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyComm");
		String contractorRepGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorComm");
		workflowProps.put(LyseWorkflowModel.COMPANY_GROUP_REP,companyRepGroup);
		workflowProps.put(LyseWorkflowModel.CONTRACTOR_GROUP_REP,contractorRepGroup);

		List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_CIVIL_PUNCH_MC_PACKAGE);

		// Each pass overwrites the same two keys, so with several MC packages only the last one is
		// passed. With none, both keys stay absent.
		for (AssociationRef assRef : targetAssocs)
		{
			NodeRef mcPackage = assRef.getTargetRef();

			// The raw Map cast is needed to put a script node into a map typed for Serializable
			// values. The same key holds a NodeRef elsewhere, so the workflow side must accept
			// this form.
			ActivitiScriptNode scriptNode =  new ActivitiScriptNode(mcPackage,this.serviceRegistry);
			((Map) workflowProps).put(LyseModel.ASSOC_CIVIL_PUNCH_MC_PACKAGE, scriptNode);
			workflowProps.put(LyseWorkflowModel.PROP_CIVIL_PUNCHLIST_MC_PACKAGE, mcPackage);
		}

		// Start the workflow
		WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

		// The path id is stored on the item only after the start returns. A failed start leaves
		// the status set but no workflow id.
		nodeService.setProperty(nodeRef,LyseDatalistModel.PROP_WORKFLOW_ID,wfPath.getId());

		return wfPath.getId();
	}

	/**
	 * Starts the RUI workflow for an HSE item. It marks the item FOR_ACTION, passes its fields,
	 * and fails when no responsible user or group is associated.
	 */
	private String startRuiWorkflow(NodeRef nodeRef)
	{
		// This check comes before the review status is set, so an item that already has a workflow
		// is not touched.
		checkWorkflowAlreadyStarted(nodeRef);

		// Set the review state
		nodeService.setProperty(
				nodeRef,
				LyseModel.PROP_RUI_REVIEW_STATUS,
				LyseModel.RUIReviewStatus.FOR_ACTION.getValue()
		);

		// Find the workflow definition
		WorkflowDefinition wfDefinition = findWorkflowDefinition(ruiWorkflowDefinitionName);

		// Create the workflow arguments
		Map<QName, Serializable> workflowProps = new HashMap<QName,Serializable>();

		Map<QName,Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);

		workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

		workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

		workflowProps.put(LyseModel.PROP_RUI_TYPE, datalistItemProperties.get(LyseModel.PROP_RUI_TYPE) );
		workflowProps.put(LyseModel.PROP_RUI_SAFETY_INSPECTION_DATE, datalistItemProperties.get(LyseModel.PROP_RUI_SAFETY_INSPECTION_DATE));
		workflowProps.put(LyseModel.PROP_RUI_AREA, datalistItemProperties.get(LyseModel.PROP_RUI_AREA));
		workflowProps.put(LyseModel.PROP_HSE_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_HSE_DESCRIPTION));
		workflowProps.put(LyseModel.PROP_RUI_CONSEQUENCE, datalistItemProperties.get(LyseModel.PROP_RUI_CONSEQUENCE));
		workflowProps.put(LyseModel.PROP_RUI_SEVERITY, datalistItemProperties.get(LyseModel.PROP_RUI_SEVERITY));
		workflowProps.put(LyseModel.PROP_RUI_REASON, datalistItemProperties.get(LyseModel.PROP_RUI_REASON));
		workflowProps.put(LyseModel.PROP_RUI_IMMEDIATE_ACTION, datalistItemProperties.get(LyseModel.PROP_RUI_IMMEDIATE_ACTION));
		workflowProps.put(LyseModel.PROP_RUI_INCIDENT_DATE, datalistItemProperties.get(LyseModel.PROP_RUI_INCIDENT_DATE));
		workflowProps.put(LyseModel.PROP_HSE_ACTION_MEETING_NOTES, datalistItemProperties.get(LyseModel.PROP_HSE_ACTION_MEETING_NOTES));
		workflowProps.put(LyseModel.PROP_HSE_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_HSE_DUE_DATE));
		workflowProps.put(LyseModel.PROP_RUI_CONTRACTOR_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_RUI_CONTRACTOR_AS_TEXT));
		workflowProps.put(LyseModel.PROP_RUI_OBSERVED_BY_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_RUI_OBSERVED_BY_AS_TEXT));


		ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS,nodeList);

		// A fresh, empty package is created for every start. Passing null means it is not tied to
		// an existing container.
		NodeRef workflowPackage = workflowService.createPackage(null);
		workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

		List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_RUI_CONTRACTOR);

		NodeRef contractor =null;
		// With several contractors, only the last display name is kept. With none, the key stays
		// absent.
		for (AssociationRef assRef : targetAssocs)
		{
			contractor = assRef.getTargetRef();
			workflowProps.put(LyseWorkflowModel.PROP_RUI_CONTRACTOR, nodeService.getProperty(contractor, ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
		}

		targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_RUI_OBSERVED_BY);

		NodeRef observedBy =null;
		// With several observers, only the last display name is kept. With none, the key stays
		// absent.
		for (AssociationRef assRef : targetAssocs)
		{
			observedBy = assRef.getTargetRef();
			workflowProps.put(LyseWorkflowModel.PROP_RUI_OBSERVED_BY, nodeService.getProperty(observedBy, ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
		}


		targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP);

		NodeRef responsibleGroup = null;
		if (!targetAssocs.isEmpty())
		{
			// Only the first associated group is used, even when several are associated.
			responsibleGroup = targetAssocs.get(0).getTargetRef();
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, nodeService.getProperty(responsibleGroup, ContentModel.PROP_AUTHORITY_NAME));
			ActivitiScriptNode scriptNodeUser =  new ActivitiScriptNode(responsibleGroup,this.serviceRegistry);
			((Map) workflowProps).put(LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP, scriptNodeUser );
		}
		else
		{
			// The empty string is the marker that the check before start looks for. A null here
			// would slip past that check.
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, "");
			workflowProps.put(LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP, null );
		}


		targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_HSE_RESPONSIBLE_USER);

		NodeRef responsibleUser = null;
		if (!targetAssocs.isEmpty())
		{
			// Only the first associated user is used, even when several are associated.
			responsibleUser = targetAssocs.get(0).getTargetRef();
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, nodeService.getProperty(responsibleUser, ContentModel.PROP_USERNAME));
			ActivitiScriptNode scriptNodeUser =  new ActivitiScriptNode(responsibleUser,this.serviceRegistry);
			((Map) workflowProps).put(LyseModel.ASSOC_HSE_RESPONSIBLE_USER, scriptNodeUser );
		}
		else
		{
			// The empty string is the marker that the check before start looks for. A null here
			// would slip past that check.
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, "");
			workflowProps.put(LyseModel.ASSOC_HSE_RESPONSIBLE_USER, null );
		}

		String siteShortName = siteService.getSiteShortName(nodeRef);
		workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
		// The principal enterprise group is resolved from the item's site using the same short
		// name passed as SITE.
		workflowProps.put(LyseWorkflowModel.PROP_RUI_PRINCIPAL_ENTERPRISE, siteService.getSiteRoleGroup(siteShortName,"SiteHSEPrincipalEnterprise"));

		// Both candidate values are "" only when neither a responsible user nor a responsible
		// group is associated, because the else branches above set that placeholder. The item has
		// already been set to FOR_ACTION at this point, so the status change happens even when
		// this throws.
		if ("".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS)) &&
				"".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP)))
		{
			throw  new WebScriptException("error.hse_responsible_is_not_set");
		}

		// Start the workflow
		WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

		// The path id is stored on the item only after the start returns. A failed start leaves
		// the status set but no workflow id.
		nodeService.setProperty(nodeRef,LyseDatalistModel.PROP_WORKFLOW_ID,wfPath.getId());

		return wfPath.getId();
	}

	/**
	 * Shares an item with one person for information only. There is no package, due date or
	 * restriction. Returns null when the person has no username.
	 */
	@Override
	public String startShareForInformationWorkflow(NodeRef itemToShare, NodeRef person, String description)
	{
		String workflowId = null;

		if(LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Starting workflow: " + shareWorkflowDefinitionName);
		}

		WorkflowDefinition wfDefinition = findWorkflowDefinition(shareWorkflowDefinitionName);

		String siteShortName = siteService.getSiteShortName(itemToShare);

		String username = (String)nodeService.getProperty(person, ContentModel.PROP_USERNAME);

		if(LOGGER.isTraceEnabled())
		{
			LOGGER.trace("User: " + username);
		}

		// A person without a username gets no workflow, and the method returns null.
		if(StringUtils.isNotBlank(username))
		{
			Map<QName,Serializable> workflowProps = new HashMap<QName,Serializable>();

			workflowProps.put(LyseWorkflowModel.PROP_SHARE_CREATOR,  AuthenticationUtil.getFullyAuthenticatedUser());
			workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
			workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, itemToShare);

			workflowProps.put(LyseWorkflowModel.PROP_SHARE_DESCRIPTION,description);
			workflowProps.put(LyseWorkflowModel.PROP_SHARE_COMMENT_TYPE,"shareCommentType.for_information");

			// The person is the single assignee of the workflow.
			workflowProps.put(WorkflowModel.ASSOC_ASSIGNEES, (Serializable)Collections.singletonList(person));
			workflowProps.put(WorkflowModel.PROP_WORKFLOW_PRIORITY, 2);
			workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(itemToShare));

			WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

			workflowId = wfPath.getId();

			if(LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Started workflow " + wfPath);
			}

			// History is recorded only after the workflow has started, so a failed start leaves no
			// history entry.
			addShareWorkflowHistory(itemToShare, workflowId);
		}

		return workflowId;
	}

	/**
	 * Shares an item with one person for commenting. The comment restriction is derived from the
	 * requested visibility and from whether the current user is a company user or a company
	 * observer.
	 */
	@Override
	public String startShareForCommentingWorkflow(NodeRef itemToShare, NodeRef shareComment, NodeRef person, String description,
												  Date dueDate, String commentVisibility)
	{
		String workflowId = null;

		if(LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Starting workflow: " + shareWorkflowDefinitionName);
		}

		WorkflowDefinition wfDefinition = findWorkflowDefinition(shareWorkflowDefinitionName);

		// The site lookup runs as system, so the sharer does not need read access on the site to
		// resolve its short name.
		String siteShortName = AuthenticationUtil.runAsSystem(
				new AuthenticationUtil.RunAsWork<String>()
				{

					@Override
					public String doWork() throws Exception
					{
						return siteService.getSiteShortName(itemToShare);
					}
				}
		);

		String username = (String)nodeService.getProperty(person, ContentModel.PROP_USERNAME);

		if(LOGGER.isTraceEnabled())
		{
			LOGGER.trace("User: " + username);
		}

		// A person without a username gets no workflow, and the method returns null.
		if(StringUtils.isNotBlank(username))
		{
			Map<QName,Serializable> workflowProps = new HashMap<QName,Serializable>();
			String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();
			boolean isCompanyUser = projectService.isCompanyUser(currentUser, siteShortName);

			if(!isCompanyUser)
			{ //check the observer
				// Observer group membership is resolved as system. A user in the company observer
				// groups then counts as a company user for the restriction below.
				isCompanyUser = AuthenticationUtil.runAsSystem(
						new AuthenticationUtil.RunAsWork<Boolean>()
						{

							@Override
							public Boolean doWork() throws Exception
							{
								ArrayList<String> grps = new ArrayList<String>();
								grps.addAll(projectService.getSiteGroups(siteShortName, "SiteCompanyObs"));
								return projectService.isSiteGroupMember(grps, currentUser);
							}
						}
				);
			}

			// This is the default for a null, unknown or disallowed visibility.
			String shareRestriction="shareRestriction.external";

			// INTERNAL is honoured only for company users. A non-company user who asks for
			// INTERNAL matches none of the branches and gets the external restriction.
			if(StringUtils.equals(CommentRestriction.INTERNAL.toString(),commentVisibility) && isCompanyUser)
			{
				shareRestriction="shareRestriction.internal";
			}
			else if (StringUtils.equals(CommentRestriction.ENGINEERING.toString(),commentVisibility))
			{
				shareRestriction="shareRestriction.engineering";
			}
			else if(StringUtils.equals(CommentRestriction.CIVIL.toString(),commentVisibility))
			{
				shareRestriction="shareRestriction.civil";
			}

			workflowProps.put(LyseWorkflowModel.PROP_SHARE_CREATOR,  AuthenticationUtil.getFullyAuthenticatedUser());
			workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
			workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, itemToShare);

			workflowProps.put(LyseWorkflowModel.PROP_SHARE_DESCRIPTION, description);
			workflowProps.put(LyseWorkflowModel.PROP_SHARE_COMMENT_TYPE, "shareCommentType.for_commenting");
			workflowProps.put(LyseWorkflowModel.PROP_SHARE_COMMENT, shareComment);
			workflowProps.put(LyseWorkflowModel.PROP_SHARE_RESTRICTION, shareRestriction);

			// The same date is used both as the task due date and as the workflow due date.
			workflowProps.put(WorkflowModel.PROP_DUE_DATE, dueDate);
			workflowProps.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);

			// The person is the single assignee of the workflow.
			workflowProps.put(WorkflowModel.ASSOC_ASSIGNEES, (Serializable)Collections.singletonList(person));
			workflowProps.put(WorkflowModel.PROP_WORKFLOW_PRIORITY, 2);
			workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(itemToShare));

			NodeRef workflowPackage = workflowService.createPackage(null);
			workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

			WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

			workflowId = wfPath.getId();

			if(LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Started workflow " + wfPath);
			}

			// History is recorded only after the workflow has started, so a failed start leaves no
			// history entry.
			addShareWorkflowHistory(itemToShare, workflowId);
		}

		return workflowId;
	}

    private String startVariationOrderWorkflow(NodeRef nodeRef) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Starting workflow: " + this.variationOrderWorkflowDefinitionName);
        }

        WorkflowDefinition wfDefinition = findWorkflowDefinition(this.variationOrderWorkflowDefinitionName);
        
        String siteShortName = this.siteService.getSiteShortName(nodeRef);
        String companyRepGroup = this.siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep");
        String contractorRepGroup = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorRep");

        NodeRef companyRepGroupNodeRef = authorityService.getAuthorityNodeRef(companyRepGroup);
        NodeRef contractorRepGroupNodeRef = authorityService.getAuthorityNodeRef(contractorRepGroup);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("CompanyRepGroup %s: %s", companyRepGroup, companyRepGroupNodeRef));
            LOGGER.trace(String.format("ContractorRepGroup %s: %s", contractorRepGroup, contractorRepGroupNodeRef));
        }

        // Both role groups must resolve to authority nodes before anything is written; the checks
        // run before the package is created and the workflow started, so a missing group aborts
        // with no side effects beyond the definition lookup.
        if (companyRepGroupNodeRef == null) {
            throw new AlfrescoRuntimeException("workflow.company_rep_group.not_found",
                                    new String[] {companyRepGroup});
        }

        if (contractorRepGroupNodeRef == null) {
            throw new AlfrescoRuntimeException("workflow.contractor_rep_group.not_found",
                                    new String[] {contractorRepGroup});
        }

        Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();

        // Variation order workflows start with priority 2 on both the workflow and its start task.
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_PRIORITY, 2);
        workflowProps.put(WorkflowModel.PROP_PRIORITY, 2);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(LyseWorkflowModel.ASSOC_GROUP_ASSIGNEE_COMPANY_REP, companyRepGroupNodeRef);
        workflowProps.put(LyseWorkflowModel.ASSOC_GROUP_ASSIGNEE_CONTRACTOR_REP, contractorRepGroupNodeRef);
        
        // Each copied value comes straight from the item's property map, so a property that is not
        // set on the item is put into the workflow properties as null rather than left out.
        Map<QName, Serializable> datalistProperties = nodeService.getProperties(nodeRef);
        workflowProps.put(LyseDatalistModel.PROP_VOR_TYPE, datalistProperties.get(LyseDatalistModel.PROP_VOR_TYPE));
        workflowProps.put(LyseDatalistModel.PROP_VOR_HEADING, datalistProperties.get(LyseDatalistModel.PROP_VOR_HEADING));
        workflowProps.put(LyseDatalistModel.PROP_VOR_DESCRIPTION, datalistProperties.get(LyseDatalistModel.PROP_VOR_DESCRIPTION));
        workflowProps.put(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE, datalistProperties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE));
        workflowProps.put(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK, datalistProperties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK));
        workflowProps.put(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR, datalistProperties.get(LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR));
        workflowProps.put(LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE, datalistProperties.get(LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE));
        workflowProps.put(LyseDatalistModel.PROP_VOR_CONSEQUENCE_SCHEDULE, datalistProperties.get(LyseDatalistModel.PROP_VOR_CONSEQUENCE_SCHEDULE));
        workflowProps.put(LyseDatalistModel.PROP_VOR_DATE, datalistProperties.get(LyseDatalistModel.PROP_VOR_DATE));
        workflowProps.put(LyseDatalistModel.PROP_VOR_REVISION, datalistProperties.get(LyseDatalistModel.PROP_VOR_REVISION));
        
        // Attachments and responsibles are passed as lists of association targets; an item with no
        // associations yields whatever getAssociatedNodes returns for an empty set, and that value
        // is stored as is.
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);
        
        nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_RESPONSIBLES);
        workflowProps.put(LyseDatalistModel.ASSOC_RESPONSIBLES, nodeList);
        
        // Create the workflow package (i.e. attachment list)
        NodeRef workflowPackage = this.workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        
        // The workflow path id is written back onto the datalist item only after startWorkflow
        // returns, so a failed start leaves the item's workflow id untouched.
        this.nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId()); 

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Started workflow " + wfPath);
        }

        return wfPath.getId();
    }

    /**
     * Same steps as the variation order workflow, but reads and forwards the civil variation order
     * properties and uses the civil workflow definition.
     */
    private String startCivilVariationOrderWorkflow(NodeRef nodeRef) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Starting workflow: " + this.civilVariationOrderWorkflowDefinitionName);
        }

        WorkflowDefinition wfDefinition = findWorkflowDefinition(this.civilVariationOrderWorkflowDefinitionName);
        
        String siteShortName = this.siteService.getSiteShortName(nodeRef);
        String companyRepGroup = this.siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep");
        String contractorRepGroup = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorRep");

        NodeRef companyRepGroupNodeRef = authorityService.getAuthorityNodeRef(companyRepGroup);
        NodeRef contractorRepGroupNodeRef = authorityService.getAuthorityNodeRef(contractorRepGroup);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("CompanyRepGroup %s: %s", companyRepGroup, companyRepGroupNodeRef));
            LOGGER.trace(String.format("ContractorRepGroup %s: %s", contractorRepGroup, contractorRepGroupNodeRef));
        }

        if (companyRepGroupNodeRef == null) {
            throw new AlfrescoRuntimeException("workflow.company_rep_group.not_found",
                                    new String[] {companyRepGroup});
        }

        if (contractorRepGroupNodeRef == null) {
            throw new AlfrescoRuntimeException("workflow.contractor_rep_group.not_found",
                                    new String[] {contractorRepGroup});
        }

        Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();

        workflowProps.put(WorkflowModel.PROP_WORKFLOW_PRIORITY, 2);
        workflowProps.put(WorkflowModel.PROP_PRIORITY, 2);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(LyseWorkflowModel.ASSOC_GROUP_ASSIGNEE_COMPANY_REP, companyRepGroupNodeRef);
        workflowProps.put(LyseWorkflowModel.ASSOC_GROUP_ASSIGNEE_CONTRACTOR_REP, contractorRepGroupNodeRef);
        
        Map<QName, Serializable> datalistProperties = nodeService.getProperties(nodeRef);
        workflowProps.put(LyseDatalistModel.PROP_CIVIL_VOR_TYPE, datalistProperties.get(LyseDatalistModel.PROP_CIVIL_VOR_TYPE));
        workflowProps.put(LyseDatalistModel.PROP_CIVIL_VOR_HEADING, datalistProperties.get(LyseDatalistModel.PROP_CIVIL_VOR_HEADING));
        workflowProps.put(LyseDatalistModel.PROP_CIVIL_VOR_DESCRIPTION, datalistProperties.get(LyseDatalistModel.PROP_CIVIL_VOR_DESCRIPTION));
        workflowProps.put(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE, datalistProperties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE));
        workflowProps.put(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK, datalistProperties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK));
        workflowProps.put(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR, datalistProperties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR));
        workflowProps.put(LyseDatalistModel.PROP_CIVIL_VOR_SCHEDULE_CONSEQUENCE, datalistProperties.get(LyseDatalistModel.PROP_CIVIL_VOR_SCHEDULE_CONSEQUENCE));
        workflowProps.put(LyseDatalistModel.PROP_CIVIL_VOR_CONSEQUENCE_SCHEDULE, datalistProperties.get(LyseDatalistModel.PROP_CIVIL_VOR_CONSEQUENCE_SCHEDULE));
        workflowProps.put(LyseDatalistModel.PROP_CIVIL_VOR_DATE, datalistProperties.get(LyseDatalistModel.PROP_CIVIL_VOR_DATE));
        workflowProps.put(LyseDatalistModel.PROP_CIVIL_VOR_REVISION, datalistProperties.get(LyseDatalistModel.PROP_CIVIL_VOR_REVISION));
        
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);
        
        nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_RESPONSIBLES);
        workflowProps.put(LyseDatalistModel.ASSOC_RESPONSIBLES, nodeList);
        
        // Create the workflow package (i.e. attachment list)
        NodeRef workflowPackage = this.workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        // The workflow path id is stored on the item only once the workflow has started.
        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        
        this.nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId()); 

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Started workflow " + wfPath);
        }

        return wfPath.getId();
    }

    /**
     * Starts the milestone approval workflow for a milestone datalist item, returning the new
     * workflow path id. Unlike the variation order workflows it changes the item before the
     * workflow starts: the status is reset and every attachment gets the locked aspect.
     */
    private String startMilestoneWorkflow(NodeRef nodeRef) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Starting workflow: " + this.milestoneWorkflowDefinitionName);
        }

        WorkflowDefinition wfDefinition = findWorkflowDefinition(this.milestoneWorkflowDefinitionName);
        
        // Update some properties
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_MILESTONE_STATUS, LyseDatalistModel.MilestoneStatus.NOT_APPROVED.getValue());
        
        // Lock all attachments
        List<AssociationRef> dlAttachments = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // These changes are made before the role groups are checked, so a missing company or
        // contractor rep group throws after the status has already been reset and the attachments
        // locked.
        if(dlAttachments != null) {
	        for(AssociationRef dlAttachment : dlAttachments) {
	        	// Lock the node for editing
	        	nodeService.addAspect(dlAttachment.getTargetRef(), LyseModel.ASPECT_LOCKED, null);    		
	    	}
        }
        
        String siteShortName = this.siteService.getSiteShortName(nodeRef);
        String companyRepGroup = this.siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep");
        // The project controller group is looked up but not checked for null, so a site without
        // that role passes a null group node into the workflow properties.
        String projectControllerGroup = this.siteService.getSiteRoleGroup(siteShortName, "SiteProjectController");
        String contractorRepGroup = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorRep");

        NodeRef companyRepGroupNodeRef = authorityService.getAuthorityNodeRef(companyRepGroup);
        NodeRef projectControllerGroupNodeRef = authorityService.getAuthorityNodeRef(projectControllerGroup);
        NodeRef contractorRepGroupNodeRef = authorityService.getAuthorityNodeRef(contractorRepGroup);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("CompanyRepGroup %s: %s", companyRepGroup, companyRepGroupNodeRef));
            LOGGER.trace(String.format("ContractorRepGroup %s: %s", contractorRepGroup, contractorRepGroupNodeRef));
        }

        if (companyRepGroupNodeRef == null) {
            throw new AlfrescoRuntimeException("workflow.company_rep_group.not_found",
                                    new String[] {companyRepGroup});
        }

        if (contractorRepGroupNodeRef == null) {
            throw new AlfrescoRuntimeException("workflow.contractor_rep_group.not_found",
                                    new String[] {contractorRepGroup});
        }

        Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();

        Map<QName, Serializable> milestoneProperties = nodeService.getProperties(nodeRef);
        
        // The company and contractor groups are passed twice: here as group names, and further
        // down as authority node refs for the assignee associations.
        workflowProps.put(LyseWorkflowModel.COMPANY_GROUP_REP, companyRepGroup);
        workflowProps.put(LyseWorkflowModel.CONTRACTOR_GROUP_REP, contractorRepGroup);
        workflowProps.put(LyseWorkflowModel.PROJECT_CONTROLLER_GROUP, projectControllerGroupNodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
        // Milestone workflows start with priority 3, and only the workflow priority is set, not
        // the start task priority.
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_PRIORITY, 3);
        
        workflowProps.put(LyseDatalistModel.PROP_MILESTONE_ID, milestoneProperties.get(LyseDatalistModel.PROP_MILESTONE_ID));
        workflowProps.put(LyseDatalistModel.PROP_MILESTONE_HEADING, milestoneProperties.get(LyseDatalistModel.PROP_MILESTONE_HEADING));
        workflowProps.put(LyseDatalistModel.PROP_MILESTONE_INVOICEABLE, milestoneProperties.get(LyseDatalistModel.PROP_MILESTONE_INVOICEABLE));
        workflowProps.put(LyseDatalistModel.PROP_MILESTONE_DATE, milestoneProperties.get(LyseDatalistModel.PROP_MILESTONE_DATE));
        workflowProps.put(LyseDatalistModel.PROP_MILESTONE_FORECAST_DATE, milestoneProperties.get(LyseDatalistModel.PROP_MILESTONE_FORECAST_DATE));
        // The status read here comes from properties fetched after the reset above, so the
        // workflow always receives the not approved value.
        workflowProps.put(LyseDatalistModel.PROP_MILESTONE_STATUS, milestoneProperties.get(LyseDatalistModel.PROP_MILESTONE_STATUS));
        workflowProps.put(LyseDatalistModel.PROP_INVOICE_PERCENTAGE, milestoneProperties.get(LyseDatalistModel.PROP_INVOICE_PERCENTAGE));
        workflowProps.put(LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR, milestoneProperties.get(LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR));
        workflowProps.put(LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK, milestoneProperties.get(LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK));
        workflowProps.put(LyseDatalistModel.PROP_INVOICE_PO, milestoneProperties.get(LyseDatalistModel.PROP_INVOICE_PO));
        workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, milestoneProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
        
        // The workflow due date is the milestone date; a milestone without a date starts a
        // workflow with no due date.
        Serializable dueDate = nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_MILESTONE_DATE);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);

        workflowProps.put(LyseWorkflowModel.ASSOC_GROUP_ASSIGNEE_COMPANY_REP, companyRepGroupNodeRef);
        workflowProps.put(LyseWorkflowModel.ASSOC_GROUP_ASSIGNEE_CONTRACTOR_REP, contractorRepGroupNodeRef);
        workflowProps.put(LyseWorkflowModel.ASSOC_GROUP_ASSIGNEE_PROJECT_CONTROLLER, projectControllerGroupNodeRef);
        
        // Create the workflow package (i.e. attachment list)
        NodeRef workflowPackage = this.workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        // The contractor rep permission is granted only after the workflow has started, so a
        // failed start does not widen access to the milestone.
        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        
        // Give the contractor rep group collaborator access to the milestone
        permissionService.setPermission(nodeRef, projectService.getContractorRepGroup(siteShortName), "SiteCollaborator", true);
        
        // Stored after the permission change, so the workflow id is recorded only when both the
        // start and the grant succeed.
        this.nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId()); 

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Started workflow " + wfPath);
        }

        return wfPath.getId();
    }

    /**
     * @param nodeRef a civil milestone datalist item
     * @return id of the started workflow path
     */
    private String startCivilMilestoneWorkflow(NodeRef nodeRef) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Starting workflow: " + civilMilestoneWorkflowDefinitionName);
        }
        WorkflowDefinition wfDefinition = findWorkflowDefinition(civilMilestoneWorkflowDefinitionName);

        // Set civil milestone status
        if (!LyseModel.CivilMilestoneStatus.INVOICE_NEW.getValue().equals(nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MILESTONE_STATUS))) {
            nodeService.setProperty(nodeRef, LyseModel.PROP_CIVIL_MILESTONE_STATUS, LyseModel.CivilMilestoneStatus.NOT_APPROVED.getValue());
        }
        // Lock all attachments
        List<AssociationRef> dlAttachments = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        if (dlAttachments != null) {
            // Every attachment is locked before the workflow starts. A later failure, such as a
            // missing group, leaves them locked.
            for (AssociationRef dlAttachment : dlAttachments) {
                nodeService.addAspect(dlAttachment.getTargetRef(), LyseModel.ASPECT_LOCKED, null);
            }
        }

        // Setup workflow properties
        String siteShortName = siteService.getSiteShortName(nodeRef);
        String companyRepGroup = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep");
        String contractorRepGroup = siteService.getSiteRoleGroup(siteShortName, "SiteContractorRep");
        String projectControllerGroup = siteService.getSiteRoleGroup(siteShortName, "SiteProjectController");
        NodeRef companyRepGroupNodeRef = authorityService.getAuthorityNodeRef(companyRepGroup);
        NodeRef contractorRepGroupNodeRef = authorityService.getAuthorityNodeRef(contractorRepGroup);
        NodeRef projectControllerGroupNodeRef = authorityService.getAuthorityNodeRef(projectControllerGroup);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("CompanyRepGroup %s: %s", companyRepGroup, companyRepGroupNodeRef));
            LOGGER.trace(String.format("ContractorRepGroup %s: %s", contractorRepGroup, contractorRepGroupNodeRef));
        }
        // The company and contractor rep groups are required. The project controller group is
        // passed on even when it is null.
        if (companyRepGroupNodeRef == null) {
            throw new AlfrescoRuntimeException("workflow.company_rep_group.not_found", new String[] { companyRepGroup });
        }
        if (contractorRepGroupNodeRef == null) {
            throw new AlfrescoRuntimeException("workflow.contractor_rep_group.not_found", new String[] { contractorRepGroup });
        }
        Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();
        Map<QName, Serializable> milestoneProperties = nodeService.getProperties(nodeRef);
        workflowProps.put(LyseWorkflowModel.COMPANY_GROUP_REP, companyRepGroup);
        workflowProps.put(LyseWorkflowModel.CONTRACTOR_GROUP_REP, contractorRepGroup);
        // Unlike the two rep groups, which are passed as group names, the project controller is
        // passed as a group node reference under the group key.
        workflowProps.put(LyseWorkflowModel.PROJECT_CONTROLLER_GROUP, projectControllerGroupNodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
        // Civil milestone workflows start with priority 3, and SJA workflows start with priority
        // 2.
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_PRIORITY, 3);
        // Copy civil milestone properties
        workflowProps.put(LyseModel.PROP_CIVIL_MILESTONE_ID, milestoneProperties.get(LyseModel.PROP_CIVIL_MILESTONE_ID));
        workflowProps.put(LyseModel.PROP_CIVIL_MILESTONE_HEADING, milestoneProperties.get(LyseModel.PROP_CIVIL_MILESTONE_HEADING));
        workflowProps.put(LyseModel.PROP_CIVIL_MILESTONE_INVOICEABLE, milestoneProperties.get(LyseModel.PROP_CIVIL_MILESTONE_INVOICEABLE));
        workflowProps.put(LyseModel.PROP_CIVIL_MILESTONE_DATE, milestoneProperties.get(LyseModel.PROP_CIVIL_MILESTONE_DATE));
        workflowProps.put(LyseModel.PROP_CIVIL_MILESTONE_FORECAST_DATE, milestoneProperties.get(LyseModel.PROP_CIVIL_MILESTONE_FORECAST_DATE));
        workflowProps.put(LyseModel.PROP_CIVIL_MILESTONE_STATUS, milestoneProperties.get(LyseModel.PROP_CIVIL_MILESTONE_STATUS));
        workflowProps.put(LyseDatalistModel.PROP_INVOICE_PERCENTAGE, milestoneProperties.get(LyseDatalistModel.PROP_INVOICE_PERCENTAGE));
        workflowProps.put(LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR, milestoneProperties.get(LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR));
        workflowProps.put(LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK, milestoneProperties.get(LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK));
        workflowProps.put(LyseDatalistModel.PROP_INVOICE_PO, milestoneProperties.get(LyseDatalistModel.PROP_INVOICE_PO));
        workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, milestoneProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
        // The due date is read from the node again rather than taken from milestoneProperties.
        // Both reads happen after the status update, so they give the same value.
        Serializable dueDate = nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MILESTONE_DATE);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);
        // Groups to check assignment
        workflowProps.put(LyseWorkflowModel.ASSOC_GROUP_ASSIGNEE_COMPANY_REP, companyRepGroupNodeRef);
        workflowProps.put(LyseWorkflowModel.ASSOC_GROUP_ASSIGNEE_CONTRACTOR_REP, contractorRepGroupNodeRef);
        workflowProps.put(LyseWorkflowModel.ASSOC_GROUP_ASSIGNEE_PROJECT_CONTROLLER, projectControllerGroupNodeRef);
        // Start workflow
        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);
        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        // The contractor rep group is given SiteCollaborator on the item only after the workflow
        // has started. If the start fails, this permission is not granted.
        permissionService.setPermission(nodeRef, projectService.getContractorRepGroup(siteShortName), "SiteCollaborator", true);
        // The path id is stored on the item so the workflow can be found again from it. It is also
        // the value returned to callers.
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Started workflow " + wfPath);
        }
        return wfPath.getId();
    }

    /**
     * Submits a civil milestone for an invoice (starts a civil milestone invoice workflow)
     *
     * @param nodeRef the civil milestone datalist item
     */
    @Override
    public boolean civilMilestoneSubmitInvoice(NodeRef nodeRef) {
        // This status must be set before startCivilMilestoneWorkflow runs. Otherwise the check
        // there would reset it to NOT_APPROVED.
        nodeService.setProperty(nodeRef, LyseModel.PROP_CIVIL_MILESTONE_STATUS, LyseModel.CivilMilestoneStatus.INVOICE_NEW.getValue());
        // The workflow path id is used, so this returns true whenever the start does not throw.
        return startCivilMilestoneWorkflow(nodeRef) != null;
    }

    private String startNcrWorkflow(NodeRef nodeRef) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Starting workflow: " + ncrWorkflowDefinitionName);
        }
        WorkflowDefinition wfDefinition = findWorkflowDefinition(ncrWorkflowDefinitionName);

        String siteShortName = null;
        // Items outside a site cannot start an NCR workflow. The method throws before the NCR
        // status is changed or a package is created.
        SiteInfo si = siteService.getSite(nodeRef);
        if (null != si) {
            siteShortName = si.getShortName();
            String companyRepGroup = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep");
            Map<QName, Serializable> ncrItemProperties = nodeService.getProperties(nodeRef);
            Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();
            workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
            workflowProps.put(LyseWorkflowModel.COMPANY_GROUP_REP, companyRepGroup);
            workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
            workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
            Serializable dueDate = ncrItemProperties.get(LyseDatalistModel.PROP_NCR_DATE);
            // The NCR date is used both as the task due date and as the workflow due date.
            workflowProps.put(WorkflowModel.PROP_DUE_DATE, dueDate);
            workflowProps.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);
            // Copy NCR properties
            workflowProps.put(LyseWorkflowModel.PROP_NCR_HEADING, ncrItemProperties.get(LyseDatalistModel.PROP_NCR_HEADING));
            workflowProps.put(LyseWorkflowModel.PROP_NCR_DATE, ncrItemProperties.get(LyseDatalistModel.PROP_NCR_DATE));
            workflowProps.put(LyseWorkflowModel.PROP_NCR_CONSEQUENCES, ncrItemProperties.get(LyseDatalistModel.PROP_NCR_CONSEQUENCES));
            workflowProps.put(LyseWorkflowModel.PROP_NCR_REASON, ncrItemProperties.get(LyseDatalistModel.PROP_NCR_REASON));
            workflowProps.put(LyseWorkflowModel.PROP_NCR_DESCRIPTION, ncrItemProperties.get(LyseDatalistModel.PROP_NCR_DESCRIPTION));
            workflowProps.put(LyseWorkflowModel.PROP_NCR_RESPONSE, ncrItemProperties.get(LyseDatalistModel.PROP_NCR_RESPONSE));
            // The NCR status moves to REVIEW after its properties are copied. A failure while
            // starting the workflow leaves the item in REVIEW with no workflow id.
            nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_NCR_STATUS, LyseDatalistModel.NcrStatus.REVIEW.getValue());
            // Setting attachments
            ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
            // Attachments are passed to the workflow as a list of node references from the item's
            // attachment association.
            workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);
            // Start workflow
            NodeRef workflowPackage = workflowService.createPackage(null);
            workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);
            WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
            // Set workflowId
            nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Started workflow " + wfPath);
            }
            return wfPath.getId();

        } else {
            throw new AlfrescoRuntimeException("Unable to find site for nodeRef: " + nodeRef);
        }
    }

    private String startHseSjaWorkflow(NodeRef nodeRef) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Starting workflow: " + sjaWorkflowDefinitionName);
        }
        WorkflowDefinition wfDefinition = findWorkflowDefinition(sjaWorkflowDefinitionName);
        // The SJA status is written before the site lookup and before the workflow properties are
        // read. So the copied PROP_HSE_SJA_STATUS always carries FOR_ACTION, and the node keeps
        // this status even if the method throws afterwards.
        nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_SJA_STATUS, LyseModel.SJAStatus.FOR_ACTION.getValue());
        String siteShortName = null;
        SiteInfo si = siteService.getSite(nodeRef);
        if (null != si) {
            siteShortName = si.getShortName();
            Map<QName, Serializable> sjaItemProperties = nodeService.getProperties(nodeRef);
            Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();
            workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
            workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
            workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
            Serializable dueDate = sjaItemProperties.get(LyseModel.PROP_HSE_DUE_DATE);
            workflowProps.put(WorkflowModel.PROP_DUE_DATE, dueDate);
            workflowProps.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);
            workflowProps.put(WorkflowModel.PROP_WORKFLOW_PRIORITY, 2);
            // Copy SJA properties
            workflowProps.put(LyseModel.PROP_HSE_HEADING, sjaItemProperties.get(LyseModel.PROP_HSE_HEADING));
            workflowProps.put(LyseModel.PROP_HSE_DESCRIPTION, sjaItemProperties.get(LyseModel.PROP_HSE_DESCRIPTION));
            workflowProps.put(LyseModel.PROP_HSE_DUE_DATE, sjaItemProperties.get(LyseModel.PROP_HSE_DUE_DATE));
            workflowProps.put(LyseModel.PROP_HSE_SJA_EXECUTED_DATE, sjaItemProperties.get(LyseModel.PROP_HSE_SJA_EXECUTED_DATE));
            workflowProps.put(LyseModel.PROP_HSE_SJA_STATUS, sjaItemProperties.get(LyseModel.PROP_HSE_SJA_STATUS));
            // Setting attachments
            ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
            workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);
            // Setting SJA Contractor
            nodeList = getAssociatedNodes(nodeRef, LyseModel.ASSOC_SJA_CONTRACTOR);
            workflowProps.put(LyseModel.ASSOC_SJA_CONTRACTOR, nodeList);
            // Setting SJA ExecutedBy
            nodeList = getAssociatedNodes(nodeRef, LyseModel.ASSOC_SJA_EXECUTED_BY);
            workflowProps.put(LyseModel.ASSOC_SJA_EXECUTED_BY, nodeList);
            // HSE Responsible user (only the first one is used)
            List<AssociationRef> responsibleUserAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_HSE_RESPONSIBLE_USER);
            // Associations are returned in repository order. Only the first target is used for
            // display name, user name and the script node, and any further responsible users are
            // ignored.
            Iterator<AssociationRef> iterator = responsibleUserAssocs.iterator();
            if (iterator.hasNext()) {
                AssociationRef responsibleUserAssoc = iterator.next();
                workflowProps.put(LyseWorkflowModel.PROP_HSE_RESPONSIBLE_USER, nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
                workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_USERNAME));
                ActivitiScriptNode scriptNodeUser = new ActivitiScriptNode(responsibleUserAssoc.getTargetRef(), serviceRegistry);
                ((Map) workflowProps).put(LyseModel.ASSOC_HSE_RESPONSIBLE_USER, scriptNodeUser);
            }
            // With no responsible user the candidate users property is set to an empty string
            // rather than left out. This keeps the key present in the workflow variables even
            // though the start is refused further down.
            if (CollectionUtils.isEmpty(responsibleUserAssocs)) {
                workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, "");
            }
            // Start workflow
            NodeRef workflowPackage = workflowService.createPackage(null);
            workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);
            // Only reached with a responsible user set: the key is filled only when the HSE
            // responsible user association has a target. With no such user, or an empty one, no
            // workflow is started and the item has no workflow id stored. Its SJA status has
            // already been set to FOR_ACTION, so a failed start still leaves that change on the
            // node.
            if (workflowProps.get(LyseModel.ASSOC_HSE_RESPONSIBLE_USER) != null && !"".equals(workflowProps.get(LyseModel.ASSOC_HSE_RESPONSIBLE_USER))) {
                WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
                // Set workflowId
                nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Started workflow " + wfPath);
                }
                return wfPath.getId();
            } else {
                // This is raised as a WebScriptException with a message key, while a missing site
                // raises an AlfrescoRuntimeException.
                throw new WebScriptException("error.hse_responsibleuser_is_not_set");
            }
        } else {
            throw new AlfrescoRuntimeException("Unable to find site for nodeRef: " + nodeRef);
        }
    }

    /*
     This starts a correspondence workflow, using the correspondence workflow definition.
     The expectation is that the properties of the correspondence has been set as normal.
     However, we get a few more props associated with the workflow object, the group lists and links
     to the datalist item for updating it.
    
     Also, all files in the attachment list are added to the workflow package, so the same files are assigned
     to the workflow as well.

     Then the workflow-id is set in the correspondence node, so we can find the correspondence from a workflow task
     */
    private String startCorrespondenceWorkflow(NodeRef nodeRef) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Starting workflow: " + correspondenceWorkflowDefinitionName);
        }

        // Attachments and replies are moved to the located folder before the workflow package is
        // built, so the package children added below are the already moved nodes.
        moveCorrespondenceAssociations(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        moveCorrespondenceAssociations(nodeRef, LyseDatalistModel.ASSOC_REPLIES);
        
        WorkflowDefinition wfDefinition = findWorkflowDefinition(correspondenceWorkflowDefinitionName);
        
        
        // The inital set of groups
        
        String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();
        SiteInfo site = siteService.getSite(nodeRef); 

        String originatorGroup = "";
        String responsibleGroupNames = "";
        
        // Current user must be either a representative for company or contractor
        if ( projectService.isCompanyUser(currentUser, site.getShortName())) {
            originatorGroup = projectService.getCompanyRepGroup(site.getShortName()); 
            responsibleGroupNames = projectService.getContractorRepGroup(site.getShortName());
        } else if (projectService.isContractorUser(currentUser, site.getShortName())){
            originatorGroup = projectService.getContractorRepGroup(site.getShortName()); 
            responsibleGroupNames = projectService.getCompanyRepGroup(site.getShortName());
        } else {
            // A user in neither group aborts before any package is created or any attachment is
            // locked, though the attachments and replies have already been moved by this point.
            throw new AlfrescoRuntimeException("error.usernotingroup");
        }
        
        // Add files in attachments to the workflow package and lock them

        NodeRef workflowPackage = workflowService.createPackage(null);
        List <AssociationRef> attachments = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        if (attachments != null) {
            for (AssociationRef attachment : attachments) {
                String name = (String) nodeService.getProperty(attachment.getTargetRef(), ContentModel.PROP_NAME);
                if (LOGGER.isTraceEnabled()) {
                   LOGGER.trace(String.format("Adding document %s (%s) to package %s",name, attachment.getTargetRef(), workflowPackage));
                }
                // The attachment gets a second parent, the workflow package, as well as its
                // primary parent. The child name comes from the document name under the "cm"
                // prefix without createValidLocalName, unlike the move step.
                nodeService.addChild(
                        workflowPackage, // parent
                        attachment.getTargetRef(), // child
                        ContentModel.ASSOC_CONTAINS,
                        QName.createQName("cm",name));
                // Every packaged attachment gets the locked aspect, so it stays marked as locked
                // after the workflow has started.
                nodeService.addAspect(attachment.getTargetRef(), LyseModel.ASPECT_LOCKED, null);
            }
        }
        
        Map<QName, Serializable> workflowProps = new HashMap<>();
        
        workflowProps.put(LyseWorkflowModel.SITE, site.getShortName());
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);
        workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUPS, responsibleGroupNames);
        workflowProps.put(LyseWorkflowModel.PROP_LYSE_ORIGINATOR_GROUPS, originatorGroup);
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, this.getWorkflowDescription(nodeRef));
        
        // The correspondence due date is used as task, workflow and correspondence due date
        Serializable dueDate = nodeService.getProperty(nodeRef,LyseDatalistModel.PROP_CORRESPONDENCE_DUE_DATE);
        // The single correspondence due date is copied to the task, workflow and correspondence
        // due date properties. If it is unset, all three are null.
        workflowProps.put(WorkflowModel.PROP_DUE_DATE, dueDate);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);
        workflowProps.put(LyseWorkflowModel.PROP_CORRESPONDENCE_DUE_DATE,dueDate);
                
         // Start workflow
        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        
        // Update the node with the workflow id, so we can find it from a workflow task.
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
        // The status is set to OPEN only after startWorkflow returns, so a failed start leaves the
        // status unchanged. The moves and locks made earlier stay in place.
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_CORRESPONDENCE_STATUS, LyseDatalistModel.CorrespondenceStatus.OPEN.getValue());
       
        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Started workflow " + wfPath);
        }        
        
        // The returned value is the workflow path id, the same value stored in PROP_WORKFLOW_ID.
        return wfPath.getId();
    }

    /*
     This starts a civil correspondence workflow, using the civil correspondence workflow definition.
     The expectation is that the properties of the correspondence has been set as normal.
     However, we get a few more props associated with the workflow object, the group lists and links
     to the datalist item for updating it.
    
     Also, all files in the attachment list are added to the workflow package, so the same files are assigned
     to the workflow as well.

     Then the workflow-id is set in the correspondence node, so we can find the correspondence from a workflow task
     */
    private String startCivilCorrespondenceWorkflow(NodeRef nodeRef) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Starting workflow: " + civilCorrespondenceWorkflowDefinitionName);
        }

        moveCorrespondenceAssociations(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        moveCorrespondenceAssociations(nodeRef, LyseDatalistModel.ASSOC_REPLIES);
        
        WorkflowDefinition wfDefinition = findWorkflowDefinition(civilCorrespondenceWorkflowDefinitionName);
        
        
        // The inital set of groups
        
        String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();
        SiteInfo site = siteService.getSite(nodeRef); 

        String originatorGroup = "";
        String responsibleGroupNames = "";
        
        // Current user must be either a representative for company or contractor
        if ( projectService.isCompanyUser(currentUser, site.getShortName())) {
            originatorGroup = projectService.getCompanyRepGroup(site.getShortName()); 
            responsibleGroupNames = projectService.getContractorRepGroup(site.getShortName());
        } else if (projectService.isContractorUser(currentUser, site.getShortName())){
            originatorGroup = projectService.getContractorRepGroup(site.getShortName()); 
            responsibleGroupNames = projectService.getCompanyRepGroup(site.getShortName());
        } else {
            throw new AlfrescoRuntimeException("error.usernotingroup");
        }
        
        // Add files in attachments to the workflow package and lock them

        NodeRef workflowPackage = workflowService.createPackage(null);
        List <AssociationRef> attachments = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        if (attachments != null) {
            for (AssociationRef attachment : attachments) {
                String name = (String) nodeService.getProperty(attachment.getTargetRef(), ContentModel.PROP_NAME);
                if (LOGGER.isTraceEnabled()) {
                   LOGGER.trace(String.format("Adding document %s (%s) to package %s",name, attachment.getTargetRef(), workflowPackage));
                }
                // The attachment is linked into the package as a second parent, named under the
                // "cm" prefix.
                nodeService.addChild(
                        workflowPackage, // parent
                        attachment.getTargetRef(), // child
                        ContentModel.ASSOC_CONTAINS,
                        QName.createQName("cm",name));
                nodeService.addAspect(attachment.getTargetRef(), LyseModel.ASPECT_LOCKED, null);
            }
        }
        
        Map<QName, Serializable> workflowProps = new HashMap<>();
        
        workflowProps.put(LyseWorkflowModel.SITE, site.getShortName());
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);
        workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUPS, responsibleGroupNames);
        workflowProps.put(LyseWorkflowModel.PROP_LYSE_ORIGINATOR_GROUPS, originatorGroup);
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, this.getWorkflowDescription(nodeRef));
        
        // The civil correspondence due date is used as task, workflow and correspondence due date
        Serializable dueDate = nodeService.getProperty(nodeRef,LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_DUE_DATE);
        // The civil due date feeds the task, workflow and civil correspondence due date
        // properties.
        workflowProps.put(WorkflowModel.PROP_DUE_DATE, dueDate);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);
        workflowProps.put(LyseWorkflowModel.PROP_CIVIL_CORRESPONDENCE_DUE_DATE,dueDate);
                
         // Start workflow
        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        
        // Update the node with the workflow id, so we can find it from a workflow task.
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
        // The civil status uses its own property and enum, not the correspondence status.
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_STATUS, LyseDatalistModel.CivilCorrespondenceStatus.OPEN.getValue());
       
        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Started workflow " + wfPath);
        }        
        
        return wfPath.getId();
    }

    /*
     Starts a risk workflow, using the risk workflow definition.
     The main difference is that we are using a few workflow properties to include information from the 
     datalist item on the workflow.
        
     The company representative group of the site is added to the workflow properties.
     
     Also, we are starting a workflow for the item, so it must have a link to the list also.
     
     return the workflow ID so we can check the status later on.
     */
    private String startRiskWorkflow(NodeRef nodeRef) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Starting workflow: " + riskWorkflowDefinitionName);
        }

        WorkflowDefinition wfDefinition = findWorkflowDefinition(riskWorkflowDefinitionName);
        
        // The responsible users of the risk item
        String responsible = lyseNodeUtils.getAuthoritiesString(nodeRef, LyseDatalistModel.ASSOC_RISK_RESPONSIBLE, ContentModel.PROP_USERNAME);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Review group/users for nodeRef: " + nodeRef + " - "+responsible);
        }
        
        // A risk item with no responsible user is rejected before the workflow starts. The message
        // argument is always the empty string here.
        if (responsible.length() == 0 ) {
            throw new AlfrescoRuntimeException("no.quanolia.workflow.risk.no.assignee", new String[] {responsible});
        }
        
        String siteShortName = siteService.getSiteShortName(nodeRef);

        Map<QName, Serializable> workflowProps = new HashMap<>();
        
        // The site role group is looked up under the role name "SiteCompanyRep", and the result is
        // passed through to the workflow as it is.
        String companyRepGroup = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep");
        
        workflowProps.put(LyseWorkflowModel.COMPANY_GROUP_REP, companyRepGroup);
        
        // Get the risk data
        Map <QName, Serializable> riskItemProperties = nodeService.getProperties(nodeRef);
        
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
        workflowProps.put(LyseDatalistModel.PROP_RISK_DESCRIPTION, riskItemProperties.get(LyseDatalistModel.PROP_RISK_DESCRIPTION));
        workflowProps.put(LyseDatalistModel.PROP_RISK_ACTIONS, riskItemProperties.get(LyseDatalistModel.PROP_RISK_ACTIONS));
        workflowProps.put(LyseDatalistModel.PROP_RISK_AREA, riskItemProperties.get(LyseDatalistModel.PROP_RISK_AREA));
        workflowProps.put(LyseDatalistModel.PROP_RISK_CATEGORY, riskItemProperties.get(LyseDatalistModel.PROP_RISK_CATEGORY));
        workflowProps.put(LyseDatalistModel.PROP_RISK_COMPLETED_CORRECTIVE_ACTION, riskItemProperties.get(LyseDatalistModel.PROP_RISK_COMPLETED_CORRECTIVE_ACTION));
        workflowProps.put(LyseDatalistModel.PROP_RISK_CONSEQUENCE, riskItemProperties.get(LyseDatalistModel.PROP_RISK_CONSEQUENCE));
        workflowProps.put(LyseDatalistModel.PROP_RISK_REFERENCE, riskItemProperties.get(LyseDatalistModel.PROP_RISK_REFERENCE));
        workflowProps.put(LyseDatalistModel.PROP_RISK_DUE_DATE, riskItemProperties.get(LyseDatalistModel.PROP_RISK_DUE_DATE));
        workflowProps.put(LyseDatalistModel.PROP_RISK_HEADING, riskItemProperties.get(LyseDatalistModel.PROP_RISK_HEADING));
        workflowProps.put(LyseDatalistModel.PROP_RISK_PROBABILITY, riskItemProperties.get(LyseDatalistModel.PROP_RISK_PROBABILITY));
        // The status is always set to ACTION on start
        workflowProps.put(LyseDatalistModel.PROP_RISK_STATUS, LyseDatalistModel.RiskStatus.ACTION.getValue());
        workflowProps.put(LyseDatalistModel.PROP_RISK_VALUE, riskItemProperties.get(LyseDatalistModel.PROP_RISK_VALUE));
        // The responsible users are passed as the joined string, not as node references.
        workflowProps.put(LyseDatalistModel.ASSOC_RISK_RESPONSIBLE, responsible);
        // link to the risk item, so we can find the list and update the item.
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, this.getWorkflowDescription(nodeRef));
        // and include the due date on the workflow
        Serializable dueDate = nodeService.getProperty(nodeRef,LyseDatalistModel.PROP_RISK_DUE_DATE);
        // Only the workflow due date is set here. The task due date is left to the workflow
        // definition.
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);
        
        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        
        // Update the node with the workflow id, so we can find it from a workflow task.
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

       
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Started workflow " + wfPath);
        }        
        
        return wfPath.getId();
    }

    /**
     * Start the MCC Contractor SWP workflow
     * 
     * @param nodeRef the safe work permit to start the workflow on
     * @param workflowDefinitionName the workflow
     * @return the id of the started workflow path
     */
    private String startMCCSafeWorkPermitWorkflow(NodeRef nodeRef, final String workflowDefinitionName) {
         
        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace("Starting workflow: " + workflowDefinitionName);
        }
        
        WorkflowDefinition wfDefinition = findWorkflowDefinition(workflowDefinitionName);
        
        // Update the status of the SWP
        
        nodeService.setProperty(nodeRef, LyseModel.PROP_SWP_STATUS, LyseModel.SafeWorkPermitStatus.FOR_APPROVAL.getValue());
        
        Map<QName, Serializable> workflowProps = new HashMap<>();
        
        // This throws if the permit is not in a site, so nothing else is put into the map in that
        // case.
        this.setCommonWorkflowProperties(nodeRef, workflowProps);
       
        nodeService.getProperties(nodeRef);
        
        String siteShortName = siteService.getSite(nodeRef).getShortName();
       
        // -- Group assignments --
        
        // Contractor MC group is taken from the contractor association of the SWP
        String contractorGroup = this.getAuthoritiesString(nodeRef, LyseModel.ASSOC_SWP_CONTRACTOR, ContentModel.PROP_AUTHORITY_NAME);
        workflowProps.put(LyseWorkflowModel.PROP_MCC_CONTRACTOR_MC, contractorGroup);

        // Safety manager group of the site (SiteMCCSafetyManagers)
        workflowProps.put(LyseWorkflowModel.PROP_MCC_SAFETY_MANAGER, siteService.getSiteRoleGroup(siteShortName,"SiteMCCSafetyManagers"));
        
        // Start workflow
        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        // Update the node with the workflow id, used for finding the SWP node from the workflow.
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
              
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Started workflow " + wfPath);
        }        
                
        return wfPath.getId();
    }

    /**
     * Sets the properties common across all workflows
     * 
     * @param dataListItem the datalist item the workflow is started for
     * @param workflowProps the workflow properties to add to
     */
    private void setCommonWorkflowProperties(NodeRef dataListItem, Map<QName, Serializable> workflowProps) {
        
        SiteInfo si = siteService.getSite(dataListItem);
        
        if (null != si)
        {
            
            String siteShortName = si.getShortName();

            workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
            // link to the item, so we can find the list and update the item.
            workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, dataListItem);
            workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, this.getWorkflowDescription(dataListItem));
            
        }
        else
        {
            throw new AlfrescoRuntimeException("Unable to find site for nodeRef: " + dataListItem);
        }
        
    }

    @Override
    public ArrayList <NodeRef> getAssociatedNodes(NodeRef nodeRef, QName association) {
        List <AssociationRef> associatedNodes = nodeService.getTargetAssocs(nodeRef, association);
        ArrayList <NodeRef> nodeRefList = new ArrayList<>(associatedNodes.size());
        for (AssociationRef associatedNode : associatedNodes) {
            nodeRefList.add(associatedNode.getTargetRef());
        }
        return nodeRefList;
    }

    /**
     * This returns only the first target, or null when there are no associations.
     */
    public NodeRef getAssociatedNode(NodeRef nodeRef, QName association) {
        List<AssociationRef> associatedNodes = nodeService.getTargetAssocs(nodeRef, association);
        return associatedNodes != null && associatedNodes.size() > 0 ? 
                associatedNodes.get(0).getTargetRef() : null;
    }

    /*
     Moves the target nodes of the given association on the correspondence to a folder
     found by the correspondence node locator (name path "Attachments/Correspondence").
    
     We get the parent from the locator service, then we iterate through each of the attachments and move it to that node.
    */
    private void moveCorrespondenceAssociations(NodeRef nodeRef, QName qname) {      
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Moving assocs: " + qname + " on NodeRef: " + nodeRef);
        }

        Map<String, Serializable> nodeLocatorParams = new HashMap<>(1);
        // The locator reads the "namepath" key. The path is resolved relative to the given
        // correspondence node.
        nodeLocatorParams.put("namepath", "Attachments/Correspondence");
        
        NodeRef parentRef = correspondenceTaskRepliesNodeLocator.getNode(nodeRef, nodeLocatorParams);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Moving assocs: " + qname + " on NodeRef: " + nodeRef + " to ParentRef: " + parentRef);
        }
                
        List <AssociationRef> attachments = nodeService.getTargetAssocs(nodeRef, qname);
        
        if (attachments != null) {
            for (AssociationRef attachment : attachments) {
                String name = (String) nodeService.getProperty(attachment.getTargetRef(), ContentModel.PROP_NAME);
                
                // The name is made into a valid local name because document names may hold
                // characters that a QName does not allow.
                nodeService.moveNode(attachment.getTargetRef(), parentRef, ContentModel.ASSOC_CONTAINS, 
                        QName.createQName("http://www.alfresco.org/model/content/1.0", QName.createValidLocalName(name)));
            }
        }
    }

    /*
     Joins the given property of each target node of the association into a comma separated string.
    */
    private String getAuthoritiesString(NodeRef nodeRef, QName assoc, QName authorityProperty) {
        String authorityNames = "";
        
        List <AssociationRef> associationRefs = nodeService.getTargetAssocs(nodeRef, assoc);
        
        for (AssociationRef associationRef : associationRefs) {
            NodeRef authorityNodeRef = associationRef.getTargetRef();
            String authorityName = (String) nodeService.getProperty(authorityNodeRef, authorityProperty);
            if (authorityNames.length() > 0) {
                authorityNames = authorityNames + ",";
            }
            
            authorityNames = authorityNames + authorityName;
            
        }
        
        return authorityNames;
    }

    /**
     * Spring calls this once all setters have run. Any null listed here throws
     * IllegalArgumentException and stops the bean, and with it the context, from starting.
     */
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(this.workflowService, "You have to provide an instance of WorkflowService");
        Assert.notNull(this.siteService, "You have to provide an instance of SiteService");
        Assert.notNull(this.nodeService, "You have to provide an instance of NodeService");
		Assert.notNull(this.authorityService, "You have to provide an instance of AuthorityService");
        Assert.notNull(this.dictionaryService, "You have to provide an instance of DictionaryService");
        // Only the definition names checked below are required. The rest, for example share,
        // mccAction, epcAction, actionWithProject, siteQuery, siteQueryNg and
        // overriddenNominatedInvitation, may stay null after startup. Code that reads them must
        // allow for that.
        Assert.notNull(this.actionWorkflowDefinitionName,
					   "You have to provide actionWorkflowDefinitionName");
        Assert.notNull(this.correspondenceWorkflowDefinitionName,
                       "You have to provide correspondenceWorkflowDefinitionName");
        // The locator is checked together with the correspondence definition name, so both must be
        // wired for the bean to start.
        Assert.notNull(this.correspondenceTaskRepliesNodeLocator,
                "You have to provide correspondenceTaskRepliesNodeLocator");
        Assert.notNull(this.milestoneWorkflowDefinitionName,
					   "You have to provide milestoneWorkflowDefinitionName");
        Assert.notNull(this.ncrWorkflowDefinitionName,
					   "You have to provide ncrWorkflowDefinitionName");
        Assert.notNull(this.irlWorkflowDefinitionName,
                "You have to provide irlWorkflowDefinitionName");
        Assert.notNull(this.iasWorkflowDefinitionName,
                "You have to provide iasWorkflowDefinitionName");
        Assert.notNull(this.epbWorkflowDefinitionName,
                "You have to provide epbWorkflowDefinitionName");
        Assert.notNull(this.punchlistWorkflowDefinitionName,
                "You have to provide punchlistWorkflowDefinitionName");
        Assert.notNull(this.issuepunchlistWorkflowDefinitionName,
                "You have to provide issuepunchlistWorkflowDefinitionName");
        Assert.notNull(this.civilpunchlistWorkflowDefinitionName,
                "You have to provide civilpunchlistWorkflowDefinitionName");
        Assert.notNull(this.ruiWorkflowDefinitionName,
                "You have to provide ruiWorkflowDefinitionName");
        Assert.notNull(this.mccPackagesWorkflowDefinitionName,
                "You have to provide mccPackagesWorkflowDefinitionName");
        Assert.notNull(this.mccCommissioningPackagesWorkflowDefinitionName,
                "You have to provide mccCommissioningPackagesWorkflowDefinitionName");
        Assert.notNull(this.qaListWorkflowDefinitionName,
                "You have to provide qaListWorkflowDefinitionName");
        Assert.notNull(this.reviewWorkflowDefinitionName,
					   "You have to provide reviewWorkflowDefinitionName");
        Assert.notNull(this.riskWorkflowDefinitionName,
					   "You have to provide riskWorkflowDefinitionName");
		Assert.notNull(this.variationOrderWorkflowDefinitionName,
					   "You have to provide variationOrderWorkflowDefinitionName");
		Assert.notNull(this.interfaceActionWorkflowDefinitionName,
					   "You have to provide interfaceActionWorkflowDefinitionName");
		Assert.notNull(this.hseActionWorkflowDefinitionName,
					   "You have to provide hseActionWorkflowDefinitionName");
		Assert.notNull(this.riskReducingMeasuresWorkflowDefinitionName,
				"You have to provide riskReducingMeasuresWorkflowDefinitionName");
		// The behaviour filter is required even though it sits among the definition name checks.
		// Keep it wired whenever the bean config changes.
		Assert.notNull(this.behaviourFilter, "You have to provide a behaviourFilter");
		Assert.notNull(this.sjaWorkflowDefinitionName,
				"You have to provide sjaWorkflowDefinitionName");
		Assert.notNull(this.civilReviewWorkflowDefinitionName,
					   "You have to provide civilReviewWorkflowDefinitionName");
		Assert.notNull(this.engReviewWorkflowDefinitionName,
					   "You have to provide engReviewWorkflowDefinitionName");
		Assert.notNull(this.civilMilestoneWorkflowDefinitionName,
					   "You have to provide civilMilestoneWorkflowDefinitionName");
		Assert.notNull(this.civilTechnicalQueryWorkflowDefinitionName,
					   "You have to provide civilTechnicalQueryWorkflowDefinitionName");
		Assert.notNull(this.companyDocumentReviewWorkflowDefinitionName,
					   "You have to provide companyDocumentReviewWorkflowDefinitionName");
		Assert.notNull(this.feedbackWorkflowDefinitionName,
					   "You have to provide feedbackWorkflowDefinitionName");
		Assert.notNull(this.interfaceAccommodationWorkflowDefinitionName,
					   "You have to provide interfaceAccommodationWorkflowDefinitionName");
		Assert.notNull(this.civilCorrespondenceWorkflowDefinitionName,
					   "You have to provide civilCorrespondenceWorkflowDefinitionName");
		Assert.notNull(this.civilActionWorkflowDefinitionName,
				"You have to provide civilActionWorkflowDefinitionName");
		Assert.notNull(this.civilVariationOrderWorkflowDefinitionName,
				"You have to provide civilVariationOrderWorkflowDefinitionName");
		Assert.notNull(this.civilMeasuredQuantityWorkflowDefinitionName,
				"You have to provide civilMeasuredQuantityWorkflowDefinitionName");
		Assert.notNull(this.mccSafeWorkPermitWorkflowDefinitionName,
				"You have to provide mccSafeWorkPermitWorkflowDefinitionName");
		Assert.notNull(this.genericActionWorkflowDefinitionName,
				"You have to provide genericActionWorkflowDefinitionName");
    }

    /**
     * Starts the workflow with the given definition id and property map. The caller's map is
     * changed in place, so it must be mutable and should not be reused where the added flag would
     * matter.
     */
    private WorkflowPath startWorkflow(final String workflowDefinitionId, final Map<QName, Serializable> properties) {
		// Email notifications are forced on for every workflow started through this helper. Any
		// value the caller put under this key is overwritten.
		properties.put(WorkflowModel.PROP_SEND_EMAIL_NOTIFICATIONS, true);
		// The start runs as the system user, so it does not depend on the current user's rights
		// over the package or the assignees. Whatever the workflow records as the acting user at
		// start time reflects this.
		WorkflowPath result = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<WorkflowPath>() {
			@Override
			public WorkflowPath doWork() throws Exception {
				// The map is captured by the anonymous class and read inside the run-as block, so
				// it must be fully filled in before this call.
				return workflowService.startWorkflow(workflowDefinitionId, properties);
			}
		});
        return result;
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

	public void setReviewWorkflowDefinitionName(String reviewWorkflowDefinitionName) {
		this.reviewWorkflowDefinitionName = reviewWorkflowDefinitionName;
	}

	public void setEngReviewWorkflowDefinitionName(String engReviewWorkflowDefinitionName) {
		this.engReviewWorkflowDefinitionName = engReviewWorkflowDefinitionName;
	}

	public void setCivilReviewWorkflowDefinitionName(String civilReviewWorkflowDefinitionName) {
		this.civilReviewWorkflowDefinitionName = civilReviewWorkflowDefinitionName;
	}

	public void setCompanyDocumentReviewWorkflowDefinitionName(String companyDocumentReviewWorkflowDefinitionName) {
		this.companyDocumentReviewWorkflowDefinitionName = companyDocumentReviewWorkflowDefinitionName;
	}

	public void setActionWorkflowDefinitionName(String actionWorkflowDefinitionName) {
		this.actionWorkflowDefinitionName = actionWorkflowDefinitionName;
	}

	public void setVariationOrderWorkflowDefinitionName(String variationOrderWorkflowDefinitionName) {
		this.variationOrderWorkflowDefinitionName = variationOrderWorkflowDefinitionName;
	}

	public void setCivilVariationOrderWorkflowDefinitionName(String civilVariationOrderWorkflowDefinitionName) {
		this.civilVariationOrderWorkflowDefinitionName = civilVariationOrderWorkflowDefinitionName;
	}

	public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}

	/**
	 * Optional wiring: ownableService is not checked in afterPropertiesSet.
	 */
	public void setOwnableService(OwnableService ownableService) {
       this.ownableService = ownableService;
    }

	public void setMilestoneWorkflowDefinitionName(String milestoneWorkflowDefinitionName) {
		this.milestoneWorkflowDefinitionName = milestoneWorkflowDefinitionName;
	}

    /**
     * Stored for use by this class. It is not among the services checked at startup.
     */
    public void setServiceRegistry(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

	public void setSjaWorkflowDefinitionName(String sjaWorkflowDefinitionName) {
		this.sjaWorkflowDefinitionName = sjaWorkflowDefinitionName;
	}

	public void setNcrWorkflowDefinitionName(String ncrWorkflowDefinitionName) {
		this.ncrWorkflowDefinitionName = ncrWorkflowDefinitionName;
	}

	public void setCorrespondenceWorkflowDefinitionName(String correspondenceWorkflowDefinitionName) {
		this.correspondenceWorkflowDefinitionName = correspondenceWorkflowDefinitionName;
	}

	public void setCivilCorrespondenceWorkflowDefinitionName(String civilCorrespondenceWorkflowDefinitionName) {
		this.civilCorrespondenceWorkflowDefinitionName = civilCorrespondenceWorkflowDefinitionName;
	}

	public void setCorrespondenceTaskRepliesNodeLocator(CorrespondenceTaskRepliesNodeLocatorService correspondenceTaskRepliesNodeLocator) {
		this.correspondenceTaskRepliesNodeLocator = correspondenceTaskRepliesNodeLocator;
	}

	public void setRiskWorkflowDefinitionName(String riskWorkflowDefinitionName) {
		this.riskWorkflowDefinitionName = riskWorkflowDefinitionName;
	}

	public void setShareWorkflowDefinitionName(String shareWorkflowDefinitionName) {
		this.shareWorkflowDefinitionName = shareWorkflowDefinitionName;
	}

	public void setIrlWorkflowDefinitionName(String irlWorkflowDefinitionName) {
		this.irlWorkflowDefinitionName = irlWorkflowDefinitionName;
	}

	public void setQaListWorkflowDefinitionName(String qaListWorkflowDefinitionName) {
		this.qaListWorkflowDefinitionName = qaListWorkflowDefinitionName;
	}

	public void setPunchlistWorkflowDefinitionName(String punchlistWorkflowDefinitionName) {
		this.punchlistWorkflowDefinitionName = punchlistWorkflowDefinitionName;
	}

	public void setIssuepunchlistWorkflowDefinitionName(String issuepunchlistWorkflowDefinitionName) {
		this.issuepunchlistWorkflowDefinitionName = issuepunchlistWorkflowDefinitionName;
	}

	public void setCivilpunchlistWorkflowDefinitionName(String civilpunchlistWorkflowDefinitionName) {
		this.civilpunchlistWorkflowDefinitionName = civilpunchlistWorkflowDefinitionName;
	}

	public void setRuiWorkflowDefinitionName(String ruiWorkflowDefinitionName) {
		this.ruiWorkflowDefinitionName = ruiWorkflowDefinitionName;
	}

	public void setEpbWorkflowDefinitionName(String epbWorkflowDefinitionName){
		this.epbWorkflowDefinitionName = epbWorkflowDefinitionName;
	}

	public void setMccActionWorkflowDefinitionName(String mccActionWorkflowDefinitionName){
		this.mccActionWorkflowDefinitionName = mccActionWorkflowDefinitionName;
	}

	public void setEpcActionWorkflowDefinitionName(String epcActionWorkflowDefinitionName){
		this.epcActionWorkflowDefinitionName = epcActionWorkflowDefinitionName;
	}

	public void setActionWithProjectWorkflowDefinitionName(String actionWithProjectWorkflowDefinitionName){
		this.actionWithProjectWorkflowDefinitionName = actionWithProjectWorkflowDefinitionName;
	}

	public void setSiteQueryWorkflowDefinitionName(String siteQueryWorkflowDefinitionName){
		this.siteQueryWorkflowDefinitionName = siteQueryWorkflowDefinitionName;
	}

	public void setSiteQueryNgWorkflowDefinitionName(String siteQueryNgWorkflowDefinitionName){
		this.siteQueryNgWorkflowDefinitionName = siteQueryNgWorkflowDefinitionName;
	}

	public void setMccPackagesWorkflowDefinitionName(String mccPackagesWorkflowDefinitionName){
		this.mccPackagesWorkflowDefinitionName = mccPackagesWorkflowDefinitionName;
	}

	public void setMccCommissioningPackagesWorkflowDefinitionName(String mccCommissioningPackagesWorkflowDefinitionName){
		this.mccCommissioningPackagesWorkflowDefinitionName = mccCommissioningPackagesWorkflowDefinitionName;
	}

	public void setIasWorkflowDefinitionName(String iasWorkflowDefinitionName){
		this.iasWorkflowDefinitionName = iasWorkflowDefinitionName;
	}

	public void setInterfaceActionWorkflowDefinitionName(
			String interfaceActionWorkflowDefinitionName) {
		this.interfaceActionWorkflowDefinitionName = interfaceActionWorkflowDefinitionName;
	}

	public void setInterfaceAccommodationWorkflowDefinitionName(
			String interfaceAccommodationWorkflowDefinitionName) {
		this.interfaceAccommodationWorkflowDefinitionName = interfaceAccommodationWorkflowDefinitionName;
	}

	public void setHseActionWorkflowDefinitionName(String hseActionWorkflowDefinitionName) {
		this.hseActionWorkflowDefinitionName = hseActionWorkflowDefinitionName;
	}

    public void setContractReviewWorkflowDefinitionName(String contractReviewWorkflowDefinitionName) {
        this.contractReviewWorkflowDefinitionName = contractReviewWorkflowDefinitionName;
    }

    public void setCivilContractReviewWorkflowDefinitionName(String civilContractReviewWorkflowDefinitionName) {
        this.civilContractReviewWorkflowDefinitionName = civilContractReviewWorkflowDefinitionName;
    }

	public void setCivilMeasuredQuantityWorkflowDefinitionName(String civilMeasuredQuantityWorkflowDefinitionName) {
        this.civilMeasuredQuantityWorkflowDefinitionName = civilMeasuredQuantityWorkflowDefinitionName;
    }

    public void setRiskReducingMeasuresWorkflowDefinitionName(String riskReducingMeasuresWorkflowDefinitionName) {
        this.riskReducingMeasuresWorkflowDefinitionName = riskReducingMeasuresWorkflowDefinitionName;
    }

    public void setCivilMilestoneWorkflowDefinitionName(String civilMilestoneWorkflowDefinitionName) {
        this.civilMilestoneWorkflowDefinitionName = civilMilestoneWorkflowDefinitionName;
    }

    public void setCivilTechnicalQueryWorkflowDefinitionName(String civilTechnicalQueryWorkflowDefinitionName) {
        this.civilTechnicalQueryWorkflowDefinitionName = civilTechnicalQueryWorkflowDefinitionName;
    }

    public void setFeedbackWorkflowDefinitionName(String feedbackWorkflowDefinitionName) {
        this.feedbackWorkflowDefinitionName = feedbackWorkflowDefinitionName;
    }

	public void setMccSafeWorkPermitWorkflowDefinitionName(String mccSafeWorkPermitWorkflowDefinitionName) {
		this.mccSafeWorkPermitWorkflowDefinitionName = mccSafeWorkPermitWorkflowDefinitionName;
	}

	/**
	 * Set only through bean config and exposed through the getter below.
	 */
	public void setOverriddenNominatedInvitationWorkflowDefinitionName(String overriddenNominatedInvitationWorkflowDefinitionName) {
		this.overriddenNominatedInvitationWorkflowDefinitionName = overriddenNominatedInvitationWorkflowDefinitionName;
	}

	public void setGenericActionWorkflowDefinitionName(String genericActionWorkflowDefinitionName) {
		this.genericActionWorkflowDefinitionName = genericActionWorkflowDefinitionName;
	}

	/**
	 * Returns the injected value as is. It is not checked at startup, so callers may get null when
	 * the bean config leaves it unset.
	 */
	@Override
	public String getOverriddenNominatedInvitationWorkflowDefinitionName() {
		return this.overriddenNominatedInvitationWorkflowDefinitionName;
	}

	public void setCivilActionWorkflowDefinitionName(String civilActionWorkflowDefinitionName) {
		this.civilActionWorkflowDefinitionName = civilActionWorkflowDefinitionName;
	}

	/**
	 * Optional wiring: permissionService is not checked in afterPropertiesSet.
	 */
	public void setPermissionService(PermissionService permissionService) {
		this.permissionService = permissionService;
	}

	/**
	 * Optional wiring: runtimeService is not checked in afterPropertiesSet.
	 */
	public void setRuntimeService(RuntimeService runtimeService) {
		this.runtimeService = runtimeService;
	}

	/**
	 * Optional wiring: authenticationService is not checked in afterPropertiesSet.
	 */
	public void setAuthenticationService(AuthenticationService authenticationService) {
		this.authenticationService = authenticationService;
	}

	public void setDictionaryService(DictionaryService dictionaryService) {
		this.dictionaryService = dictionaryService;
	}

	 /**
     * NOTICE: THIS IS FRAGILE! A NEW PRIMARY PARENT NODE WILL INVALIDATE THE RETURNING
     * VALUE OF THIS METHOD.
     *
     * Traverses up a nodes primary path and finds a primary folder with a source associated
     * datalist. This is done by traversing the folder structure up from nodeRef until a
     * node without a primary parent is reached.
     *
     * @param nodeRef the nodeRef to lookup datalist parents from
     * @return the first datalist found going up the folder path from nodeRef, or null if none is found.
     */
    private NodeRef getDatalistFromPrimaryParent(NodeRef nodeRef) {
		// The walk starts at the parent, never at nodeRef itself, so a datalist linked directly to
		// nodeRef through the attachment-folder association is not found.
		NodeRef parent = nodeService.getPrimaryParent(nodeRef).getParentRef();
		// The store root's primary parent association has no parent node, so a null parent ref
		// ends the walk here. This guard also stops the recursion when no folder on the path has
		// the association.
		if (parent == null) return null;
		// The associations are read as source associations of the folder, so each AssociationRef
		// points from a datalist item to its attachment folder. The datalist is therefore the
		// source end, not the target end.
		List<AssociationRef> assRefs = nodeService.getSourceAssocs(parent, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
		// An empty list means this folder is not an attachment folder, and the walk moves on to
		// the next ancestor.
		if (!assRefs.isEmpty()) {
			// If several sources point at the same folder, only the first one returned is used.
			// Which one comes first depends on the order NodeService returns them in.
			return assRefs.get(0).getSourceRef();
		}
		// Each level adds one stack frame, so recursion depth equals the depth of nodeRef in the
		// primary path. For example, a node five folders below the root with no matching folder
		// makes five lookups before returning null.
		return getDatalistFromPrimaryParent(parent);
	}

  /**
   * Builds a one-line, localized label for a data list item, content node or folder. It picks a
   * message key and its arguments by the node's exact type. A subtype of a listed type matches no
   * branch and falls to the default branch at the end. Most keys take the item ID as their first
   * argument. Property values are passed as they are, so a missing property reaches the message as
   * null.
   */
  @Override
  public String getDatalistItemDescription(NodeRef nodeRef) {
    // The type is read once and every branch compares against it with equals. Each branch
    // therefore needs an exact type match, and the order of the branches does not change which one
    // is taken.
    QName datalistType = nodeService.getType(nodeRef);
    String description;
    if (LyseDatalistModel.TYPE_CDL_LIST.equals(datalistType)) {
      // The "cdr" key is shared by the CDL, company document, contract, civil contractor's
      // document and civil contract lists. All of them pass four arguments in the same order: ID,
      // title 1, document type, title 4.
      description = I18NUtil.getMessage("datalist.cdr.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_TITLE1),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_TITLE4)
          });
    } else if (LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST.equals(datalistType)) {
      // The company document list fills the shared four-argument key from its own company document
      // properties.
      description = I18NUtil.getMessage("datalist.cdr.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_COMPANY_DOCUMENT_TITLE1),
              nodeService.getProperty(nodeRef, LyseModel.PROP_COMPANY_DOCUMENT_TYPE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_COMPANY_DOCUMENT_TITLE4)
          });
    } else if (LyseDatalistModel.TYPE_CONTRACT_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.cdr.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_TITLE1),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_TITLE4)
          });
    } else if (LyseDatalistModel.TYPE_ISSUE_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.action.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_TITLE) });
    } else if (LyseDatalistModel.TYPE_INTERFACE_ACTION.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.action.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_TITLE) });
    } else if (LyseDatalistModel.TYPE_VARIATION_ORDER_REQUEST_ITEM.equals(datalistType)) {
      // Only an exact match with the variation order value selects the VO key. A null, empty or
      // any other type value gets the VOR key.
      String vorType = (String)nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_VOR_TYPE);
      description = I18NUtil.getMessage(LyseDatalistModel.VariationOrderType.VARIATION_ORDER.getValue().equals(vorType)
                                        ? "datalist.vo.description"
                                        : "datalist.vor.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_VOR_HEADING) });
    } else if (LyseDatalistModel.TYPE_MILESTONE_ITEM.equals(datalistType)) {
      // Milestones show their own milestone ID property, not the generic data list item ID that
      // the other branches use.
      description = I18NUtil.getMessage("datalist.milestone.description",
          new Object[] {
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_MILESTONE_ID),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_MILESTONE_HEADING) });
    } else if (LyseDatalistModel.TYPE_NCR_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.ncr.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_NCR_HEADING) });
    } else if (LyseDatalistModel.TYPE_CORRESPONDENCE_ITEM.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.correspondence.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_CORRESPONDENCE_TITLE) });
    } else if (LyseDatalistModel.TYPE_RISK_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.risk.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_RISK_HEADING) });
    } else if (LyseDatalistModel.TYPE_IRL_LIST.equals(datalistType)) {
      // Rich-text fields are stored as HTML. They are stripped and whitespace-collapsed so that
      // the label fits on one line. The same pattern is repeated for the punch, issue punch, civil
      // punch, RUI, MCC action, site query, HSE action and civil action lists.
      String requirement = (String)nodeService.getProperty(nodeRef, LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION);
      try {
        requirement = LyseStringUtils.normalizeSpace(LyseStringUtils.stripHtml(requirement));
      } catch (TikaException | SAXException | IOException e) {
        requirement = "-";
        LOGGER.error(e);
      }
      description = I18NUtil.getMessage("datalist.irl.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              requirement });
    } else if (LyseDatalistModel.TYPE_LOS_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.los.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_LOS_EQUIPMENT) });
    } else if (LyseDatalistModel.TYPE_EPB_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.epb.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_EPB_DESCRIPTION) });
    } else if (LyseDatalistModel.TYPE_IAS_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.ias.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_IAS_HEADING) });
    } else if (LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.riskReducingMeasures.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_HEADING) });
    } else if (LyseDatalistModel.TYPE_PUNCH_LIST.equals(datalistType)) {
      String punchDescription = (String)nodeService.getProperty(nodeRef, LyseModel.PROP_PUNCH_DESCRIPTION);
      try {
        punchDescription = LyseStringUtils.normalizeSpace(LyseStringUtils.stripHtml(punchDescription));
      } catch (TikaException | SAXException | IOException e) {
        punchDescription = "-";
        LOGGER.error(e);
      }
      description = I18NUtil.getMessage("datalist.punchlist.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              punchDescription });
    } else if (LyseDatalistModel.TYPE_ISSUE_PUNCH_LIST.equals(datalistType)) {
      String punchDescription = (String)nodeService.getProperty(nodeRef, LyseModel.PROP_ISSUEPUNCH_TITLE);
      try {
        punchDescription = LyseStringUtils.normalizeSpace(LyseStringUtils.stripHtml(punchDescription));
      } catch (TikaException | SAXException | IOException e) {
        punchDescription = "-";
        LOGGER.error(e);
      }
      description = I18NUtil.getMessage("datalist.issuepunchlist.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              punchDescription });
    } else if (LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST.equals(datalistType)) {
      String punchDescription = (String)nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_PUNCH_DESCRIPTION);
      try {
        punchDescription = LyseStringUtils.normalizeSpace(LyseStringUtils.stripHtml(punchDescription));
      } catch (TikaException | SAXException | IOException e) {
        punchDescription = "-";
        LOGGER.error(e);
      }
      description = I18NUtil.getMessage("datalist.civilpunchlist.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              punchDescription });
    } else if (LyseDatalistModel.TYPE_RUI_LIST.equals(datalistType)) {
      String ruiDescription = (String)nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_DESCRIPTION);
      try {
        ruiDescription = LyseStringUtils.normalizeSpace(LyseStringUtils.stripHtml(ruiDescription));
      } catch (TikaException | SAXException | IOException e) {
        ruiDescription = "-";
        LOGGER.error(e);
      }
      description = I18NUtil.getMessage("datalist.rui.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              ruiDescription });
    } else if (LyseDatalistModel.TYPE_CONTACT.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.contact.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_SURNAME),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_GIVEN_NAME),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_COMPANY) });
    } else if (LyseDatalistModel.TYPE_CONTRACT.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.contract.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_REV_NUMBER),
              nodeService.getProperty(nodeRef, LyseModel.PROP_APPENDIX)
          });
    } else if (LyseDatalistModel.TYPE_DOCUMENT.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.document.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_DOC_NUMBER),
              nodeService.getProperty(nodeRef, LyseModel.PROP_DOC_TYPE)
          });
    } else if (LyseDatalistModel.TYPE_TENDER_LIST.equals(datalistType)) {
      // Tender items use a key from the share-workflow bundle rather than the datalist bundle. The
      // arguments are the same as for documents.
      description = I18NUtil.getMessage("share-workflow.tender.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_DOC_NUMBER),
              nodeService.getProperty(nodeRef, LyseModel.PROP_DOC_TYPE)
          });
    } else if (LyseDatalistModel.TYPE_MEETING_MINUTES.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.meeting.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE)
          });
    } else if (LyseDatalistModel.TYPE_MONTHLY_REPORT.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.monthly-report.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_REPORT_DATE)
          });
    } else if (LyseDatalistModel.TYPE_HSE_SJA_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.hse.sja.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_HEADING) });
    } else if (LyseDatalistModel.TYPE_HSE_VARIOUS_DOCUMENTS_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.hse.vd.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_VD_REVNO),
              nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_VD_VARIOUS_DOCUMENT_TYPE)
          });
    } else if (LyseDatalistModel.TYPE_EPC_GRUNN_EIER_MATRISE_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.gem.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE)
          });
    } else if (LyseDatalistModel.TYPE_MCC_PACKAGES.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.mcc.packages.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_PACKAGES_MC_PACKAGE)
          });
    } else if (LyseDatalistModel.TYPE_MCC_VARIOUS_DOCUMENTS_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.mcc.various.documents.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE)
          });
    } else if (LyseDatalistModel.TYPE_MCC_ACTION_LIST.equals(datalistType)) {
      String mccDescription = (String)nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_DESCRIPTION);
      try {
        mccDescription = LyseStringUtils.normalizeSpace(LyseStringUtils.stripHtml(mccDescription));
      } catch (TikaException | SAXException | IOException e) {
        mccDescription = "-";
        LOGGER.error(e);
      }
      description = I18NUtil.getMessage("datalist.mccAction.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              mccDescription
          });
    } else if (LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.actionWithProject.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_ACTION_WITH_PROJECT_HEADING)
          });
    } else if (LyseDatalistModel.TYPE_SITE_QUERY_LIST.equals(datalistType)) {
      String siteQueryDescription = (String)nodeService.getProperty(nodeRef, LyseModel.PROP_SITE_QUERY_DESCRIPTION);
      try {
        siteQueryDescription = LyseStringUtils.normalizeSpace(LyseStringUtils.stripHtml(siteQueryDescription));
      } catch (TikaException | SAXException | IOException e) {
        siteQueryDescription = "-";
        LOGGER.error(e);
      }
      description = I18NUtil.getMessage("datalist.siteQuery.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              siteQueryDescription
          });
    } else if (LyseDatalistModel.TYPE_USER_FEEDBACK.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.feedback.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_USER_FEEDBACK_TITLE),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_USER_FEEDBACK_DESCRIPTION)
          });
    } else if (LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.mcc.commissioning.packages.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_COMMISSIONING_PACKAGE)
          });
    } else if (LyseDatalistModel.TYPE_HSE_ACTION_LIST.equals(datalistType)) {
      String ruiDescription = (String)nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_DESCRIPTION);
      try {
        ruiDescription = LyseStringUtils.normalizeSpace(LyseStringUtils.stripHtml(ruiDescription));
      } catch (TikaException | SAXException | IOException e) {
        ruiDescription = "-";
        LOGGER.error(e);
      }
      description = I18NUtil.getMessage("datalist.hseAction.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              ruiDescription
          });
    } else if (ContentModel.TYPE_CONTENT.equals(datalistType)) {
      // An attachment is labelled by whatever points at it through the attachments association.
      // Only the first source is used, even when several items share the attachment.
      List<AssociationRef> assRefs = nodeService.getSourceAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
      String dataListName = null;
      if (!assRefs.isEmpty()) {
        NodeRef source = assRefs.get(0).getSourceRef();
        if (dictionaryService.isSubClass(nodeService.getType(source), DataListModel.TYPE_DATALIST_ITEM)) {
          dataListName = getDatalistItemDescription(source);
        } else {
          dataListName = (String)nodeService.getProperty(assRefs.get(0).getSourceRef(), ContentModel.PROP_TITLE);
        }
      }
      // This covers two cases: no source association at all, and a source without a title. Both
      // get this fixed fallback so the message never receives a null list name.
      if (dataListName == null) {
        dataListName = "Attachment";
      }
      description = I18NUtil.getMessage("datalist.content.folder.description", 
                                        new Object[] { dataListName,
                                                       nodeService.getProperty(nodeRef, ContentModel.PROP_NAME)
                                                     });
    } else if (ContentModel.TYPE_FOLDER.equals(datalistType)) {
      String dataListName = null;
      // A folder is labelled with the display title of its data list's type, not with the data
      // list's own name. The helper may return null when the folder is not under a data list.
      NodeRef datalist = getDatalistFromPrimaryParent(nodeRef);
      if (datalist != null) {
        dataListName = dictionaryService.getType(nodeService.getType(datalist)).getTitle(dictionaryService);
      }
      // The type title can also be null when the model defines none. In that case, and when no
      // data list was found, the literal "Folder" is used.
      if (dataListName == null) {
        dataListName = "Folder";
      }
      description = I18NUtil.getMessage("datalist.content.folder.description",
                                        new Object[] { dataListName,
                                                       nodeService.getProperty(nodeRef, ContentModel.PROP_NAME)
                                                     });
    } else if (LyseDatalistModel.TYPE_CIVIL_VARIOUS_DOCUMENTS.equals(datalistType)) {
      // This message takes the document number before the title, an order that differs from the
      // document and tender branches.
      description = I18NUtil.getMessage("datalist.civil-various-docs.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_DOC_NUMBER),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_DOC_TYPE),
          });
    } else if (LyseDatalistModel.TYPE_CIVIL_MILESTONE.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.civil-milestone.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MILESTONE_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MILESTONE_HEADING),
          });
    } else if (LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.cdr.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_TITLE1),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_TYPE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_TITLE4),
          });
    } else if (LyseDatalistModel.TYPE_CIVIL_TECHNICAL_QUERIES.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.civil-technical-query.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_TQ_HEADING),
          });
    } else if (LyseDatalistModel.TYPE_SITE_QUERY_NG_LIST.equals(datalistType)) {
      // The NG site query list reuses the site query key, but it passes a plain heading without
      // HTML stripping.
      description = I18NUtil.getMessage("datalist.siteQuery.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_SITE_QUERY_NG_HEADING),
          });
    } else if (LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.cdr.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_TITLE1),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_TYPE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_TITLE4),
          });
    } else if (LyseDatalistModel.TYPE_INTERFACE_ACCOMMODATION_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.accommodation.description",
          new Object[] {
                  nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
                  "Title or Description?",
              });
    } else if (LyseDatalistModel.TYPE_CIVIL_CORRESPONDENCE_ITEM.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.civil.correspondence.description",
          new Object[] {
                  nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
                  nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_TITLE),
              });
    } else if (LyseDatalistModel.TYPE_CIVIL_ACTION.equals(datalistType)) {
      // Civil actions take their text from the HSE heading property and run it through the same
      // HTML stripping as the description fields.
      String ruiDescription = (String)nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_HEADING);
      try {
        ruiDescription = LyseStringUtils.normalizeSpace(LyseStringUtils.stripHtml(ruiDescription));
      } catch (TikaException | SAXException | IOException e) {
        ruiDescription = "-";
        LOGGER.error(e);
      }
      description = I18NUtil.getMessage("datalist.civilAction.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              ruiDescription
          });
    } else if (LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL.equals(datalistType)) {
      // The item ID is converted with toString, so this branch expects every quality control item
      // to carry an ID.
      String id = nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID).toString();
      String name = (String)nodeService.getProperty(nodeRef, ContentModel.PROP_NAME);
      // A name already of the form "<id> - <text>" is used as is
      if (name.startsWith(id) && name.matches("[0-9]* - .*")) {
        description = name;
      } else {
        // The unknown-description key receives the ID and the raw node name as its two arguments.
        description = I18NUtil.getMessage("share-workflow.unknown.description", new Object[] {id, name});
      }
    } else if (LyseDatalistModel.TYPE_CIVIL_VARIATION_ORDER_REQUEST_ITEM.equals(datalistType)) {
      // The same VO/VOR split as for the non-civil list, but it uses the civil type property and
      // the civil enumeration value.
      String vorType = (String)nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_CIVIL_VOR_TYPE);
      description = I18NUtil.getMessage(LyseDatalistModel.CivilVariationOrderType.VARIATION_ORDER.getValue().equals(vorType)
                                        ? "datalist.civil.vo.description"
                                        : "datalist.civil.vor.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_CIVIL_VOR_HEADING) });
    } else if (LyseDatalistModel.TYPE_HSE_MEETING_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.hse.meeting.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE)
          });
    } else if (LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.civil.mq.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_HEADING) });
    } else if (LyseDatalistModel.TYPE_MCC_SAFE_WORK_PERMIT.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.mcc.safe.work.permit.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_SWP_TITLE)
          });
    } else if (LyseDatalistModel.TYPE_MCC_SIGNAL.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.mcc-signal.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_SIGNAL_LOCAL_SIGNAL_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_SIGNAL_LOCAL_SIGNAL_DESCRIPTION),
          });
    } else if (LyseDatalistModel.TYPE_NEC_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.hse.nec.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_NEC_HEADING)
          });
    } else if (LyseDatalistModel.TYPE_GOVERNING_DOCUMENT.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.governing.document.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE)
          });
    } else if (LyseDatalistModel.TYPE_MEL_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.interface.mel.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_MEL_NAMEENG) }
      );
    } else if (LyseDatalistModel.TYPE_QA_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.epc.qa.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_QA_HEADING) }
      );
    } else if (LyseDatalistModel.TYPE_MCC_CABLES.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.mcc-cables.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_CABLES_TYPE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_CABLES_TAG)
          });
    } else if (LyseDatalistModel.TYPE_CIVIL_REPORTING.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.civil-reporting.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE)
          });
    } else if (LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.generic-documents.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE)
          });
    } else if (LyseDatalistModel.TYPE_GENERIC_ACTION_LIST.equals(datalistType)) {
      // Generic action lists reuse the default key with their own heading as the second argument.
      description = I18NUtil.getMessage("datalist.default.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_GENERIC_ACTION_HEADING)
          });
    } else {
      // Any type not listed above is labelled by its title. The warning is logged only when the
      // title is blank, so unsupported types that have a title pass silently.
      String title = (String)nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE);
      if (StringUtils.isBlank(title)) {
        LOGGER.warn("Unsupported data list type: " + datalistType);
        // The dictionary's display title of the type stands in for a blank title. This assumes the
        // type is known to the dictionary.
        title = dictionaryService.getType(datalistType).getTitle(dictionaryService);
      }
      description = I18NUtil.getMessage("datalist.default.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              title
          });
    }
    // The guard skips resolving the type's prefix string through the namespace service when trace
    // logging is off.
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("Data list item description (type %s): %s",
          datalistType.toPrefixString(serviceRegistry.getNamespaceService()), description));
    }
    return description;
  }

	/*
	 * (non-Javadoc)
	 * @see
	 * no.quanolia.alfresco.repo.service.LyseWorkflowService#getWorkflowDescription
	 * (org.alfresco.service.cmr.repository.NodeRef)
	 */
	@Override
	public String getWorkflowDescription(NodeRef nodeRef) {

		// We assume that datalist item node ref is delivered
		// Get site name as prefix
		final NodeRef finalNodeRef = nodeRef;
		// The site is looked up as the system user, so the prefix can be built even when the
		// calling user cannot read the site node itself.
		SiteInfo site = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<SiteInfo>() {
			@Override
			public SiteInfo doWork() throws Exception {
				SiteInfo site = siteService.getSite(finalNodeRef);
				return site;
			}
		});

		// Get short version of site name
		int positionOfSecondSpace = StringUtils.ordinalIndexOf(site.getTitle(), " ", 2);
		String firstTwoWordsInSiteTitle = "";
		// The prefix keeps the site title up to and including its second space. For "Lyse Project
		// Alpha" the second space is at index 12, so the prefix is "Lyse Project " with the
		// trailing space kept. A title with fewer than two spaces is used whole.
		if (positionOfSecondSpace == -1) {
			// No second space in name
			firstTwoWordsInSiteTitle = site.getTitle();
		} else {
			// Extract the first two words in site title
			firstTwoWordsInSiteTitle = StringUtils.substring(site.getTitle(), 0, positionOfSecondSpace + 1);
		}

		// This is the generic item description. Most branches below wrap it with the site prefix
		// through a message key, and a few replace it with other properties.
		String description = getDatalistItemDescription(nodeRef);
		QName datalistType = nodeService.getType(nodeRef);

		// Types are matched with equals, so a subtype of a listed type does not match its parent's
		// branch. It falls through to the dictionary check near the end. Put new specific types
		// before that check.
		if (LyseDatalistModel.TYPE_CDL_LIST.equals(datalistType)) {
			// The same document-list type gets a different message key depending on the site
			// preset.
			if ("epc-engineering-site".equals(site.getSitePreset())) {
				description = I18NUtil.getMessage("workflow.engineeringDocumentsReview.description", firstTwoWordsInSiteTitle, description);
			} else {
				description = I18NUtil.getMessage("workflow.contractorDocumentsReview.description", firstTwoWordsInSiteTitle, description);
			}
		} else if (LyseDatalistModel.TYPE_CONTRACT_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.contractorReview.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_ISSUE_LIST.equals(datalistType)) {
			// Issue items and interface actions deliberately share one message key.
			description = I18NUtil.getMessage("workflow.action.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_INTERFACE_ACTION.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.action.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_EPC_GRUNN_EIER_MATRISE_LIST.equals(datalistType)) {
			// This branch ignores both the site prefix and the generic description. The text is
			// built only from the item ID and title.
			description = I18NUtil.getMessage("datalist.gem.description", nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
					nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE));
		} else if (LyseDatalistModel.TYPE_HSE_ACTION_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.hseAction.description", firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_SITE_QUERY_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.siteQuery.description", firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_MCC_ACTION_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.mccAction.description", firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.actionWithProject.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_MCC_VARIOUS_DOCUMENTS_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.mcc.various.documents.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_VARIATION_ORDER_REQUEST_ITEM.equals(datalistType)) {
			// The VO key is used only when the type equals the variation order value exactly. Any
			// other value, including a missing property, selects the VOR key.
			String vorType = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_VOR_TYPE);
			description = I18NUtil.getMessage(
					LyseDatalistModel.VariationOrderType.VARIATION_ORDER.getValue().equals(vorType) ? "workflow.vo.description" : "workflow.vor.description",
					firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_MILESTONE_ITEM.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.milestone.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_NCR_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.ncr.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_CORRESPONDENCE_ITEM.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.correspondence.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_RISK_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.risk.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_IRL_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.irl.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_EPB_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.epb.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_IAS_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.ias.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_PUNCH_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.punchlist.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_ISSUE_PUNCH_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.issuepunchlist.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.civilpunchlist.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.riskReducingMeasures.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_RUI_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.rui.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_MCC_PACKAGES.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.mcc.packages.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.mcc.commissioning.packages.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_CONTACT.equals(datalistType)) {
			description = I18NUtil.getMessage("share-workflow.contact.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL.equals(datalistType)) {
			description = I18NUtil.getMessage("share-workflow.civil.qc.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_CONTRACT.equals(datalistType)) {
			description = I18NUtil.getMessage("share-workflow.contract.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_DOCUMENT.equals(datalistType)) {
			description = I18NUtil.getMessage("share-workflow.document.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.equals(datalistType)) {
			// This takes the first parent association, not necessarily the primary parent. The
			// parent's title names the list in the message.
			NodeRef parent = nodeService.getParentAssocs(nodeRef).get(0).getParentRef();
			description = I18NUtil.getMessage("share-workflow.generic.document.description", firstTwoWordsInSiteTitle,
					nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID), nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE),
					nodeService.getProperty(parent, ContentModel.PROP_TITLE));
		} else if (LyseDatalistModel.TYPE_GENERIC_ACTION_LIST.equals(datalistType)) {
			NodeRef parent = nodeService.getParentAssocs(nodeRef).get(0).getParentRef();
			// This key takes a third argument, the title of the item's first parent.
			description = I18NUtil.getMessage("share-workflow.generic.action.description", firstTwoWordsInSiteTitle, description,
					nodeService.getProperty(parent, ContentModel.PROP_TITLE));
		} else if (LyseDatalistModel.TYPE_MEETING_MINUTES.equals(datalistType)) {
			description = I18NUtil.getMessage("share-workflow.meeting.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_MONTHLY_REPORT.equals(datalistType)) {
			description = I18NUtil.getMessage("share-workflow.monthly-report.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_USER_FEEDBACK.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.feedback.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_HSE_SJA_LIST.equals(datalistType)) {
			// The heading property replaces the generic description here.
			description = I18NUtil.getMessage("workflow.hse.sja.description", firstTwoWordsInSiteTitle,
					nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID), nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_HEADING));
		} else if (LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.civilContractorsDocumentsReview.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_CIVIL_TECHNICAL_QUERIES.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.civil-technical-query.description", firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_SITE_QUERY_NG_LIST.equals(datalistType)) {
			// This shares its message key with the older site query list type.
			description = I18NUtil.getMessage("workflow.siteQuery.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_CIVIL_MILESTONE.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.civil-milestone.description", firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.companyReview.description", firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.civilContractorReview.description", firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_INTERFACE_ACCOMMODATION_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.accommodation.description", firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_CIVIL_CORRESPONDENCE_ITEM.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.civil.correspondence.description", firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_CIVIL_VARIATION_ORDER_REQUEST_ITEM.equals(datalistType)) {
			// The civil variant mirrors the VO/VOR choice above, using its own property and enum.
			// A missing value again selects the VOR key.
			String vorType = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_CIVIL_VOR_TYPE);
			description = I18NUtil.getMessage(
					LyseDatalistModel.CivilVariationOrderType.VARIATION_ORDER.getValue().equals(vorType) ? "workflow.civil.vo.description" : "workflow.civil.vor.description",
					firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_MCC_SIGNAL.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.mcc-signal.description", firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_MCC_CABLES.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.mcc-cables.description", firstTwoWordsInSiteTitle, description);
         } else if (LyseDatalistModel.TYPE_CIVIL_REPORTING.equals(datalistType)) {
            description = I18NUtil.getMessage("share-workflow.unknown.description", firstTwoWordsInSiteTitle, description);
         } else if (LyseDatalistModel.TYPE_MCC_SAFE_WORK_PERMIT.equals(datalistType)) {
            description = I18NUtil.getMessage("workflow.mcc.safe.work.permit.description", firstTwoWordsInSiteTitle, description);
         } else if(LyseDatalistModel.TYPE_CIVIL_ACTION.equals(datalistType)) {
            description = I18NUtil.getMessage("workflow.civilAction.description", firstTwoWordsInSiteTitle, description);            
		} else if(LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.civil.mq.description", firstTwoWordsInSiteTitle, description);
		} else if (dictionaryService.isSubClass(datalistType, DataListModel.TYPE_DATALIST_ITEM)) {
			// Use default description if custom data list has been referenced
			NodeRef parentRef = nodeService.getPrimaryParent(nodeRef).getParentRef();
			// This applies to any data list item type not matched above. The list title comes from
			// the primary parent, which is the containing data list.
			String title = (String) nodeService.getProperty(parentRef, ContentModel.PROP_TITLE);
			description = I18NUtil.getMessage("workflow.default.description", firstTwoWordsInSiteTitle, title, description);
		} else {
			// The node is not a data list item, such as an attached document. The list title is
			// taken from the first item that attaches it. With no attaching items, the title stays
			// null and is passed to the message as null.
			String title = null;
			List<AssociationRef> attachmentRefs = nodeService.getSourceAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
			if (!attachmentRefs.isEmpty()) {
				// Only the first attaching item is used, even if several reference the node.
				NodeRef datalistRef = nodeService.getPrimaryParent(attachmentRefs.iterator().next().getSourceRef()).getParentRef();
				title = (String) nodeService.getProperty(datalistRef, ContentModel.PROP_TITLE);
			}
			description = I18NUtil.getMessage("workflow.default.description", firstTwoWordsInSiteTitle, title, description);
		}
		// The guard avoids formatting the prefixed type name when trace logging is off.
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("Workflow description (type %s): %s", datalistType.toPrefixString(serviceRegistry.getNamespaceService()),
					description));
		}
		// abbreviates to at most 130 characters
		return StringUtils.abbreviate(description, 130);
	}

	/**
	 * The commissioning package is ready only when it has at least one linked MC package, is
	 * itself in START status, and every linked package has mechanical completion approved.
	 */
	@Override
	public boolean isMCCCommissioningPackageReady(NodeRef nodeRef) {

		List<AssociationRef> mcPackagesRef = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);

		// without mcc packages the commissioning package is not ready
		if (mcPackagesRef.isEmpty()) {
			// An empty association list counts as not ready, rather than passing the "all packages
			// approved" loop trivially.
			return false;
		}

		// the mcc commissioning package must be in start status
		if (!LyseModel.MCCCommissioningPackagesStatus.START.getValue().equals(nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS))) {
			// The constant is compared against the property, so a missing status counts as not
			// START instead of throwing.
			return false;
		}

		// check if each mcc package is in mechanical complete status
		for (AssociationRef mcPackageRef : mcPackagesRef) {
			NodeRef mcPackage = mcPackageRef.getTargetRef();
			String status = (String) nodeService.getProperty(mcPackage, LyseModel.PROP_MCC_PACKAGES_STATUS);
			// A package with no status, or any status other than mechanical completion approved,
			// makes the whole result false.
			if (!LyseModel.MCCPackagesStatus.MECHANICAL_COMPLETION_APPROVED.getValue().equals(status)) {
				return false;
			}

		}

		return true;
	}

	@Override
	public boolean hasDeletePermission(NodeRef nodeRef) {
		// This overload always passes false as the second argument.
		return hasDeletePermission(nodeRef, false);
	}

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

	/**
	 * Decides whether the current user may edit a datalist item. The checks run in this order:
	 * lock, MCC company bypass, Write permission, then per-type status rules in two chains. Types
	 * the first chain does not settle fall through to the running-workflow check. Unknown types
	 * with no workflow id are editable.
	 */
	public boolean canEdit(NodeRef workflowNodeRef) {
		QName datalistType = nodeService.getType(workflowNodeRef);
		
		// A locked item is never editable, whatever the user's group or permissions, so this check
		// must stay ahead of every early return below.
		if(serviceRegistry.getLockService().getLockType(workflowNodeRef) != null){
			return false;
		}
	
		// Members of the MCC company group bypass the Write permission check and all status rules
		// that follow. Moving this below the permission check would take that bypass away.
		if(isMCCCompanyMC(workflowNodeRef)){
			return true;
		}
			
		if (permissionService.hasPermission(workflowNodeRef, "Write") != AccessStatus.ALLOWED) {
			return false;
		}
		
		String status = null;
		// First chain: some types return here outright and so ignore any running workflow. Others
		// only reject closed states, then fall through to the workflow id check and the second
		// chain.
		if (LyseDatalistModel.TYPE_ISSUE_PUNCH_LIST.equals(datalistType)) {
			status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS);
			// A null status counts as open, because StringUtils.equals is null-safe and compares
			// unequal here.
			return !(StringUtils.equals(status, LyseDatalistModel.IssueStatus.CLOSED.getValue()) || 
					StringUtils.equals(status, LyseWorkflowModel.IssuepunchlistForVerificationUserTaskOutcome.CLOSED_WITH_COMMENTS.getValue()));
		}else if (LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY.equals(datalistType)){
			status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_CIVIL_MQ_STATUS);
			if(!StringUtils.equals(status, LyseModel.CivilMQStatus.NOT_STARTED.getValue())){
				return false;
			}else{
				return true;
			}
		}else if (LyseDatalistModel.TYPE_MCC_PACKAGES.equals(datalistType)) {
			status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_MCC_PACKAGES_STATUS);
			// Completion approved blocks editing even for the MCC company group checked just
			// below.
			if(StringUtils.equals(status, LyseModel.MCCPackagesStatus.COMPLETION_APPROVED.getValue())){
				return false;
			}
			// Site group members may edit any status except completion approved. If the site has
			// no such group, the list is empty and only the status list below applies.
			List<String> groups = projectService.getSiteGroups(siteService.getSiteShortName(workflowNodeRef), "SiteMCCCompanyMC");
			if(!(groups.isEmpty()) && projectService.isSiteGroupMember(groups)){
				return true;
			}
			List<String> states = Arrays.asList(new String[]{LyseModel.MCCPackagesStatus.NEW.getValue(), LyseModel.MCCPackagesStatus.READY_FOR_FAT.getValue(), LyseModel.MCCPackagesStatus.FAT_FOR_APPROVAL.getValue(),
					LyseModel.MCCPackagesStatus.FAT_REJECTED.getValue(), LyseModel.MCCPackagesStatus.MECHANICAL_COMPLETION_FOR_APPROVAL.getValue(),LyseModel.MCCPackagesStatus.MECHANICAL_COMPLETION_REJECTED.getValue()});
			// A null or unknown status is not in the list, so the item is not editable.
			return states.contains(status);
		} else if (LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES.equals(datalistType)) {
			status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS);
			if(StringUtils.equals(status, LyseModel.MCCCommissioningPackagesStatus.READY_FOR_TAKE_OVER.getValue())){
				return false;
			}
			List<String> groups = projectService.getSiteGroups(siteService.getSiteShortName(workflowNodeRef), "SiteMCCCompanyMC");
			if(!(groups.isEmpty()) && projectService.isSiteGroupMember(groups)){
				return true;
			}
			// Non-members may edit only in START, and even then the item still goes through the
			// running-workflow check below.
			if(!StringUtils.equals(status, LyseModel.MCCCommissioningPackagesStatus.START.getValue())){
				return false;
			}
		} else if (LyseDatalistModel.TYPE_MCC_ACTION_LIST.equals(datalistType)) {
			status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_MCC_ACTION_REVIEW_STATUS);
			if(StringUtils.equals(status, LyseModel.MccActionReviewStatus.CLOSED.getValue())){
				return false;
			}
		} else if (LyseDatalistModel.TYPE_SITE_QUERY_LIST.equals(datalistType)) {
			status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_SITE_QUERY_STATUS);
			if(StringUtils.equals(status, LyseModel.SiteQueryStatus.CLOSED.getValue())){
				return false;
			}
		} else if (LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST.equals(datalistType)) {
			status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS);
			if(StringUtils.equals(status, LyseModel.ActionWithProjectReviewStatus.CLOSED.getValue())){
				return false;
			}
		} else if(LyseDatalistModel.TYPE_PUNCH_LIST.equals(datalistType) || LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST.equals(datalistType)){
			List<String> groups = projectService.getSiteGroups(siteService.getSiteShortName(workflowNodeRef), "SiteCompanyComm");
			if(!(groups.isEmpty()) && projectService.isSiteGroupMember(groups)){
				return true;
			}
		} else if (LyseDatalistModel.TYPE_MILESTONE_ITEM.equals(datalistType)) {
			// Milestones return here in every case, so the running-workflow check never applies to
			// them.
			status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_MILESTONE_STATUS);
			List<String> states = Arrays.asList(new String[]{LyseDatalistModel.MilestoneStatus.DRAFT.getValue(), LyseDatalistModel.MilestoneStatus.NOT_APPROVED.getValue(),
					LyseDatalistModel.MilestoneStatus.FOR_APPROVAL.getValue()});
			return states.contains(status);
		}else if (LyseDatalistModel.TYPE_CIVIL_MILESTONE.equals(datalistType)) {
			status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_CIVIL_MILESTONE_STATUS);
			List<String> states = Arrays.asList(new String[]{LyseDatalistModel.MilestoneStatus.DRAFT.getValue(), LyseDatalistModel.MilestoneStatus.NOT_APPROVED.getValue(),
					LyseDatalistModel.MilestoneStatus.FOR_APPROVAL.getValue()});
			return states.contains(status);
		} else if(LyseDatalistModel.TYPE_IAS_LIST.equals(datalistType)){
			status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_IAS_REVIEW_STATUS);
			List<String> states = Arrays.asList(new String[]{LyseModel.IasReviewStatus.DRAFT.getValue(), LyseModel.IasReviewStatus.READY_FOR_APPROVAL.getValue(),
					LyseModel.IasReviewStatus.REJECTED.getValue(), LyseModel.IasReviewStatus.DISCUSSION_SUPPLIER.getValue(),LyseModel.IasReviewStatus.DATE_AGREED.getValue(),
					LyseModel.IasReviewStatus.DISCUSSION_INTERFACE_RECEIVER.getValue()});
			return states.contains(status);
		} else if (LyseDatalistModel.TYPE_CIVIL_ACTION.equals(datalistType)) {
			status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_CIVIL_ACTION_REVIEW_STATUS);
			if(StringUtils.equals(status, LyseModel.CivilActionReviewStatus.CLOSED.getValue())){
				return false;
			}
		}

		// Items with a running workflow are not editable
		status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		if(status != null){
			return false;
		}
		// Contract and document list types need only the lock, permission and workflow checks.
		if (LyseDatalistModel.TYPE_CDL_LIST.equals(datalistType) || LyseDatalistModel.TYPE_CONTRACT_LIST.equals(datalistType) ||
			LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT.equals(datalistType) || LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST.equals(datalistType)) {
			return true;
		} 
		else {
			// Second chain: most types are editable only in their initial state, such as DRAFT,
			// NEW or IDENTIFIED_RISK. A null status fails these equality tests and makes the item
			// read-only.
			if (LyseDatalistModel.TYPE_ISSUE_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_ISSUE_STATUS);
				if (!StringUtils.equals(status, LyseDatalistModel.IssueStatus.DRAFT.getValue())) {
					return false;
				}
			} else if (LyseDatalistModel.TYPE_INTERFACE_ACTION.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_STATUS);
				if (!StringUtils.equals(status, LyseDatalistModel.IssueStatus.DRAFT.getValue())) {
					return false;
				}
			}else if (LyseDatalistModel.TYPE_HSE_ACTION_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_HSE_ACTION_REVIEW_STATUS);
				if (!StringUtils.equals(status, LyseModel.HseActionReviewStatus.DRAFT.getValue())) {
					return false;
				}
				
			} else if (LyseDatalistModel.TYPE_VARIATION_ORDER_REQUEST_ITEM.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_VOR_STATUS);
				// Variation orders stay editable in either draft stage, VOR or VO.
				if (!(StringUtils.equals(status, LyseWorkflowModel.VariationOrderStatus.VOR_DRAFT.getValue()) ||
					StringUtils.equals(status, LyseWorkflowModel.VariationOrderStatus.VO_DRAFT.getValue()))) {
					return false;
				}
			} else if (LyseDatalistModel.TYPE_MILESTONE_ITEM.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_MILESTONE_STATUS);
				if (!StringUtils.equals(status, LyseDatalistModel.MilestoneStatus.DRAFT.getValue())) {
					return false;
				}
			} else if (LyseDatalistModel.TYPE_NCR_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_NCR_STATUS);
				if (!StringUtils.equals(status, LyseDatalistModel.NcrStatus.DRAFT.getValue())) {
					return false;
				}
			} else if (LyseDatalistModel.TYPE_CORRESPONDENCE_ITEM.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_CORRESPONDENCE_STATUS);
				if (!StringUtils.equals(status, LyseDatalistModel.CorrespondenceStatus.DRAFT.getValue())) {
					return false;
				}
			} else if (LyseDatalistModel.TYPE_IRL_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_IRL_REVIEW_STATUS);
				if (!StringUtils.equals(status, LyseModel.IrlReviewStatus.DRAFT.getValue())) {
					return false;
				}
			} else if (LyseDatalistModel.TYPE_EPB_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_EPB_REVIEW_STATUS);
				if (!StringUtils.equals(status, LyseModel.EpbReviewStatus.DRAFT.getValue())) {
					return false;
				}
			} else if (LyseDatalistModel.TYPE_PUNCH_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_PUNCH_REVIEW_STATUS);
				if (!StringUtils.equals(status, LyseModel.PunchReviewStatus.DRAFT.getValue())) {
					return false;
				}
			} else if (LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS);
				if (!StringUtils.equals(status, LyseModel.CivilPunchReviewStatus.DRAFT.getValue())) {
					return false;
				}
			} else if (LyseDatalistModel.TYPE_RUI_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_RUI_REVIEW_STATUS);
				if (!StringUtils.equals(status, LyseModel.RUIReviewStatus.NEW.getValue())) {
					return false;
				}
			}else if (LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_RRM_STATUS);
				if (!StringUtils.equals(status, LyseModel.RiskReducingMeasuresStatus.IDENTIFIED_RISK.getValue())) {
					return false;
				}
			} else if (LyseDatalistModel.TYPE_HSE_SJA_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_HSE_SJA_STATUS);
				if (!StringUtils.equals(status, LyseModel.SJAStatus.DRAFT.getValue())) {
					return false;
				}
			}else if (LyseDatalistModel.TYPE_INTERFACE_ACCOMMODATION_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_INTERFACE_ACCO_STATUS);
				if (!StringUtils.equals(status, LyseModel.AccommodationStatus.DRAFT.getValue())) {
					return false;
				}
			}else if (LyseDatalistModel.TYPE_CIVIL_CORRESPONDENCE_ITEM.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_STATUS);
				if (!StringUtils.equals(status, LyseDatalistModel.CivilCorrespondenceStatus.DRAFT.getValue())) {
					return false;
				}
			}else if (LyseDatalistModel.TYPE_USER_FEEDBACK.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_USER_FEEDBACK_STATUS);
				if (!StringUtils.equals(status, LyseDatalistModel.FeedbackStatus.DRAFT.getValue())) {
					return false;
				}
			}else if (LyseDatalistModel.TYPE_CIVIL_TECHNICAL_QUERIES.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_CIVIL_TQ_STATUS);
				if (!StringUtils.equals(status, LyseModel.CivilTechnicalQueryStatus.DRAFT.getValue())) {
					return false;
				}
			}else if (LyseDatalistModel.TYPE_SITE_QUERY_NG_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_SITE_QUERY_NG_STATUS);
				if (!StringUtils.equals(status, LyseModel.SiteQueryNgStatus.DRAFT.getValue())) {
					return false;
				}
			}else if (LyseDatalistModel.TYPE_CIVIL_VARIATION_ORDER_REQUEST_ITEM.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_STATUS);
				if (!(StringUtils.equals(status, LyseWorkflowModel.CivilVariationOrderStatus.VOR_DRAFT.getValue()) ||
					StringUtils.equals(status, LyseWorkflowModel.CivilVariationOrderStatus.VO_DRAFT.getValue()))) {
					return false;
				}
			}else if (LyseDatalistModel.TYPE_QA_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_QA_REVIEW_STATUS);
				// QA items return here and stay editable in every status except COMPLETED,
				// including a null status.
				return !LyseModel.QAReviewStatus.COMPLETED.getValue().equals(status);
			} 
		}
		
		// Reached by types with no matching rule and by types whose status passed the checks
		// above.
		return true;
	}

	/**
	 * Appends a workflow id to the item's Share workflow history. It runs as system so the write
	 * succeeds even when the current user lacks Write on the item.
	 */
	private void addShareWorkflowHistory(final NodeRef nodeRef, final String workflowId) {
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			public Void doWork() throws Exception {
				ArrayList<String> shareWorkflowIds = (ArrayList<String>)nodeService.getProperty(nodeRef, LyseModel.PROP_SHARE_HISTORY_WORKFLOW_IDS);
				// A missing property starts a new one-element list. Duplicate ids are not
				// filtered, so the same id added twice is stored twice.
				if(shareWorkflowIds != null){
					shareWorkflowIds.add(workflowId);					
				}else{
					shareWorkflowIds = new ArrayList<String>();
					shareWorkflowIds.add(workflowId);	
				}
				
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(String.format("Storing Share workflows on item %s: %s", nodeRef, shareWorkflowIds));
				}
				// The auditable aspect is disabled around the write so that recording history does
				// not change the item's modifier or modified date. The enable call must follow the
				// set, or auditing stays off for this node.
				behaviourFilter.disableBehaviour(nodeRef, ContentModel.ASPECT_AUDITABLE);
				nodeService.setProperty(nodeRef, LyseModel.PROP_SHARE_HISTORY_WORKFLOW_IDS, shareWorkflowIds);
				behaviourFilter.enableBehaviour(nodeRef, ContentModel.ASPECT_AUDITABLE);
				return null;
			}
		});
	}

	public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
		this.behaviourFilter = behaviourFilter;
	}

	/**
	 * Delegates directly to the workflow service. The item's workflow id property is not cleared
	 * here.
	 */
	public void cancelWorkflowForDatalistItem(final String workflowId) {
		workflowService.cancelWorkflow(workflowId);
	}

	/**
	 * Only marks the CDL review status as REVOKED. Any running workflow is not cancelled by this
	 * call.
	 */
	public void revokeEngineeringWorkflow(NodeRef engNodeRef){
		nodeService.setProperty(engNodeRef, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.REVOKED.getValue());
	}

    /**
     * Returns false as soon as a workflow id is recorded. Otherwise the creator, the owner or a
     * member of the site's company safety coordinator group may start the workflow.
     */
    @Override
    public boolean canStartRiskReducingMeasuresWorkflow(NodeRef nodeRef) {
        // if a workflow is already started
        if (nodeService.getProperty(nodeRef,
                LyseDatalistModel.PROP_WORKFLOW_ID) != null) {
            // can not start another workflow for this related workflow
            return false;
        } else {
            // This assumes a user is authenticated, because a null name would fail on equals.
            String currentUser = authenticationService.getCurrentUserName();

            // if the user created the item
            if (currentUser.equals((String) nodeService.getProperty(nodeRef,
                    ContentModel.PROP_CREATOR))
                    // or if the owner is the current user
                    || currentUser.equals(ownableService.getOwner(nodeRef))) {
                return true;
            } else { // if the user is a company safety coordinator
                List<String> compantSafetyCoordinator = projectService
                        .getSiteGroups(siteService.getSiteShortName(nodeRef),
                                "SiteHSECompanySafetyCoordinator");
                // An empty group list means the site has no such group, so membership is not
                // checked.
                if (!compantSafetyCoordinator.isEmpty()
                        && projectService
                                .isSiteGroupMember(compantSafetyCoordinator)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Throws instead of returning, so callers stop before starting a second workflow for the same
     * item.
     */
    private void checkWorkflowAlreadyStarted(NodeRef nodeRef) {
        String workflowId = (String) nodeService.getProperty(nodeRef,
                LyseDatalistModel.PROP_WORKFLOW_ID);
        if (workflowId != null) {
            throw new WebScriptException(
                    "error.datalist_already_has_related_workflow");
        }
    }

    @Override
    public boolean completeCivilMeasuredQuantities(final NodeRef nodeRef) {
        String workflowId = (String) nodeService.getProperty(nodeRef,
                LyseDatalistModel.PROP_WORKFLOW_ID);
        String status = (String) nodeService.getProperty(nodeRef,
                LyseModel.PROP_CIVIL_MQ_STATUS);

        boolean completed = false;

        // An approved item is moved straight to completed and locked without involving any
        // workflow task.
        if (LyseModel.CivilMQStatus.APPROVED.getValue().equals(status)) {
            completed = AuthenticationUtil
                    .runAsSystem(new AuthenticationUtil.RunAsWork<Boolean>() {

                        @Override
                        public Boolean doWork() {
                            nodeService.setProperty(nodeRef,
                                    LyseModel.PROP_CIVIL_MQ_STATUS,
                                    LyseModel.CivilMQStatus.COMPLETED.getValue());
                            nodeService.setProperty(nodeRef,
                                    LyseModel.PROP_CIVIL_MQ_COMPLETE,
                                    true);
                            lockService.lock(nodeRef);
                            return true;
                        }

                    });
        }
        // This branch runs only for items whose workflow was started and whose status is still not
        // completed. An approved item is handled by the branch above instead, because the two
        // status values cannot both match.
        if (workflowId != null
                && LyseModel.CivilMQStatus.NOT_COMPLETED.getValue().equals(
                        status)) {
            WorkflowTaskQuery taskQuery = new WorkflowTaskQuery();
            taskQuery.setActive(true);
            taskQuery.setTaskState(WorkflowTaskState.IN_PROGRESS);
            taskQuery.setProcessId(workflowId);
            List<WorkflowTask> tasks = workflowService.queryTasks(taskQuery,
                    true);
            for (final WorkflowTask task : tasks) {
                // Each pass overwrites completed, so the value returned reflects only the last
                // task processed. If the query finds no task, the value set by the approved branch
                // above stands.
                completed = AuthenticationUtil
                        .runAsSystem(new AuthenticationUtil.RunAsWork<Boolean>() {

                            @Override
                            public Boolean doWork() throws Exception {
                                Map<QName, Serializable> taskProperties = task
                                        .getProperties();
                                // we just update the complete field.
                                taskProperties.put(
                                        LyseModel.PROP_CIVIL_MQ_COMPLETE, true);
                                WorkflowTask updatedTask = workflowService
                                        .updateTask(task.getId(),
                                                taskProperties, null, null);
                                // The task is updated before it is ended so that the complete flag
                                // is already on the task when the end-task outcome is taken.
                                updatedTask = workflowService
                                        .endTask(
                                                updatedTask.getId(),
                                                LyseWorkflowModel.CivilMeasuredQuantityStartWFUserTaskOutcome.END_TASK
                                                        .getValue());
                                // The item is locked only after the workflow task has been ended
                                // inside the same system run, so a failure in updateTask or
                                // endTask leaves the item unlocked.
                                lockService.lock(nodeRef);
                                return WorkflowTaskState.COMPLETED
                                        .equals(updatedTask.getState());
                            }
                        });
            }
        }
        return completed;
    }

    @Override
    public boolean incompleteCivilMeasuredQuantities(final NodeRef nodeRef) {
        // Everything runs as system, so the caller's own permissions do not limit the unlock, the
        // property writes or the workflow start. The result is always true unless an exception is
        // thrown.
        return (Boolean) AuthenticationUtil
                .runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

                    @Override
                    public Object doWork() {
                        // The lock is released first because the item has to be editable again
                        // before its status and complete flag are reset.
                        lockService.unlock(nodeRef);
                        nodeService.setProperty(nodeRef,
                                LyseModel.PROP_CIVIL_MQ_STATUS,
                                LyseModel.CivilMQStatus.APPROVED.getValue());
                        nodeService.setProperty(nodeRef,
                                LyseModel.PROP_CIVIL_MQ_COMPLETE, false);
                        // A new civil measured quantity workflow is started only when none is
                        // recorded on the item, so calling this twice does not start a second one.
                        if (nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID) == null)
                            startCivilMeasuredQuantityWorkflow(nodeRef);

                        return true;
                    }
                });
    }

    @Override
    public boolean revokeSafeWorkPermit(NodeRef swpNodeRef) {
        String workflowId = (String) nodeService.getProperty(swpNodeRef,
                LyseDatalistModel.PROP_WORKFLOW_ID);
        String status = (String) nodeService.getProperty(swpNodeRef,
                LyseModel.PROP_SWP_STATUS);
        int signalledTimers = 0;

        if (LOGGER.isTraceEnabled())
            LOGGER.trace(String.format(
                    "revokeSafeWorkPermit: workflowId=%s, status=%s",
                    workflowId, status));

        // Timers are signalled only while the permit is approved and current. Any other status
        // leaves the workflow untouched.
        if (workflowId != null
                && LyseModel.SafeWorkPermitStatus.APPROVED_CURRENT.getValue()
                        .equals(status)) {
            List<WorkflowTimer> timers = workflowService.getTimers(workflowId);
            if (LOGGER.isTraceEnabled())
                LOGGER.trace("Timers: " + timers);
            for (final WorkflowTimer timer : timers) {
                if (LOGGER.isTraceEnabled())
                    LOGGER.trace("Stopping timer: " + timer.getName());
                boolean success = AuthenticationUtil
                        .runAsSystem(new AuthenticationUtil.RunAsWork<Boolean>() {
                            @Override
                            public Boolean doWork() throws Exception {
                                WorkflowPath workflowPath = workflowService
                                        .signal(timer.getPath().getId(), null);
                                // A signalled timer path that is no longer active counts as
                                // stopped. A path that stays active is not counted.
                                return !workflowPath.isActive();
                            }
                        });
                if (success)
                    signalledTimers++;

            }
        }
        // The method returns true if at least one timer ended its path. A permit without a
        // workflow id, with a status other than approved-current, or with no timers returns false.
        return signalledTimers > 0;
    }

    @Override
    public boolean completeSafeWorkPermit(final NodeRef swpNodeRef) {
        String workflowId = (String) nodeService.getProperty(swpNodeRef,
                LyseDatalistModel.PROP_WORKFLOW_ID);
        String status = (String) nodeService.getProperty(swpNodeRef,
                LyseModel.PROP_SWP_STATUS);
        int completedTasks = 0;

        if (LOGGER.isTraceEnabled())
            LOGGER.trace(String.format(
                    "completeSafeWorkPermit: workflowId=%s, status=%s",
                    workflowId, status));

        // Completion applies only to permits that are expired or rejected and that have a
        // workflow. Any other status returns false without touching the workflow.
        if (workflowId != null
                && (LyseModel.SafeWorkPermitStatus.APPROVED_EXPIRED
                        .getValue().equals(status) || LyseModel.SafeWorkPermitStatus.REJECTED
                        .getValue().equals(status))) {
            WorkflowTaskQuery taskQuery = new WorkflowTaskQuery();
            taskQuery.setActive(true);
            taskQuery.setTaskState(WorkflowTaskState.IN_PROGRESS);
            taskQuery.setProcessId(workflowId);
            // Only the "consider new request" user task is ended. Other in-progress tasks of the
            // same process are left alone.
            taskQuery.setTaskName(QName.createQName("http://ns.quanolia.no/model/workflow/1.0", "mccSafeWorkPermitConsiderNewRequestUserTask"));
            List<WorkflowTask> tasks = workflowService.queryTasks(taskQuery,
                    true);
            if (LOGGER.isTraceEnabled())
                LOGGER.trace("Tasks: " + tasks);
            for (final WorkflowTask task : tasks) {
                if (LOGGER.isTraceEnabled())
                    LOGGER.trace("Completing task: " + task.getName());
                boolean completed = AuthenticationUtil
                        .runAsSystem(new AuthenticationUtil.RunAsWork<Boolean>() {

                            @Override
                            public Boolean doWork() throws Exception {
                                // Copy the permit's properties and associations
                                // onto the task before ending it.
                                Map<QName, Serializable> taskProperties = task
                                        .getProperties();

                                // The permit's current property values overwrite the task's values
                                // for every name in the listener's list, including null when the
                                // permit has no value for that property.
                                for (QName property : ConsiderNewRequestUserTaskCompleteListener.PROPERTIES) {
                                    taskProperties
                                            .put(property,
                                                    nodeService.getProperty(
                                                            swpNodeRef,
                                                            property));
                                }

                                // Associations are stored on the task as target node collections
                                // under the association name. This relies on the cast to
                                // Serializable holding for what getTargetNodes returns.
                                for (QName assoc : ConsiderNewRequestUserTaskCompleteListener.ASSOCIATIONS) {
                                    taskProperties
                                            .put(assoc,
                                                    (Serializable) lyseNodeUtils
                                                            .getTargetNodes(
                                                                    swpNodeRef,
                                                                    assoc));
                                }

                                WorkflowTask updatedTask = workflowService
                                        .updateTask(task.getId(),
                                                taskProperties, null, null);
                                updatedTask = workflowService
                                        .endTask(
                                                updatedTask.getId(),
                                                LyseWorkflowModel.SafeWorkPermitConsiderNewRequestOutcome.COMPLETE
                                                        .getValue());
                                return WorkflowTaskState.COMPLETED
                                        .equals(updatedTask.getState());
                            }
                        });
                if (completed)
                    completedTasks++;

            }
        }
        // The method returns true if at least one matching task reached the completed state.
        return completedTasks > 0;
    }
}
