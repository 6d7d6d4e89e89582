/*
 * Shared helpers for the measured-quantity workflow task listeners. Each helper finds the data
 * list item through the execution variable ASSOC_RELATED_DATALIST_ITEM, then reads or writes that
 * item. The helpers copy task form values onto the item and keep its document association in step
 * with the task. They also bump the revision, add to the accumulated quantity, toggle the
 * minor-version aspect and push prefixed task variables up to the execution. The base
 * notifyInternal only traces, so subclasses override it and call these helpers in the order their
 * step needs.
 */
package no.quanolia.alfresco.workflow.civil.measuredquantity;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

/**
 * Every helper except copyTaskVariablesToExecutionScope fails with a NullPointerException if the
 * related data list item execution variable is unset, because getItemNodeRef and
 * syncronizeAttachments dereference it without a check.
 */
public class AbstractMeasuredQuantityTaskListener extends AbstractTaskListener {

	private static final long serialVersionUID = -8650865846817024001L;

	private static final Logger LOGGER = Logger.getLogger(AbstractMeasuredQuantityTaskListener.class);

	@Override
	protected void notifyInternal(final DelegateTask task) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Entered update");
		}
	}

	/**
	 * Only task-local variables are scanned, and only names with one of the five listed prefixes
	 * are copied. For example, a local variable named cm_title is copied while bpm_comment stays
	 * task-local. Subclasses call this last so that status values they set earlier reach the
	 * execution.
	 */
	protected void copyTaskVariablesToExecutionScope(DelegateTask task) {
		DelegateExecution execution = task.getExecution();
		Set<String> variableNames = task.getVariableNamesLocal();
		for (Iterator<String> it = variableNames.iterator(); it.hasNext();) {
			String name = it.next();
			if (name.startsWith("lysewf_") || name.startsWith("lyse_") || name.startsWith("lysep_") || name.startsWith("lysedl_") || name.startsWith("cm_")) {
				Object value = task.getVariableLocal(name);

				// Attachment variables are not copied to the execution scope
				if ("lysedl_attachments".equals(name) || "lyse_civilMqDocument".equals(name)) {
					LOGGER.warn("Skipping " + name + ", value=" + value + ", type=" + (value != null ? value.getClass() : null));
				} else {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("Copying property " + name + "=" + value + " from task scope to execution scope, type=" + (value != null ? value.getClass() : null));
					}
					execution.setVariable(name, value);
				}

			}
		}
	}

	/**
	 * Each of the fourteen properties is overwritten with the current task variable value. The
	 * cast throws ClassCastException if a task value is not Serializable. Callers set the status
	 * task variable first so the new status is what lands on the item.
	 */
	protected void copyCivilMeasuredQuantityTaskVariablesToDatalistItem(DelegateTask task) {
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		NodeRef civilMeasuredQuantityItem = getItemNodeRef(task);
		
		nodeService.setProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_STATUS, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_MQ_STATUS));
		nodeService.setProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_TYPE, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_MQ_TYPE));
		nodeService.setProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_ITEM_NUMBER, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_MQ_ITEM_NUMBER));
		nodeService.setProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_PLAN_SECTION, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_MQ_PLAN_SECTION));
		nodeService.setProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_NS_CODE, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_MQ_NS_CODE));
		nodeService.setProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_HEADING, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_MQ_HEADING));
		nodeService.setProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_ITEM_DESCRIPTION, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_MQ_ITEM_DESCRIPTION));
		nodeService.setProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_UNIT, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_MQ_UNIT));
		nodeService.setProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_UNIT_PRICE, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_MQ_UNIT_PRICE));
		nodeService.setProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_CONTRACT_QUANTITY, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_MQ_CONTRACT_QUANTITY));
		nodeService.setProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_BILL_NUMBER, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_MQ_BILL_NUMBER));
		nodeService.setProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_BILL_DATE, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_MQ_BILL_DATE));
		nodeService.setProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_BILL_QUANTITY, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_MQ_BILL_QUANTITY));
		nodeService.setProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_COMPLETE, (Serializable) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_MQ_COMPLETE));
		
	}
	
	/**
	 * Replaces the item's document association with the task's document list. It acts only when
	 * the two lists differ, so an unchanged list is not relocked or moved again. When they differ,
	 * it sets the association as the system user and stores the list in the execution. It then
	 * locks the documents, makes the first one undeletable and moves them into an attachments
	 * folder keyed by the item's data list ID.
	 */
	protected void syncronizeAttachments(DelegateTask task) {
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		ActivitiScriptNode datalistMQItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef civilMeasuredQuantityItem = datalistMQItemScriptNode.getNodeRef();
		
		LyseWorkflowService lyseWorkflowService = (LyseWorkflowService)workflowUtil.getAlfrescoContextBean("lyse.workflowService");
		
		final ArrayList<NodeRef> mqDocument = workflowUtil.getNodeArrayList(task, LyseModel.ASSOC_CIVIL_MQ_DOCUMENT);

		ArrayList<NodeRef> datalistMQAttachment = lyseWorkflowService.getAssociatedNodes(civilMeasuredQuantityItem, LyseModel.ASSOC_CIVIL_MQ_DOCUMENT);

		// Synchronize to datalist item and datalist
		if (!mqDocument.equals(datalistMQAttachment)) {

			// Running as the system user lets the association be rewritten whatever the
			// permissions of the user completing the task.
			AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
				@Override
				public Void doWork() throws Exception {
					// Synchronize
					nodeService.setAssociations(civilMeasuredQuantityItem, LyseModel.ASSOC_CIVIL_MQ_DOCUMENT, mqDocument);


					return null;
				}
			}, AuthenticationUtil.getSystemUserName());
			getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseModel.ASSOC_CIVIL_MQ_DOCUMENT, mqDocument);

			
			// Lock attachment
			workflowUtil.lockNodes(workflowUtil.getNodeList(task, LyseModel.ASSOC_CIVIL_MQ_DOCUMENT));
			// Only the first document is made undeletable; an empty document list is skipped.
			if (!mqDocument.isEmpty()) {
				nodeService.addAspect(mqDocument.get(0), ContentModel.ASPECT_UNDELETABLE, null);
			}
			
			// Move attachment
			moveToAttachmentsFolder("Measured quantity", String.valueOf(nodeService.getProperty(civilMeasuredQuantityItem, DatalistIDService.PROP_DATALISTITEM_ID)), civilMeasuredQuantityItem, mqDocument);

		}
	}

	/**
	 * An item with no revision gets 0, and an existing value is incremented by one, so 3 becomes
	 * 4. An unset revision and a revision of 0 both lead to a first stored value of 0 or 1
	 * respectively.
	 */
	protected void bumpRevisionNumber(DelegateTask task) {
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		NodeRef datalistItem = getItemNodeRef(task);
		//bump revision, starting at 0 if no revision is set
		Long revision = (Long) nodeService.getProperty(datalistItem, LyseModel.PROP_CIVIL_MQ_REVISION_NUMBER);
		Long newRevision = 0L;
		if(revision != null) {
			newRevision = revision + 1L;
		} 
		
		nodeService.setProperty(datalistItem, LyseModel.PROP_CIVIL_MQ_REVISION_NUMBER, newRevision);
		
	}

	/**
	 * Adds the submitted bill quantity from the task variable to the quantity stored on the item.
	 * For example, a stored 12.5 plus a bill of 2.5 gives 15.0. Auto-unboxing throws a
	 * NullPointerException if either value is null.
	 */
	protected void updateAccumulatedQuantity(DelegateTask task) {
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		NodeRef civilMeasuredQuantityItem = getItemNodeRef(task);

		double quantity = (Double) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_MQ_BILL_QUANTITY);
		double accumulatedQuantity  = (Double) nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_ACCUMULATED_QUANTITY);
		nodeService.setProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_ACCUMULATED_QUANTITY, accumulatedQuantity  + quantity);
	}
	
	/**
	 * Passing true always removes the aspect. Passing false adds it only when it is absent, which
	 * makes repeated calls harmless.
	 */
	protected void alterTriggerMinorVersionAspect(DelegateTask task, boolean removeAspect) {
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		NodeRef civilMeasuredQuantityItem = getItemNodeRef(task);

		// Add or remove aspect depending on parameter
		if (removeAspect) {
			nodeService.removeAspect(civilMeasuredQuantityItem, LyseModel.ASPECT_TRIGGER_MINOR_VERSION);
		}
		else if (!nodeService.hasAspect(civilMeasuredQuantityItem, LyseModel.ASPECT_TRIGGER_MINOR_VERSION)) {
			// Add aspect only if not already present (and parameter is set to add)
			nodeService.addAspect(civilMeasuredQuantityItem, LyseModel.ASPECT_TRIGGER_MINOR_VERSION, null);
		}		
	}
	
	/**
	 * Copies the item's stored revision into the task variable so the task form shows the current
	 * number.
	 */
	protected void setRevNoOnTaskForm(DelegateTask task) {
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		NodeRef civilMeasuredQuantityItem = getItemNodeRef(task);
		getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_MQ_REVISION_NUMBER, nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_REVISION_NUMBER));
	}
	
	/**
	 * The execution variable holds an ActivitiScriptNode rather than a NodeRef, hence the cast and
	 * unwrap.
	 */
	private NodeRef getItemNodeRef(DelegateTask task) {
		ActivitiScriptNode datalistMQItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		return datalistMQItemScriptNode.getNodeRef();
	}

}
