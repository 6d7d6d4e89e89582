/*
 * Prepares the consider-reply user task when it is created. It marks both the task and the related
 * datalist item as replied. It then fills the task from the item's ID, type, heading, due date,
 * query, conclusion and reference, and from its attachment, initiator and responsible
 * associations. Finally it records the task's start time.
 */
package no.quanolia.alfresco.workflow.technicalquery;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.Arrays;
import java.util.Collection;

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
 * Executed on create for the consider reply user task
 */
@Component("lyse.workflow.technicalQuery.ConsiderReplyCreateListener")
public class ConsiderReplyUserTaskCreateListener extends
		AbstractTaskListener {

	private static final Logger LOG = Logger
			.getLogger(ConsiderReplyUserTaskCreateListener.class);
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
		// The same status value goes into the task variable and onto the datalist item, so the
		// task form and the list show the same state.
		String newStatus = LyseModel.CivilTechnicalQueryStatus.REPLIED
				.getValue();
		getLyseWorkflowUtil().setTaskVar(task,
				LyseModel.PROP_CIVIL_TQ_STATUS, newStatus);
		nodeService.setProperty(dlItem.getNodeRef(),
				LyseModel.PROP_CIVIL_TQ_STATUS, newStatus);
		// Runs after the status is set. PROPERTIES does not include the status, so this copy does
		// not overwrite the value just written.
		copyFromDatalist(dlItem.getNodeRef(), task, PROPERTIES,
				ASSOCIATIONS);
		// Start time is recorded last, once the task is fully populated.
		super.setTaskStartTime(task);
	}
}
