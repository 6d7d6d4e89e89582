/*
 * Prepares a new company review task. It records the task start time and sets both the due date
 * and the reminder date to fourteen days after today's midnight. It then marks the related
 * datalist item's CDL review status as company review, writing the property under the "System"
 * user.
 */
package no.quanolia.alfresco.workflow.engineeringdocuments;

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

public class CompanyReviewUserTaskCreateListener extends AbstractTaskListener {

	private static final long serialVersionUID = -5718843373045382794L;

	private static final Logger logger = Logger.getLogger(CompanyReviewUserTaskCreateListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {

		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		// Set task times
		this.setTaskStartTime(task);
		// DateMidnight truncates to the start of today in the default time zone, so a task created
		// at any hour on a given day gets the same due date. For example, 09:00 or 23:00 on day D
		// both give midnight of D plus 14.
		DateTime today = new DateMidnight().toDateTime();
		DateTime inFourteenDays = today.plusDays(14);
		getLyseWorkflowUtil().setTaskVar(task, WorkflowModel.PROP_DUE_DATE, inFourteenDays.toDate());
		// The reminder date equals the due date.
		getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_REMINDER_DATE, inFourteenDays.toDate());

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		// Set data list node CDL review status to 'Company review'
		ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// Requires the related datalist item on the execution; a null variable throws here.
		final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();

		// Only the status property write runs as "System"; the task variables above are set as the
		// current user.
		AuthenticationUtil.runAs(new RunAsWork<Object>() {

			@Override
			public Object doWork() throws Exception {

				nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.COMPANY_REVIEW.getValue());
				return null;
			}
		}, "System");

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}

}
