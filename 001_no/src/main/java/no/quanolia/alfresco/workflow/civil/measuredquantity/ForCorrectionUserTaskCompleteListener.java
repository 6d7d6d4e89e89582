/*
 * Handles completion of the correction task. As the system user, it removes the minor-version
 * aspect and sets status FOR_APPROVAL2 when the outcome is FOR_APPROVAL. It then bumps the
 * revision and writes task values and attachments back to the data list item. Any other outcome
 * leaves the status task variable as it was. Outside the run-as block it runs the transition
 * activity and, last of all, copies prefixed task variables to the execution. Unlike the approval
 * listener, no explicit retrying transaction wraps this work.
 */
package no.quanolia.alfresco.workflow.civil.measuredquantity;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.log4j.Logger;

public class ForCorrectionUserTaskCompleteListener extends AbstractMeasuredQuantityTaskListener {

	private static final long serialVersionUID = -1075097941803730140L;

	private static final Logger LOGGER = Logger.getLogger(ForCorrectionUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Entering");
		}

		ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistItem = relatedDatalistItem.getNodeRef();
		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_CIVIL_MEASURED_QUANTITY_FOR_CORRECTION_TASK_OUTCOME);

		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {

				//remove the minor version triggering aspect
				alterTriggerMinorVersionAspect(task, true);
				
				if (LyseWorkflowModel.CivilMeasuredQuantityForCorrectionUserTaskOutcome.FOR_APPROVAL.getValue().equals(outcome)) {
					// Set before the property copy below so that the item receives FOR_APPROVAL2.
					// The approval listeners then branch on that stored status.
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_MQ_STATUS, LyseModel.CivilMQStatus.FOR_APPROVAL2.getValue());
				}
				
				//bump revision
				bumpRevisionNumber(task);
				
				// Synchronize
				copyCivilMeasuredQuantityTaskVariablesToDatalistItem(task);
				syncronizeAttachments(task);

				
				return null;
			}

		}, AuthenticationUtil.getSystemUserName());

		// Runs as the completing user, not the system user, because it sits outside the run-as
		// block.
		postTaskTransitionActivity(task, datalistItem, outcome);
	
		// Must be last action for listener (before commit-listeners)
		copyTaskVariablesToExecutionScope(task);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Exiting");
		}
	}

}
