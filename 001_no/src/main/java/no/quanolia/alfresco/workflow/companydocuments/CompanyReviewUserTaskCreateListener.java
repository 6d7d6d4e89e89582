/*
 * Runs when the company review task is created. It records the task start time and sets both the
 * due date and the reminder date to midnight fourteen days ahead. Then, as the system user, it
 * marks the related datalist item's review status as company review.
 */
package no.quanolia.alfresco.workflow.companydocuments;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class CompanyReviewUserTaskCreateListener extends AbstractTaskListener {

    private static final Logger logger = Logger.getLogger(CompanyReviewUserTaskCreateListener.class);
    private static final long serialVersionUID = 8966642588186002937L;

    @Override
    public void notifyInternal(DelegateTask task)
    {
        if(logger.isTraceEnabled()) logger.trace("Execute");
        setTaskStartTime(task);
        // DateMidnight drops the time of day, so a task created at 15:30 gets both dates at 00:00
        // of the day two weeks later, in the default time zone.
        DateTime today = new DateMidnight().toDateTime();
        DateTime inFourteenDays = today.plusDays(14);
        getLyseWorkflowUtil().setTaskVar(task, WorkflowModel.PROP_DUE_DATE, inFourteenDays.toDate());
        // The reminder date equals the due date, not an earlier day.
        getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_REMINDER_DATE, inFourteenDays.toDate());
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        
		ActivitiScriptNode datalistCdlItemScriptNode;
		datalistCdlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();

		// runAs with SYSTEM_USER_NAME has the same effect as the runAsSystem calls in the other
		// listeners.
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Object>(){
			@Override
			public Object doWork() throws Exception {
				nodeService.setProperty(datalistCdlItem, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS, LyseModel.CompanysDocumentReviewStatus.COMPANY_REVIEW.getValue());
					return null;
			}},AuthenticationUtil.SYSTEM_USER_NAME);
			
        if(logger.isTraceEnabled()) logger.trace("End");

    }
}
