/*
 * Handles completion of the for-closing user task and turns its outcome into the IRL review status
 * on the task and the data list item. Inside a runAsSystem block it sets the status, adds the task
 * comment to the item, and copies the IRL fields and attachments. After that block,
 * postTaskTransitionActivity receives the outcome and the task variables are copied to execution
 * scope.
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

public class ForClosingUserTaskCompleteListener extends AbstractIrlTaskListener
{
	private static final long serialVersionUID = 3790098245700370056L;
	private static final Logger logger = Logger.getLogger(ForClosingUserTaskCompleteListener.class);
		
	@Override
	public void notifyInternal(final DelegateTask task)
	{
		if(logger.isTraceEnabled())
			logger.trace("Execute");
		
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		
		ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistIrlItem = datalistCdlItemScriptNode.getNodeRef();
		
		// Declared final so the anonymous RunAsWork below can read it.
		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_IRL_FOR_CLOSING_USER_TASK_OUTCOME);
		
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>()
		{
		    @Override
		    public Object doWork() throws Exception
		    {
		    	// The comparison starts from the constant, so a null outcome does not throw. CLOSE
		    	// gives CLOSED; every other value, null included, sends the item back to
		    	// DISCUSSION_SUPPLIER.
		    	if(LyseWorkflowModel.ForClosingUserTaskOutcome.CLOSE.getValue().equals(outcome))
		    	{
		    		getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_IRL_REVIEW_STATUS, LyseModel.IrlReviewStatus.CLOSED.getValue());
		    		nodeService.setProperty(datalistIrlItem, LyseModel.PROP_IRL_REVIEW_STATUS, LyseModel.IrlReviewStatus.CLOSED.getValue());
		    	}
		    	else
		    	{
		    		getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_IRL_REVIEW_STATUS, LyseModel.IrlReviewStatus.DISCUSSION_SUPPLIER.getValue());
		    		nodeService.setProperty(datalistIrlItem, LyseModel.PROP_IRL_REVIEW_STATUS, LyseModel.IrlReviewStatus.DISCUSSION_SUPPLIER.getValue());
		    	}
		    	
		        // The comment and field copy run whichever branch was taken.
		        addDatalistComment(datalistIrlItem, task, (String) workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT));
		        copyIrlTaskVariablesToDatalistItem(task);

		        return null;
		    }
		});
						
		// Receives the raw outcome, not the status derived from it.
		postTaskTransitionActivity(task, datalistIrlItem, outcome);
		
		// Sync task and workflow data
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
		
		if(logger.isTraceEnabled())
			logger.trace("End");
	}
}
