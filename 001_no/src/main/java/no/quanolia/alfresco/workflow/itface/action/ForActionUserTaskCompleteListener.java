/*
 * Handles completion of the for-action task. It copies the assignee and due date to the execution.
 * Then, under the system user, it marks the datalist item FOR_CLOSING, makes the assignee its only
 * responsible, and copies action variables and syncs attachments. Finally it runs the transition
 * activity with the task outcome and copies task variables to the execution scope.
 */
package no.quanolia.alfresco.workflow.itface.action;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseDatalistModel.IssueStatus;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ForActionUserTaskCompleteListener extends AbstractActionTaskListener {
    
    private static final long serialVersionUID = -9123521073253546138L;
    private static final Logger logger = Logger.getLogger(ForActionUserTaskCompleteListener.class);

    @Override
    public void notifyInternal(final DelegateTask task) {
        if(logger.isTraceEnabled()) {
            logger.trace("Execute");
        }
        
        // Copy the task assignee to the execution scope
        final ActivitiScriptNode assigneeScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.ASSOC_ASSIGNEE);
        // The assignee is copied to the execution even when it is null.
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.ASSOC_ASSIGNEE, assigneeScriptNode);
        
        final ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final NodeRef datalistItem = dlItem.getNodeRef();
        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        
        final Date dueDate = (Date) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_INTERFACE_ACTION_DUE_DATE);
        // The same task due date feeds both the task-level and workflow-level due date variables.
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_DUE_DATE, dueDate);
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);
        
        String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_INTERFACE_FOR_ACTION_TASK_OUTCOME);
        RunAsWork<Void> raw = new RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                // The FOR_CLOSING status is set whatever the outcome is.
                nodeService.setProperty(datalistItem, LyseDatalistModel.PROP_INTERFACE_ACTION_STATUS, IssueStatus.FOR_CLOSING.getValue());

                // With an assignee, setAssociations replaces all existing responsibles with this
                // single one; without one, the responsibles stay as they were.
                if(assigneeScriptNode != null) {
                    List<NodeRef> responsibles = new ArrayList<NodeRef>();
                    responsibles.add(assigneeScriptNode.getNodeRef());
                    nodeService.setAssociations(dlItem.getNodeRef(), LyseDatalistModel.ASSOC_RESPONSIBLES, responsibles);
                }
                copyActionTaskVariablesToDatalistItem(task);
                // Runs after the variable copy and inside the same system run, so a failure here
                // aborts completion after the status and responsibles were set.
                syncronizeAttachments(task);
                return null;
            }
        };
        AuthenticationUtil.runAs(raw, AuthenticationUtil.getSystemUserName());
        
        // Runs outside the system run, under the caller's authentication.
        postTaskTransitionActivity(task, dlItem.getNodeRef(), outcome);
        getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

    }
    
}
