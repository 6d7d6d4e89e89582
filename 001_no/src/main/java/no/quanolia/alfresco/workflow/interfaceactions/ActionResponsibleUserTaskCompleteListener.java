/*
 * On completion of the responsible user's task, this sets percent complete to 50 and records who
 * held the task. As the system user, it then writes the task's action text and DONE status onto
 * the related data-list item. The inherited transition step runs with the item and the standard
 * outcome, and the task variables are copied to the execution scope last.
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

public class ActionResponsibleUserTaskCompleteListener extends
        AbstractActionTaskListener {
    private static final long serialVersionUID = -2387826264796549684L;

    private final Logger logger = Logger.getLogger(this.getClass());

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (logger.isTraceEnabled()) {
            logger.trace("execute");
        }

        // The value 50 is set whatever outcome was chosen, before any other step.
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(),
        		WorkflowModel.PROP_PERCENT_COMPLETE, 50);

        // The user holding the task at completion is stored as the task's assignee string.
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(),
        		LyseWorkflowModel.PROP_RESPONSIBLE_CLAIMED,
                task.getAssignee());

        final ActivitiScriptNode datalistActionItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
                .getExecutionVar(
                        task.getExecution(),
                        LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        
        // The node is unwrapped once into a final NodeRef so the anonymous block and the
        // transition call share it.
        final NodeRef datalistActionItem = datalistActionItemScriptNode.getNodeRef();

        final NodeService nodeService = getLyseWorkflowUtil()
                .getServiceRegistry().getNodeService();


        // The status written here is DONE whatever outcome was selected.
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
            public Void doWork() throws Exception {

                nodeService.setProperty(
                        datalistActionItem,
                        LyseDatalistModel.PROP_INTERFACE_ACTION_ACTION,
                        (Serializable) getLyseWorkflowUtil().getTaskVar(task,
                                LyseWorkflowModel.PROP_INTERFACE_ACTION_ACTION));

                nodeService.setProperty(
                        datalistActionItem,
                        LyseDatalistModel.PROP_INTERFACE_ACTION_STATUS,
                        LyseDatalistModel.IssueStatus.DONE.getValue());

                syncronizeAttachments(task);

                return null;
            }
        }, AuthenticationUtil.getSystemUserName());
        // Unlike the other completion listeners here, this one reads the outcome from the standard
        // workflow outcome property rather than a task-specific one.
        postTaskTransitionActivity(task, datalistActionItem, (String)getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_OUTCOME));
        
        getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

    }

}
