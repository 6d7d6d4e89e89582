package no.quanolia.alfresco.repo.service;

import de.torletix.alfresco.repo.datalist.DatalistIDService;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.alfresco.service.cmr.workflow.WorkflowPath;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.extensions.webscripts.WebScriptException;

public class LyseWorkflowServiceImpl implements InitializingBean, LyseWorkflowService {

    private static final Logger LOGGER = Logger.getLogger(LyseWorkflowServiceImpl.class);

    private WorkflowService workflowService;
    private SiteService siteService;
    private NodeService nodeService;
    private AuthorityService authorityService;
    private PermissionService permissionService;
    private ServiceRegistry serviceRegistry;
    private String ncrWorkflowDefinitionName;
    private String sjaWorkflowDefinitionName;
    private String civilMilestoneWorkflowDefinitionName;
    @Autowired
    @Qualifier("lyse.projectService")
    private ProjectService projectService;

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

}
