/*
 * On creation of the company review task it calls setTaskStartTime, gives the task a due date and
 * reminder date fourteen days ahead, and, as the user named System, marks the related datalist
 * item's review status as company review.
 */
package no.quanolia.alfresco.workflow.civilcontractordocuments;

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
	
	private static final Logger logger = Logger.getLogger(CompanyReviewUserTaskCreateListener.class);
	private static final long serialVersionUID = 8670738818590733621L;

	@Override
	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		setTaskStartTime(task);
		
		// DateMidnight drops the time of day in the default time zone. A task created
		// mid-afternoon therefore gets due and reminder dates at midnight at the start of the
		// fourteenth day after, not fourteen full days from creation.
		DateTime today = new DateMidnight().toDateTime();
		DateTime inFourteenDays = today.plusDays(14);
		this.getLyseWorkflowUtil().setTaskVar(task, WorkflowModel.PROP_DUE_DATE, inFourteenDays.toDate());
		this.getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_REMINDER_DATE, inFourteenDays.toDate());
		
		final NodeService nodeService = this.getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		// The item node comes from the execution variable that the other listeners shown here also
		// read.
		ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) this.getLyseWorkflowUtil().getExecutionVar(task.getExecution(), 
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();
		
		// The status is written as the user named System rather than as the task assignee.
		AuthenticationUtil.runAs(new RunAsWork<Object>() {
			public Object doWork() throws Exception {
				nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.COMPANY_REVIEW.getValue());
				return null;
			}
		}, "System");

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}
}
