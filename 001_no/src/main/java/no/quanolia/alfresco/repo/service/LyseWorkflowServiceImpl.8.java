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
import org.alfresco.model.ContentModel;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.alfresco.service.cmr.workflow.WorkflowPath;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.WebScriptException;

/**
 * Starts the HSE and generic action-list workflows from a datalist item. The item's properties and
 * associations are copied into start properties, and the resulting workflow id is written back to
 * the item.
 */
public class LyseWorkflowServiceImpl implements InitializingBean, LyseWorkflowService {

    private static final Logger LOGGER = Logger.getLogger(LyseWorkflowServiceImpl.class);

    private WorkflowService workflowService;
    private SiteService siteService;
    private NodeService nodeService;

    private ServiceRegistry serviceRegistry;

    private String hseActionWorkflowDefinitionName;
    private String genericActionWorkflowDefinitionName;
    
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

}
