/*
 * On completion of the close task, this writes the action text, the conclusion and CLOSED status
 * onto the related data-list item as the system user. It then runs the inherited transition step
 * with the close task's outcome and copies the task variables to the execution scope.
 */
package no.quanolia.alfresco.workflow.interfaceactions;

import java.io.Serializable;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.actions.AbstractActionTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class CloseActionUserTaskCompleteListener extends
        AbstractActionTaskListener {
    private static final long serialVersionUID = 824276821560233243L;

    private final Logger logger = Logger.getLogger(this.getClass());

    @Override
    public void notifyInternal(final DelegateTask task) {
        final NodeService nodeService = getLyseWorkflowUtil()
                .getServiceRegistry().getNodeService();

        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }

        final ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil()
                .getExecutionVar(task.getExecution(),
                        LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

		// The outcome is read before the system-user block and passed to
		// postTaskTransitionActivity after it returns.
		final String outcome = (String) workflowUtil.getTaskVar(task,
				LyseWorkflowModel.PROP_INTERFACE_ACTION_CLOSE_USER_TASK_OUTCOME);
		
		// runAsSystem runs the block as the system user, with the same effect as the runAs calls
		// with the system user name in the sibling listeners.
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			
			public Void doWork() throws Exception {
				// Of the completion listeners here, only this closing step writes the conclusion
				// onto the item.
				String conclusion = (String) getLyseWorkflowUtil().getTaskVar(task,
				        LyseWorkflowModel.PROP_INTERFACE_ACTION_CONCLUSION);

				
		        nodeService.setProperty(
		                dlItem.getNodeRef(),
		                LyseDatalistModel.PROP_INTERFACE_ACTION_ACTION,
		                (Serializable) getLyseWorkflowUtil().getTaskVar(task,
		                        LyseWorkflowModel.PROP_INTERFACE_ACTION_ACTION));

		        nodeService.setProperty(
		                dlItem.getNodeRef(),
		                LyseDatalistModel.PROP_INTERFACE_ACTION_CONCLUSION,
		                conclusion);
		        
		        // The status is set to CLOSED unconditionally, whatever outcome was selected.
		        nodeService.setProperty(
		                dlItem.getNodeRef(),
		                LyseDatalistModel.PROP_INTERFACE_ACTION_STATUS,
		                LyseDatalistModel.IssueStatus.CLOSED.getValue());

		        syncronizeAttachments(task);

		  
		        return null;
			}
		});
        
        postTaskTransitionActivity(task, dlItem.getNodeRef(), outcome);


        getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

    }

}
