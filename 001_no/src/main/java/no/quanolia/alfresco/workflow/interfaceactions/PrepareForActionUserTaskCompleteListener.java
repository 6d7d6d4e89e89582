/*
 * On completion of the prepare-for-action task, this takes the group and due date chosen on the
 * task and stores them in the execution scope. As the system user, it writes them onto the related
 * data-list item together with the action text and ACTION status. The chosen group becomes the
 * item's only responsible group. The inherited transition step then runs with this task's outcome,
 * and the task variables are copied to the execution scope last.
 */
package no.quanolia.alfresco.workflow.interfaceactions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

public class PrepareForActionUserTaskCompleteListener extends
        AbstractActionTaskListener {
    private static final long serialVersionUID = -6309487247800280690L;

    private final Logger logger = Logger.getLogger(this.getClass());

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }

        // The group is read once and used twice: for the execution variable just below, and for
        // the item's association inside the system-user block.
        final ActivitiScriptNode groupAssigneeScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
                .getTaskVar(task, WorkflowModel.ASSOC_GROUP_ASSIGNEE);

        // Setting group_assignee in the execution scope.
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(),
        		WorkflowModel.ASSOC_GROUP_ASSIGNEE,
                groupAssigneeScriptNode);

        final ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil()
                .getExecutionVar(task.getExecution(),
                        LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

        final NodeService nodeService = getLyseWorkflowUtil()
                .getServiceRegistry().getNodeService();

        // Setting the dueDate on the workflow
        final Date dueDate = (Date) getLyseWorkflowUtil().getTaskVar(task,
                LyseWorkflowModel.PROP_INTERFACE_ACTION_DUE_DATE);

		// The same date goes into both the standard due date and the workflow due date.
		// ActionResponsibleUserTaskCreateListener reads the standard one to set its task's due
		// date.
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(),
				WorkflowModel.PROP_DUE_DATE, dueDate);

		getLyseWorkflowUtil().setExecutionVar(task.getExecution(),
				WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);
		
		// The outcome is read here, outside the block, and handed to postTaskTransitionActivity
		// afterwards.
		final String outcome = (String) workflowUtil.getTaskVar(task,
				LyseWorkflowModel.PROP_INTERFACE_ACTION_PREPARE_FOR_ACTION_USER_TASK_OUTCOME);
		
		
        AuthenticationUtil.RunAsWork<Void>  raw  =  new AuthenticationUtil.RunAsWork<Void>() {
		
        
			public Void doWork() throws Exception {

			
		        // A fresh one-element list is passed, so setAssociations replaces any existing
		        // responsible groups rather than adding to them.
		        List<NodeRef> responsibles = new ArrayList<NodeRef>();
		
		        responsibles.add(groupAssigneeScriptNode.getNodeRef());
		
		        nodeService.setAssociations(dlItem.getNodeRef(),
		                LyseDatalistModel.ASSOC_RESPONSIBLE_GROUPS, responsibles);
		
		        // This is the same date stored in the execution variables above, so the item and
		        // the workflow agree.
		        nodeService.setProperty(dlItem.getNodeRef(),
		                LyseDatalistModel.PROP_INTERFACE_ACTION_DUE_DATE, dueDate);
		
		        nodeService.setProperty(
		                dlItem.getNodeRef(),
		                LyseDatalistModel.PROP_INTERFACE_ACTION_ACTION,
		                (Serializable) getLyseWorkflowUtil().getTaskVar(task,
		                        LyseWorkflowModel.PROP_INTERFACE_ACTION_ACTION));
		
		        // Set the action item's status to ACTION
		        nodeService.setProperty(
		                dlItem.getNodeRef(),
		                LyseDatalistModel.PROP_INTERFACE_ACTION_STATUS,
		                LyseDatalistModel.IssueStatus.ACTION.getValue());
		
		        syncronizeAttachments(task);
				return null;
			}
		};
		// The block runs as the system user, so the association and property writes are not
		// limited by the completing user's rights on the item.
		AuthenticationUtil.runAs(raw, AuthenticationUtil.getSystemUserName());


        // This runs after the system-user block, under the completing user's identity, with the
        // item's NodeRef and the outcome read earlier.
        postTaskTransitionActivity(task, dlItem.getNodeRef(), outcome);

        getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

    }

}
