/*
 * Shared base for action task listeners that write a completed task's values back to the datalist
 * item linked to the workflow. copyActionTaskVariablesToDatalistItem resolves that item from the
 * execution, copies the due date, conclusion, action, ten generic text fields and three generic
 * number fields from task variables onto the node, then aligns four member and group associations
 * through synchronizeAssocs. synchronizeAssocs reads a task variable named after the association
 * and replaces the node's association with at most one target, or clears it and blanks the
 * matching task variable. The completion listeners shown call the copy method inside a system
 * runAs block.
 */
package no.quanolia.alfresco.workflow.generic.action;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public abstract class AbstractActionTaskListener extends AbstractTaskListener {

	private static final long serialVersionUID = -5968185821743209562L;

	private static final Logger logger = Logger.getLogger(AbstractActionTaskListener.class);

	/**
	 * Each call resolves the related datalist item again from the execution, so that variable must
	 * be set. Writes go through the node service with whatever authentication the caller runs
	 * under.
	 */
	protected void copyActionTaskVariablesToDatalistItem(DelegateTask task) {
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		ActivitiScriptNode datalistItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(
				task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		NodeRef datalistItem = datalistItemScriptNode.getNodeRef();

		//Set due date
		Serializable dueDate = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_GENERIC_ACTION_DUE_DATE);
		// The due date is written even when the task variable is null, so an empty task value
		// clears the node's due date. Every other field below is copied only when it is non-null,
		// so a null task value keeps the node's existing value.
		nodeService.setProperty(datalistItem,LyseModel.PROP_GENERIC_ACTION_DUE_DATE, dueDate);

		Serializable conclusion = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_GENERIC_TEXT_CONCLUSION_PROPERTY);
		if(conclusion != null) {
			nodeService.setProperty(datalistItem, LyseModel.PROP_GENERIC_TEXT_CONCLUSION_PROPERTY, conclusion);
		}

		Serializable action = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_GENERIC_ACTION_PROPERTY);
		if (action != null) {
			nodeService.setProperty(datalistItem, LyseModel.PROP_GENERIC_ACTION_PROPERTY, action);
		}

		Serializable genericTextField1 = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_GENERIC_TEXT_PROPERTY1);
		if(genericTextField1 != null) {
			nodeService.setProperty(datalistItem, LyseModel.PROP_GENERIC_TEXT_PROPERTY1, genericTextField1);
		}

		Serializable genericTextField2 = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_GENERIC_TEXT_PROPERTY2);
		if(genericTextField2 != null) {
			nodeService.setProperty(datalistItem, LyseModel.PROP_GENERIC_TEXT_PROPERTY2, genericTextField2);
		}
		Serializable genericTextField3 = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_GENERIC_TEXT_PROPERTY3);
		if(genericTextField3 != null) {
			nodeService.setProperty(datalistItem, LyseModel.PROP_GENERIC_TEXT_PROPERTY3, genericTextField3);
		}
		Serializable genericTextField4 = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_GENERIC_TEXT_PROPERTY4);
		if(genericTextField4 != null) {
			nodeService.setProperty(datalistItem, LyseModel.PROP_GENERIC_TEXT_PROPERTY4, genericTextField4);
		}
		Serializable genericTextField5 = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_GENERIC_TEXT_PROPERTY5);
		if(genericTextField5 != null) {
			nodeService.setProperty(datalistItem, LyseModel.PROP_GENERIC_TEXT_PROPERTY5, genericTextField5);

		}
		Serializable genericTextField6 = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_GENERIC_TEXT_PROPERTY6);
		if(genericTextField6 != null) {
			nodeService.setProperty(datalistItem, LyseModel.PROP_GENERIC_TEXT_PROPERTY6, genericTextField6);

		}
		Serializable genericTextField7 = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_GENERIC_TEXT_PROPERTY7);
		if(genericTextField7 != null) {
			nodeService.setProperty(datalistItem, LyseModel.PROP_GENERIC_TEXT_PROPERTY7, genericTextField7);

		}
		Serializable genericTextField8 = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_GENERIC_TEXT_PROPERTY8);
		if(genericTextField8 != null) {
			nodeService.setProperty(datalistItem, LyseModel.PROP_GENERIC_TEXT_PROPERTY8, genericTextField8);

		}
		Serializable genericTextField9 = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_GENERIC_TEXT_PROPERTY9);
		if(genericTextField9 != null) {
			nodeService.setProperty(datalistItem, LyseModel.PROP_GENERIC_TEXT_PROPERTY9, genericTextField9);

		}
		Serializable genericTextField10 = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_GENERIC_TEXT_PROPERTY10);
		if(genericTextField10 != null) {
			nodeService.setProperty(datalistItem, LyseModel.PROP_GENERIC_TEXT_PROPERTY10, genericTextField10);
		}

		Serializable genericNumberField1 = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_GENERIC_NUMBER_PROPERTY1);
		if(genericNumberField1 != null) {
			nodeService.setProperty(datalistItem, LyseModel.PROP_GENERIC_NUMBER_PROPERTY1, genericNumberField1);
		}

		Serializable genericNumberField2 = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_GENERIC_NUMBER_PROPERTY2);
		if(genericNumberField2 != null) {
			nodeService.setProperty(datalistItem, LyseModel.PROP_GENERIC_NUMBER_PROPERTY2, genericNumberField2);
		}

		Serializable genericNumberField3 = (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_GENERIC_NUMBER_PROPERTY3);
		if(genericNumberField3 != null) {
			nodeService.setProperty(datalistItem, LyseModel.PROP_GENERIC_NUMBER_PROPERTY3, genericNumberField3);
		}

		// Each pair uses the same QName as both the association type and the task variable, so an
		// empty selection clears the association and sets the task variable of that name to an
		// empty string.
		synchronizeAssocs(task, nodeService, datalistItem, LyseModel.ASSOC_GENERIC_MEMBER1, LyseModel.ASSOC_GENERIC_MEMBER1);
		synchronizeAssocs(task, nodeService, datalistItem, LyseModel.ASSOC_GENERIC_MEMBER2, LyseModel.ASSOC_GENERIC_MEMBER2);
		synchronizeAssocs(task, nodeService, datalistItem, LyseModel.ASSOC_GENERIC_GROUP1, LyseModel.ASSOC_GENERIC_GROUP1);
		synchronizeAssocs(task, nodeService, datalistItem, LyseModel.ASSOC_GENERIC_GROUP2, LyseModel.ASSOC_GENERIC_GROUP2);

	}

	/**
	 * Replaces the association of the given type on the datalist item with the target held in the
	 * task variable named by association. workflowProp names the task variable that is set to an
	 * empty string when the selection is empty.
	 */
	protected void synchronizeAssocs(DelegateTask task, NodeService nodeService, NodeRef datalistItem, QName association, QName workflowProp) {
		Object associationValue = getLyseWorkflowUtil().getTaskVar(task, association);
		NodeRef  associationNodeRef = null;
		// Null or an empty string means nothing is selected and falls through to the clearing
		// branch below.
		if(associationValue != null && !"".equals(associationValue)) {
			if(associationValue instanceof ActivitiScriptNodeList)
			{
				ActivitiScriptNodeList associationScriptNodeList = (ActivitiScriptNodeList) associationValue;
				// An empty list means nothing is selected, so the association is removed from the datalist item.
				if(CollectionUtils.isEmpty(associationScriptNodeList) || associationScriptNodeList.isEmpty()) {
					nodeService.setAssociations(datalistItem, association, new ArrayList<NodeRef>());
					getLyseWorkflowUtil().setTaskVar(task, workflowProp, "");
				} else {
					// Only the first node of a list is kept: a selection of nodes A, B and C
					// leaves the association pointing at A alone.
					ActivitiScriptNode associationScriptNode = associationScriptNodeList.get(0);
					associationNodeRef = associationScriptNode.getNodeRef();
				}	
			}
			else 
			{
				// Any other non-empty value is taken to be a single ActivitiScriptNode; a value of
				// another type would fail this cast.
				ActivitiScriptNode associationScriptNode = ((ActivitiScriptNode) associationValue);
				associationNodeRef = associationScriptNode.getNodeRef();
			}
			// This stays null after the empty-list branch, which has already cleared the
			// association, so the node is not written twice.
			if(associationNodeRef != null) {
				List<NodeRef> associations = new ArrayList<NodeRef>();
				associations.add(associationNodeRef);
				nodeService.setAssociations(datalistItem, association,associations);
			}
		} else  {
			// No value selected: clear the task variable and the association.
			List<NodeRef> associations = new ArrayList<NodeRef>();
			getLyseWorkflowUtil().setTaskVar(task, workflowProp, "");
			nodeService.setAssociations(datalistItem, association, associations);
		}
	}
}
