/*
 * Handles completion of the supplier discussion task in the IRL workflow. It turns the task
 * outcome into a review status on the related data list item and records the completion comment on
 * that item. Both the item and the outcome are read before switching to system authority. The
 * status change, the comment and the variable copying run as system inside one work block. The
 * transition activity and the final copy of task variables to execution scope run afterwards,
 * under the caller's identity.
 */
package no.quanolia.alfresco.workflow.irl;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseModel.IrlReviewStatus;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.ToDiscussionSupplierUserTaskOutcome;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ToDiscussionSupplierUserTaskCompleteListener extends AbstractIrlTaskListener
{

	private static final long serialVersionUID = 3790098245700370056L;

	private static final Logger logger = Logger.getLogger(ToDiscussionSupplierUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(DelegateTask task)
	{
		if( logger.isTraceEnabled() )
		{
			logger.trace("Execute");
		}

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		// Precondition: the execution must hold the related data list item as a script node, since
		// both the cast and getNodeRef depend on it.
		ActivitiScriptNode datalistIrlItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistIrlItem = datalistIrlItemScriptNode.getNodeRef();

		final String toDiscussionSupplierTaskOutcome = (String)getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_IRL_TO_DISCUSSION_SUPPLIER_TASK_OUTCOME);

		// Running as system lets the status, comment and copy writes go through regardless of the
		// current user's permissions on the item.
		AuthenticationUtil.runAsSystem(new RunAsWork<Object>()
		{
			@Override
			public Object doWork() throws Exception
			{
				// The constant's value is compared against the outcome string, so a null or
				// unknown outcome matches neither branch and leaves the review status unchanged,
				// while the comment and copy still run.
				if( ToDiscussionSupplierUserTaskOutcome.AGREE.getValue().equals(toDiscussionSupplierTaskOutcome) )
				{
					// Sett review status:
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_IRL_REVIEW_STATUS, IrlReviewStatus.AGREE.getValue());
					nodeService.setProperty(datalistIrlItem, LyseModel.PROP_IRL_REVIEW_STATUS, IrlReviewStatus.AGREE.getValue());
				}
				else if( ToDiscussionSupplierUserTaskOutcome.REPLY_TO_DEFINER.getValue().equals(toDiscussionSupplierTaskOutcome) )
				{
					// Sett review status:
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_IRL_REVIEW_STATUS, IrlReviewStatus.DISCUSSION_DEFINER.getValue());
					nodeService.setProperty(datalistIrlItem, LyseModel.PROP_IRL_REVIEW_STATUS, IrlReviewStatus.DISCUSSION_DEFINER.getValue());
				}

				addDatalistComment(datalistIrlItem, task, (String)workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT));
				copyIrlTaskVariablesToDatalistItem(task);
				return null;
			}
		});
		postTaskTransitionActivity(task, datalistIrlItem, toDiscussionSupplierTaskOutcome);
		// Runs last, after the review status task variable was set above, so the copy to execution
		// scope includes it.
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

		if( logger.isTraceEnabled() )
		{
			logger.trace("End");
		}
	}

}
