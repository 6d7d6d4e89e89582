package no.quanolia.alfresco.repo.service;

import de.torletix.alfresco.repo.datalist.DatalistIDService;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import org.alfresco.error.AlfrescoRuntimeException;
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
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.WebScriptException;

public class LyseWorkflowServiceImpl implements InitializingBean, LyseWorkflowService{
	
	private WorkflowService workflowService;
	private SiteService siteService;
	private NodeService nodeService;
	private ServiceRegistry serviceRegistry;
	
	private String actionWithProjectWorkflowDefinitionName;
	private String riskReducingMeasuresWorkflowDefinitionName;
	private String siteQueryWorkflowDefinitionName;
	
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

}
