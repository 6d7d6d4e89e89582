/*
 * Completes the issue punch list rectification task by mapping its outcome to a review status on
 * the related data list item, then recording the comment and filing attachments. All item writes
 * run with system authority in one work block. Afterwards the outcome goes to the shared
 * transition step, and the task variables, including any status variable set here, are copied to
 * execution scope.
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

public class ForRetificationUserTaskCompleteListener extends AbstractIssuepunchlistTaskListener
{

	private static final long serialVersionUID = -4410777647887828199L;

	private static final Logger logger = Logger.getLogger(ForRetificationUserTaskCompleteListener.class);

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

		// Read once, outside the system block, and declared final because the anonymous work class
		// uses it.
		final String outcome = (String)getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_ISSUEPUNCHLIST_FOR_RETIFICATION_TASK_OUTCOME);

		AuthenticationUtil.runAsSystem(new RunAsWork<Object>()
		{
			@Override
			public Object doWork() throws Exception
			{

				// FOR_VERIFICATION maps to DONE and CLOSED maps to CLOSED, while any other or null
				// outcome leaves the status untouched.
				if(LyseWorkflowModel.IssuepunchlistForRetificationUserTaskOutcome.FOR_VERIFICATION.getValue().equals(outcome))
				{
					// Sett review status:
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS, IssuePunchReviewStatus.DONE.getValue());
					nodeService.setProperty(datalistIssuepunchlistItem, LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS, IssuePunchReviewStatus.DONE.getValue());
				}
				else if (LyseWorkflowModel.IssuepunchlistForRetificationUserTaskOutcome.CLOSED.getValue().equals(outcome))
				{
					// Sett review status:
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS, IssuePunchReviewStatus.CLOSED.getValue());
					nodeService.setProperty(datalistIssuepunchlistItem, LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS, IssuePunchReviewStatus.CLOSED.getValue());
				}
					// Comment and attachment handling run for every outcome, not only the two
					// matched above.
					addDatalistComment(datalistIssuepunchlistItem, task, (String)workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT));
					handleAttachments(task);

				return null;
			}
		});

		postTaskTransitionActivity(task, datalistIssuepunchlistItem, outcome);
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

		if( logger.isTraceEnabled() )
		{
			logger.trace("End");
		}
	}

}
