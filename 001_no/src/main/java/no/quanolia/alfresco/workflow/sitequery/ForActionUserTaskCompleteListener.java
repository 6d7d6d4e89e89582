/*
 * On completion of the for-action task, copies the chosen assignee and due date from the task to
 * the execution. It then runs as the system user to mark the related data list item for closing,
 * make the assignee its sole responsible, and write back task fields and attachments through the
 * base class. Finally it posts the transition activity with the task outcome and copies the task
 * variables into execution scope, and these last two steps run outside the run-as block.
 */
package no.quanolia.alfresco.workflow.sitequery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ForActionUserTaskCompleteListener extends AbstractActionTaskListener {

    private static final long serialVersionUID = -2800239506034817004L;
    private final static Logger logger = Logger.getLogger(ForActionUserTaskCompleteListener.class);

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }

        ActivitiScriptNode assigneeScriptNode = (ActivitiScriptNode) this.getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.ASSOC_ASSIGNEE);

        this.getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.ASSOC_ASSIGNEE, assigneeScriptNode);

        ActivitiScriptNode dlItem = (ActivitiScriptNode) this.getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final NodeRef datalistItem = dlItem.getNodeRef();
        final NodeService nodeService = this.getLyseWorkflowUtil().getServiceRegistry().getNodeService();

        // The same date goes into both the due date and the workflow due date execution variables,
        // and the for-closing create listener later reads the due date one as its task due date.
        Date dueDate = (Date) this.getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_SITE_QUERY_DUE_DATE);

        // Copy the due date from the task to the execution
        this.getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_DUE_DATE, dueDate);
        this.getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);

        final String outcome = (String) this.getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_SITE_QUERY_FOR_ACTION_TASK_OUTCOME);

        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
            public Void doWork() throws Exception {
                // Always set, whatever the outcome of the task.
                nodeService.setProperty(datalistItem, LyseModel.PROP_SITE_QUERY_STATUS, LyseModel.HseActionReviewStatus.FOR_CLOSING.getValue());

                if (assigneeScriptNode != null) {
                    // Make association in data list item

                    List<NodeRef> responsibles = new ArrayList<NodeRef>();
                    responsibles.add(assigneeScriptNode.getNodeRef());
                    // setAssociations replaces the whole responsibles list, so the assignee
                    // becomes the only responsible; with no assignee, the existing associations
                    // are left as they are.
                    nodeService.setAssociations(dlItem.getNodeRef(), LyseDatalistModel.ASSOC_RESPONSIBLES, responsibles);
                }

                // Here fields are copied before attachments are synced, which is the reverse of
                // the for-closing listener; the two steps write different properties.
                copyActionTaskVariablesToDatalistItem(task);
                syncronizeAttachments(task);

                return null;
            }
        }, AuthenticationUtil.getSystemUserName());

        postTaskTransitionActivity(task, dlItem.getNodeRef(), outcome);
        // Runs last, so execution scope also receives the data list attachments variable set
        // during syncronizeAttachments.
        this.getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
    }
}
