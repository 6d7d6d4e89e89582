/*
 * Runs when a contractor review task is created. It records the task start time and sets the due
 * and reminder dates to midnight today plus fourteen days. As the user named "System", it marks
 * the linked data-list item's review status as company review.
 */
package no.quanolia.alfresco.workflow.civilcontract;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class ContractorReviewUserTaskCreateListener extends AbstractTaskListener {
    private static final long serialVersionUID = 2278031545513287797L;
    private static final Logger logger = Logger.getLogger(ContractorReviewUserTaskCreateListener.class);

    @Override
    public void notifyInternal(DelegateTask task) {
        if (logger.isTraceEnabled())
            logger.trace("Execute");

        setTaskStartTime(task);

        // The time of day is dropped: a task created at any hour on a given day gets a due date of
        // midnight fourteen days later.
        DateTime today = new DateMidnight().toDateTime();
        DateTime inFourteenDays = today.plusDays(14);

        getLyseWorkflowUtil().setTaskVar(task, WorkflowModel.PROP_DUE_DATE, (inFourteenDays.toDate()));
        // The reminder date is the same as the due date rather than an earlier day.
        getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_REMINDER_DATE, (inFourteenDays.toDate()));

        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

        // The data-list item comes from the same execution variable that the start and complete
        // listeners use.
        ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode)
                getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

        final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();

        // The status write is wrapped in RunAsWork so it does not depend on the task assignee's
        // permissions on the item.
        RunAsWork<Object> action = new RunAsWork<Object>() {
            @Override
            public Object doWork() throws Exception {
                nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS,
                        LyseModel.CivilCdlReviewStatus.COMPANY_REVIEW.getValue());

                return null;
            }
        };

        AuthenticationUtil.runAs(action, "System");


        if (logger.isTraceEnabled())
            logger.trace("End");
    }

}
