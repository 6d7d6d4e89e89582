/*
 * Completes the issue punch list action task. Running as system, it marks the related data list
 * item DONE, both as a task variable and as a node property. It then adds the completion comment
 * to the item and files the workflow attachments through handleAttachments. Afterwards the outcome
 * is passed to the shared transition step and task variables are copied to execution scope.
 */
package no.quanolia.alfresco.workflow.issuepunchlist;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseModel.IssuePunchReviewStatus;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ForActionUserTaskCompleteListener extends AbstractIssuepunchlistTaskListener
{

	private static final long serialVersionUID = -8426982939309014787L;

	private static final Logger logger = Logger.getLogger(ForActionUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(DelegateTask task)
	{
		if( logger.isTraceEnabled() )
		{
			logger.trace("Execute");
		}

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		ActivitiScriptNode datalistIssuepunchlistItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistIssuepunchlistItem = datalistIssuepunchlistItemScriptNode.getNodeRef();

		// The outcome has no effect on the status set below and is only passed to
		// postTaskTransitionActivity.
		final String outcome = (String)getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_ISSUEPUNCHLIST_FOR_ACTION_TASK_OUTCOME);

		AuthenticationUtil.runAsSystem(new RunAsWork<Object>()
		{
			@Override
			public Object doWork() throws Exception
			{
				// Sett review status:
				getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS, IssuePunchReviewStatus.DONE.getValue());
				nodeService.setProperty(datalistIssuepunchlistItem, LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS, IssuePunchReviewStatus.DONE.getValue());

				addDatalistComment(datalistIssuepunchlistItem, task, (String)workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT));
				// Because handleAttachments runs inside the system block, its moves, associations
				// and locks also use system authority.
				handleAttachments(task);

				return null;
			}
		});

		postTaskTransitionActivity(task, datalistIssuepunchlistItem, outcome);
		// Copies after the DONE status task variable was set, so execution scope receives it.
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);


		if( logger.isTraceEnabled())
		{
			logger.trace("End");
		}
	}

}
