/*
 * Handles completion of the issue/punch verification task. It reads the task outcome and maps it
 * to a review status: closed-with-comments stays CLOSED_WITH_COMMENTS, closed becomes CLOSED, and
 * return becomes FOR_ACTION. That status is written both to the task variable and to the related
 * datalist item. For closed-with-comments and return, a changed due date is also pushed to the
 * execution and to the item. Under the system user it then adds the task comment, copies the
 * editable fields and handles attachments. After that, and outside the system run, it runs the
 * transition activity and copies task variables to the execution scope.
 */
package no.quanolia.alfresco.workflow.issuepunchlist;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseModel.IssuePunchReviewStatus;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.IssuepunchlistForVerificationUserTaskOutcome;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;

public class ForVerificationUserTaskCompleteListener extends AbstractIssuepunchlistTaskListener {

    private static final long serialVersionUID = 4067236089835845801L;
    private static final Logger logger = Logger.getLogger(ForVerificationUserTaskCompleteListener.class);
    
    /**
     * The five issue/punch properties passed to copyToDatalist at the end of the system work; a
     * property added here is included in that copy.
     */
    private static final Collection<QName> EDITABLE_FIELDS = Arrays.asList(new QName[] { 
            LyseModel.PROP_ISSUEPUNCH_REF, 
            LyseModel.PROP_ISSUEPUNCH_TYPE,  
            LyseModel.PROP_ISSUEPUNCH_PRIORITY,
            LyseModel.PROP_ISSUEPUNCH_CATEGORY,
            LyseModel.PROP_ISSUEPUNCH_DUE_DATE
        });

    @Override
    @SuppressWarnings("rawtypes")
    public void notifyInternal(final DelegateTask task) {
        if(logger.isTraceEnabled()) {
            logger.trace("Execute");
        }

        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        // The execution must hold the related datalist item as an ActivitiScriptNode; if the
        // variable is missing, getNodeRef on the next line throws a NullPointerException before
        // any work is done.
        final ActivitiScriptNode datalistIssuepunchlistItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final NodeRef datalistIssuepunchlistItem = datalistIssuepunchlistItemScriptNode.getNodeRef();
        
        String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_ISSUEPUNCHLIST_FOR_VERIFICATION_TASK_OUTCOME);
        
        RunAsWork<Object> work = new RunAsWork<Object>() {
            @Override
            public Object doWork() throws Exception {
                // The stored due date is read before any write in this block, so the comparison
                // below is against the value the item had when the task completed.
                Date previousDueDate = (Date) nodeService.getProperty(datalistIssuepunchlistItem, LyseModel.PROP_ISSUEPUNCH_DUE_DATE);
                Date dueDate = (Date) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_ISSUEPUNCH_DUE_DATE);
                if(logger.isTraceEnabled()) {
                    logger.trace(String.format("Previous due date: %s, due date: %s", previousDueDate, dueDate));
                }
                // The constant's value is compared against the outcome, so a null or unknown
                // outcome matches no branch; the status is then left unchanged, but the comment,
                // field copy and attachment handling below still run.
                if(IssuepunchlistForVerificationUserTaskOutcome.CLOSED_WITH_COMMENTS.getValue().equals(outcome)) {
                    getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS, IssuePunchReviewStatus.CLOSED_WITH_COMMENTS.getValue());
                    nodeService.setProperty(datalistIssuepunchlistItem, LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS, IssuePunchReviewStatus.CLOSED_WITH_COMMENTS.getValue());
                    // The due date is written only when the task holds one and it differs from the
                    // stored value. For example, stored 1 March with task 1 March is skipped,
                    // stored 1 March with task 8 March is written, and a null task date keeps the
                    // stored one.
                    if(dueDate != null && !dueDate.equals(previousDueDate)) {
                        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseModel.PROP_ISSUEPUNCH_DUE_DATE, dueDate);
                        nodeService.setProperty(datalistIssuepunchlistItem, LyseModel.PROP_ISSUEPUNCH_DUE_DATE, dueDate);
                    }
                } else if(IssuepunchlistForVerificationUserTaskOutcome.CLOSED.getValue().equals(outcome)) {
                    getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS, IssuePunchReviewStatus.CLOSED.getValue());
                    nodeService.setProperty(datalistIssuepunchlistItem, LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS, IssuePunchReviewStatus.CLOSED.getValue());
                } else if(IssuepunchlistForVerificationUserTaskOutcome.RETURN.getValue().equals(outcome)) {
                    getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS, IssuePunchReviewStatus.FOR_ACTION.getValue());
                    nodeService.setProperty(datalistIssuepunchlistItem, LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS, IssuePunchReviewStatus.FOR_ACTION.getValue());
                    if(dueDate != null && !dueDate.equals(previousDueDate)) {
                        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseModel.PROP_ISSUEPUNCH_DUE_DATE, dueDate);
                        nodeService.setProperty(datalistIssuepunchlistItem, LyseModel.PROP_ISSUEPUNCH_DUE_DATE, dueDate);
                    }
                }
                
                // The comment comes from the task's standard workflow comment variable.
                addDatalistComment(datalistIssuepunchlistItem, task, (String) workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT));
                copyToDatalist(datalistIssuepunchlistItem, task, EDITABLE_FIELDS, null); 
                handleAttachments(task);
                return null;
            }
        };
        // All node writes above run as the system user, so they do not depend on the completing
        // user's permissions on the datalist item.
        AuthenticationUtil.runAsSystem(work);
        
        // Runs after the system work under the caller's own authentication, using the same outcome
        // that chose the status above.
        postTaskTransitionActivity(task, datalistIssuepunchlistItem, outcome);
        // Runs last, so the task variables written above, including the review status, are already
        // in place when they are copied.
        getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
        
        if(logger.isTraceEnabled()) {
            logger.trace("End");
        }
    }
}
