/*
 * On completion of the for-closing task, sets percent complete to 50 on the execution. As the
 * system user, it then refreshes the candidate group and users from the data list item's
 * responsibles, sets the site query status from the outcome on both the task and the item, and
 * syncs attachments and task fields through the base class. Outside that block it posts the
 * transition activity and copies the task variables into execution scope.
 */
package no.quanolia.alfresco.workflow.sitequery;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ForClosingUserTaskCompleteListener extends AbstractActionTaskListener {

    private static final long serialVersionUID = -7736441350265306081L;
    private static final Logger LOGGER = Logger.getLogger(ForClosingUserTaskCompleteListener.class);

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOGGER.isTraceEnabled())
            LOGGER.trace("execute");
        
        // Fixed at 50 on every completion, regardless of outcome.
        this.getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_PERCENT_COMPLETE, 50);
        final NodeService nodeService = this.getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        
        // Get data list item associated to this workflow
        ActivitiScriptNode datalistActionItemScriptNode = (ActivitiScriptNode) this.getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final NodeRef datalistActionItem = datalistActionItemScriptNode.getNodeRef();
        final String outcome = (String) this.getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_SITE_QUERY_FOR_CLOSING_TASK_OUTCOME);

        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
            public Void doWork() throws Exception {
                
                // Called twice with inherited setWorkflowTaskAndAssoc: the responsible group
                // association goes with the candidate group variable and authority name, and the
                // responsible user association goes with candidate users and username.
                setWorkflowTaskAndAssoc(task, nodeService, datalistActionItem, LyseModel.ASSOC_SITE_QUERY_RESPONSIBLE_GROUP, LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, ContentModel.PROP_AUTHORITY_NAME);
                setWorkflowTaskAndAssoc(task, nodeService, datalistActionItem, LyseModel.ASSOC_SITE_QUERY_RESPONSIBLE_USER, LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, ContentModel.PROP_USERNAME);
                
                // Only CLOSE and FOR_ACTION change status: CLOSE gives CLOSED and FOR_ACTION gives
                // ACTION, while any other or null outcome leaves the status unchanged; calling
                // equals on the constant means a null outcome does not throw.
                if(LyseWorkflowModel.SiteQueryForClosingUserTaskOutcome.CLOSE.getValue().equals(outcome)){
                    getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_SITE_QUERY_STATUS, LyseModel.SiteQueryStatus.CLOSED.getValue());
                    nodeService.setProperty(datalistActionItem, LyseModel.PROP_SITE_QUERY_STATUS, LyseModel.SiteQueryStatus.CLOSED.getValue());
                    
                }
                else if(LyseWorkflowModel.SiteQueryForClosingUserTaskOutcome.FOR_ACTION.getValue().equals(outcome)){
                    getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_SITE_QUERY_STATUS, LyseModel.SiteQueryStatus.ACTION.getValue());
                    nodeService.setProperty(datalistActionItem, LyseModel.PROP_SITE_QUERY_STATUS, LyseModel.SiteQueryStatus.ACTION.getValue());
                }
                
                // Attachments are synced before fields are copied, which is the reverse of the
                // for-action listener.
                syncronizeAttachments(task);
                copyActionTaskVariablesToDatalistItem(task);
                return null;
            }
        }, AuthenticationUtil.getSystemUserName());
        
        if(LOGGER.isTraceEnabled())
            LOGGER.trace("Posting transition");
        // Uses the outcome read from the task before the run-as block.
        postTaskTransitionActivity(task, datalistActionItem, outcome);
        this.getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
        
        if(LOGGER.isTraceEnabled())
            LOGGER.trace("End");
    }
}
