/*
 * Handles completion of the delivered user task. Whatever the outcome, the IRL review status
 * becomes DONE on both the task and the data list item. The status, the comment and the field copy
 * run as the system user inside one runAsSystem block. After that block,
 * postTaskTransitionActivity receives the outcome, and the task variables are copied to execution
 * scope last.
 */
package no.quanolia.alfresco.workflow.irl;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class DeliveredUserTaskCompleteListener extends AbstractIrlTaskListener
{
	private static final long serialVersionUID = 3790098245700370056L;
	private static final Logger logger = Logger.getLogger(DeliveredUserTaskCompleteListener.class);
		
	@Override
	public void notifyInternal(final DelegateTask task)
	{
		if(logger.isTraceEnabled())
			logger.trace("Execute");
		
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		
		ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistIrlItem = datalistCdlItemScriptNode.getNodeRef();
				
		// Read before the system block and used only afterwards for postTaskTransitionActivity; it
		// has no effect on the status set here.
		final String outcome = (String) workflowUtil.getTaskVar(task, LyseWorkflowModel.PROP_IRL_DELIVERED_USER_TASK_OUTCOME);
		
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>()
		{
		    @Override
		    public Object doWork() throws Exception
		    {
		        getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_IRL_REVIEW_STATUS, LyseModel.IrlReviewStatus.DONE.getValue());
		        nodeService.setProperty(datalistIrlItem, LyseModel.PROP_IRL_REVIEW_STATUS, LyseModel.IrlReviewStatus.DONE.getValue());
		        addDatalistComment(datalistIrlItem, task, (String) workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT));
		        copyIrlTaskVariablesToDatalistItem(task);

		        return null;
		    }
		});
						
		// Runs after the system block, so the item already holds the DONE status and the copied
		// fields when transition work starts.
		postTaskTransitionActivity(task, datalistIrlItem, outcome);
		
		// Sync task and workflow data
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
		
		if(logger.isTraceEnabled())
			logger.trace("End");
	}
}
