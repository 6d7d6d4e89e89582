/*
 * Prepares the for-clarification user task when it is created. It sets the task and the related
 * datalist item to the for-clarification status. It then fills the task from the item's properties
 * and from its attachment, initiator and responsible associations. It copies the item's due date
 * onto the task when one is present, and records the task's start time.
 */
package no.quanolia.alfresco.workflow.technicalquery;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Executed on create for the for clarification user task
 */
@Component("lyse.workflow.technicalQuery.ForClarificationCreateListener")
public class ForClarificationUserTaskCreateListener extends
		AbstractTaskListener {

	private static final Logger LOG = Logger
			.getLogger(ForClarificationUserTaskCreateListener.class);
	private static final long serialVersionUID = -8983008702517770492L;
	private static final Collection<QName> PROPERTIES = Arrays.asList(
			DatalistIDService.PROP_DATALISTITEM_ID,
			LyseModel.PROP_CIVIL_TQ_TYPE, LyseModel.PROP_CIVIL_TQ_HEADING,
			LyseModel.PROP_CIVIL_TQ_DUE_DATE, LyseModel.PROP_CIVIL_TQ_QUERY,
			LyseModel.PROP_CIVIL_TQ_CONCLUSION,
			LyseModel.PROP_CIVIL_TQ_REFERENCE);
	private static final Collection<QName> ASSOCIATIONS = Arrays.asList(
			LyseDatalistModel.ASSOC_ATTACHMENTS,
			LyseModel.ASSOC_CIVIL_TQ_INITIATOR_GROUPS,
			LyseModel.ASSOC_CIVIL_TQ_INITIATOR_USERS,
			LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_GROUPS,
			LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_USERS);
	@Autowired
	private NodeService nodeService;

	@Override
	protected void notifyInternal(DelegateTask task) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Entered notifyInternal");
		}
		ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil()
				.getExecutionVar(task.getExecution(),
						LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// The same status value is written to the task variable and onto the datalist item,
		// keeping both in step.
		String newStatus = LyseModel.CivilTechnicalQueryStatus.FOR_CLARIFICATION
				.getValue();

		getLyseWorkflowUtil().setTaskVar(task,
				LyseModel.PROP_CIVIL_TQ_STATUS, newStatus);
		nodeService.setProperty(dlItem.getNodeRef(),
				LyseModel.PROP_CIVIL_TQ_STATUS, newStatus);
		// Runs after the status is set. The status is not in PROPERTIES, so it is not overwritten
		// here.
		copyFromDatalist(dlItem.getNodeRef(), task, PROPERTIES,
				ASSOCIATIONS);
		// Read straight from the item, not from the copied task variable. When the item has no due
		// date, the task's own due date is left as it was.
		Date dueDate = (Date) nodeService.getProperty(dlItem.getNodeRef(),
				LyseModel.PROP_CIVIL_TQ_DUE_DATE);
		if (dueDate != null) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Setting due date to " + dueDate);
			}
			task.setDueDate(dueDate);
		}
		// Start time is recorded last, after status, copied values and due date are in place.
		super.setTaskStartTime(task);
	}
}
