/*
 * When the company review task is created, this records its start time and sets both its due date
 * and reminder date to midnight fourteen days ahead. It then marks the related data list item's
 * review status as company review, running as the user named "System".
 */
package no.quanolia.alfresco.workflow.contractordocuments;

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

public class CompanyReviewUserTaskCreateListener extends
		AbstractTaskListener {
	private static final long serialVersionUID = -5718843373045382794L;

	private static final Logger logger = Logger
			.getLogger(CompanyReviewUserTaskCreateListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		// Record task start time
		setTaskStartTime(task);
		// Set due date 14 days
		// Set reminder date 14 days also
		DateTime today = new DateMidnight().toDateTime();
		DateTime inFourteenDays = today.plusDays(14);
		getLyseWorkflowUtil().setTaskVar(task, WorkflowModel.PROP_DUE_DATE,
				inFourteenDays.toDate());
		// The reminder date is the same instant as the due date.
		getLyseWorkflowUtil().setTaskVar(task,
				LyseWorkflowModel.PROP_REMINDER_DATE, inFourteenDays.toDate());
		
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		 
		final ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
		          .getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// The item must be set on the execution as a script node, or this fails before the status
		// is written.
		final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();
		
		// Set company review status
				AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Object>()
			    {
			      @Override
			      public Object doWork()
			        throws Exception
			      {
			    	  // This overwrites any review status already on the item, for example one
			    	  // left by a previous review round.
			    	  nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.COMPANY_REVIEW.getValue());
			      return null;
			      }
			    }, "System");
		
		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}

	}

}
