package no.quanolia.alfresco.repo.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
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

    private final static Logger LOGGER = Logger.getLogger(LyseWorkflowServiceImpl.class);

    private WorkflowService workflowService;
    private SiteService siteService;
    private NodeService nodeService;
    
    private String correspondenceWorkflowDefinitionName;
    private String riskWorkflowDefinitionName;
    private String civilCorrespondenceWorkflowDefinitionName;
    private CorrespondenceTaskRepliesNodeLocatorService correspondenceTaskRepliesNodeLocator;
    
    @Autowired
    @Qualifier("lyse.projectService")
    private ProjectService projectService;

    @Autowired
    @Qualifier("lyse.nodeUtils")
    private LyseNodeUtils lyseNodeUtils;
    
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
    
}
