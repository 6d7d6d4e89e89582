/*
 * Handles completion of the measured-quantity start task. As the system user it looks at the
 * datalist item's status. For a not-completed or approved item it toggles the
 * trigger-minor-version aspect and copies the item's accumulated quantity to the task; for any
 * other status it bumps the revision. It then sets the status variable from the chosen outcome,
 * copies task variables onto the item and synchronizes attachments. After that block, it runs the
 * post-transition step as the calling user and copies task variables into execution scope.
 */
package no.quanolia.alfresco.workflow.civil.measuredquantity;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class StartWFUserTaskCompleteListener extends AbstractMeasuredQuantityTaskListener {

	private static final long serialVersionUID = -7970422537458493182L;
	private static final Logger LOGGER = Logger.getLogger(StartWFUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Entering");
		}
		// Get the datalist item
		final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistItem = relatedDatalistItem.getNodeRef();

		// Read before the run-as block so the same value serves both the status choice inside it
		// and postTaskTransitionActivity afterwards.
		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_CIVIL_MEASURED_QUANTITY_START_WF_TASK_OUTCOME);
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
				// Determine if we should bump the revision
				if (LyseModel.CivilMQStatus.NOT_COMPLETED.getValue().equals(nodeService.getProperty(datalistItem, LyseModel.PROP_CIVIL_MQ_STATUS))
				        || LyseModel.CivilMQStatus.APPROVED.getValue().equals(nodeService.getProperty(datalistItem, LyseModel.PROP_CIVIL_MQ_STATUS))) {
					// Alter the trigger minor version aspect
					alterTriggerMinorVersionAspect(task, false);
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_MQ_ACCUMULATED_QUANTITY, nodeService.getProperty(datalistItem, LyseModel.PROP_CIVIL_MQ_ACCUMULATED_QUANTITY));
				} else {
					// Any status other than not completed or approved takes this revision-bump
					// path.
					bumpRevisionNumber(task);
				}

				// Set the status on the datalist item according to the task
				// outcome
				if (LyseWorkflowModel.CivilMeasuredQuantityStartWFUserTaskOutcome.FOR_APPROVAL.getValue().equals(outcome)) {
					// An outcome matching neither value leaves the status task variable as it was,
					// and that existing value is what gets copied to the item.
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_MQ_STATUS, LyseModel.CivilMQStatus.FOR_APPROVAL.getValue());
				}
				if (LyseWorkflowModel.CivilMeasuredQuantityStartWFUserTaskOutcome.END_TASK.getValue().equals(outcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_MQ_STATUS, LyseModel.CivilMQStatus.COMPLETED.getValue());
				}

				// Set data on the datalist item according to the task
				copyCivilMeasuredQuantityTaskVariablesToDatalistItem(task);
				// Synchronize the attachments folder
				syncronizeAttachments(task);
				return null;
			}
		}, AuthenticationUtil.getSystemUserName());
		// Runs after the status and item data have been written, and no longer as the system user.
		postTaskTransitionActivity(task, datalistItem, outcome);
		copyTaskVariablesToExecutionScope(task);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Exiting");
		}
	}
}
