package no.quanolia.alfresco.repo.service;

import de.torletix.alfresco.repo.datalist.DatalistIDService;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.alfresco.service.cmr.workflow.WorkflowPath;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class LyseWorkflowServiceImpl implements InitializingBean, LyseWorkflowService {

    private static final Logger LOGGER = Logger.getLogger(LyseWorkflowServiceImpl.class);

    private WorkflowService workflowService;
    private SiteService siteService;
    private NodeService nodeService;
    private AuthorityService authorityService;
    private PermissionService permissionService;
	
	private String variationOrderWorkflowDefinitionName;
	private String milestoneWorkflowDefinitionName;
	private String civilVariationOrderWorkflowDefinitionName;
	
	@Autowired
	@Qualifier("lyse.projectService")
	private ProjectService projectService;

    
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
    
}
