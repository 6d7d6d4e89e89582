/*
 * On completion of the originator's approval task, this writes the task's action text and a new
 * status onto the related data-list item as the system user. The status is ACTION unless the
 * outcome matches FOR_CLOSING. In that case it becomes FOR_CLOSING, and the user who completed the
 * task is stored as the execution's assignee. The inherited transition step then runs with the
 * item and the outcome, and the task variables are copied to the execution scope last.
 */
package no.quanolia.alfresco.workflow.interfaceactions;

import java.io.Serializable;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.actions.AbstractActionTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

/**
 * Updates the action item according to the originator's approval outcome.
 * 
 *
 */
public class ActionOriginatorApprovalUserTaskCompleteListener extends
		AbstractActionTaskListener {

	private static final long serialVersionUID = -1319929233356644764L;

	private final Logger logger = Logger
			.getLogger(this.getClass());

	@Override
	public void notifyInternal(final DelegateTask task) {
		final NodeService nodeService = getLyseWorkflowUtil()
				.getServiceRegistry().getNodeService();

		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		// The outcome is read before the system-user block into a final local, so the same value
		// drives both the status choice and postTaskTransitionActivity.
		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task,
				LyseWorkflowModel.PROP_INTERFACE_ACTION_ORIGINATOR_APPROVAL_TASK_OUTCOME);

		final ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil()
				.getExecutionVar(task.getExecution(),
						LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

		// If the action is for closing, the current user becomes the
		// assignee
		AuthenticationUtil.RunAsWork<Void> raw = new AuthenticationUtil.RunAsWork<Void>() {
			
			public Void doWork() throws Exception {
				LyseDatalistModel.IssueStatus newStatus = LyseDatalistModel.IssueStatus.ACTION;

				// The comparison is made from the constant's value, so a null outcome falls
				// through to ACTION instead of throwing.
				if (LyseWorkflowModel.ActionApprovalTaskOutcome.FOR_CLOSING.getValue().equals(
						outcome)) {
					newStatus = LyseDatalistModel.IssueStatus.FOR_CLOSING;

					// Inside runAs the current user is the system user, so the fully authenticated
					// user is read to get the real completing person.
					final String userName = AuthenticationUtil
							.getFullyAuthenticatedUser();

					final NodeRef assignee = getLyseWorkflowUtil()
							.getServiceRegistry().getPersonService()
							.getPerson(userName);

					// The assignee is wrapped as an ActivitiScriptNode, the same form in which the
					// data-list item is held as an execution variable.
					getLyseWorkflowUtil().setExecutionVar(
							task.getExecution(),
							WorkflowModel.ASSOC_ASSIGNEE,
							new ActivitiScriptNode(assignee, getLyseWorkflowUtil()
											.getServiceRegistry()));

				}

				nodeService.setProperty(
						dlItem.getNodeRef(),
						LyseDatalistModel.PROP_INTERFACE_ACTION_ACTION,
						(Serializable) getLyseWorkflowUtil().getTaskVar(
								task,
								LyseWorkflowModel.PROP_INTERFACE_ACTION_ACTION));

				nodeService.setProperty(
						dlItem.getNodeRef(),
						LyseDatalistModel.PROP_INTERFACE_ACTION_STATUS,
						newStatus.getValue());
				
				syncronizeAttachments(task);
				return null;
			}
		};
		
		// The block runs as the system user, so the writes do not depend on the completing user's
		// rights on the item.
		AuthenticationUtil.runAs(raw, AuthenticationUtil.getSystemUserName());

		
		// This call comes after the system-user block returns, so it runs under the completing
		// user's identity.
		postTaskTransitionActivity(task, dlItem.getNodeRef(), outcome);

		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

	}

}
