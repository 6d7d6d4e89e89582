/*
 * Runs when the interface discussion user task completes. It reads the related datalist item from
 * the execution and, if the task carries attachments, links them to that item and locks them as
 * the system user. It then passes the task outcome to postTaskTransitionActivity. The item
 * variable must already hold a script node when this runs.
 */
package no.quanolia.alfresco.workflow.companydocuments;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.log4j.Logger;

public class InterfaceDiscussionUserTaskCompleteListener extends AbstractTaskListener
{
	private final static Logger logger = Logger.getLogger(InterfaceDiscussionUserTaskCompleteListener.class);
	private static final long serialVersionUID = 2767692529025564666L;

	@Override
	public void notifyInternal(final DelegateTask task)
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("Execute");
		}

		// The related datalist item is an execution variable, so this task shares it with the
		// start listener and the other tasks of the same process instance.
		ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistCompanyDocumentItem = datalistCdlItemScriptNode.getNodeRef();

		ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		if (attachments != null)
		{

			// The list is copied into a final local so that the anonymous RunAsWork below can
			// capture it.
			final ActivitiScriptNodeList attachmentsFinal = attachments;
			// Linking and locking run as the system user, so they do not depend on the permissions
			// of the user who completes the task.
			AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>()
			{
				@Override
				public Object doWork() throws Exception
				{
					associateToDatalist(datalistCompanyDocumentItem, attachmentsFinal.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
					workflowUtil.lockNodes(attachmentsFinal);
					return null;
				}
			});
		}
		// This runs whether or not attachments were present, and it passes on the bpm outcome
		// property that was chosen on the task.
		postTaskTransitionActivity(task, datalistCompanyDocumentItem, (String) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_OUTCOME));

		if (logger.isTraceEnabled())
		{
			logger.trace("End");
		}
	}
}
