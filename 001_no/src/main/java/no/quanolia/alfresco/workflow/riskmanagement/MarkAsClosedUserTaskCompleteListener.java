/*
 * Runs when the mark-as-closed user task completes. It reads the related datalist risk item from
 * the workflow execution, records a review outcome on the task, and turns that outcome into a risk
 * status: approved gives closed and rejected gives action. The status is stored both as a task
 * variable and, as the system user, as a property on the datalist item. The task variables are
 * then copied up to the execution so later steps of the process can read them.
 */
package no.quanolia.alfresco.workflow.riskmanagement;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

/**
 * Check task outcome and updates the state of this datalist item and datalist risk item.
 */
public class MarkAsClosedUserTaskCompleteListener extends AbstractTaskListener {
	private static final long serialVersionUID = 6938761164917353553L;
	private static final Logger logger = Logger
			.getLogger(MarkAsClosedUserTaskCompleteListener.class);
	
	@Override
	public void notifyInternal(final DelegateTask task) {
		if(logger.isTraceEnabled()) logger.trace("Execute");
		
		// The execution variable holds a script node wrapper, not a NodeRef; if it is absent the
		// cast yields null and the next line throws a NullPointerException.
		ActivitiScriptNode datalistRiskItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistRiskItem = datalistRiskItemScriptNode.getNodeRef();
		// Kept final so the anonymous RunAsWork classes below can capture it.
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		
		
		// TODO: Use button true when button false is not used

		
		getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_RISK_MARK_AS_CLOSED_TASK_OUTCOME, LyseWorkflowModel.RiskReviewOutcome.APPROVED.getValue());
		// Reads back the outcome variable written on the line above; the comparisons below ignore
		// case.
		String riskAssessmentTaskOutcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_RISK_MARK_AS_CLOSED_TASK_OUTCOME);
		
		if(logger.isTraceEnabled()) logger.trace("Variabel: " + riskAssessmentTaskOutcome);
		if(LyseWorkflowModel.RiskReviewOutcome.APPROVED.getValue().equalsIgnoreCase(riskAssessmentTaskOutcome)) {
			
			
			getLyseWorkflowUtil().setTaskVar(task, LyseDatalistModel.PROP_RISK_STATUS, LyseDatalistModel.RiskStatus.CLOSED.getValue());
			// The property write runs as the system user, so it does not depend on the task user's
			// permissions on the datalist item.
			AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			    public Void doWork() throws Exception
			    {
			        return AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			            public Void doWork() throws Exception
			            {
			            	nodeService.setProperty(datalistRiskItem, LyseDatalistModel.PROP_RISK_STATUS,LyseDatalistModel.RiskStatus.CLOSED.getValue());
			            	return null;
			            }
			        }, AuthenticationUtil.getSystemUserName());
			    }
			}, AuthenticationUtil.getSystemUserName());
			
		} else if(LyseWorkflowModel.RiskReviewOutcome.REJECTED.getValue().equalsIgnoreCase(riskAssessmentTaskOutcome)) {

			
			getLyseWorkflowUtil().setTaskVar(task, LyseDatalistModel.PROP_RISK_STATUS ,LyseDatalistModel.RiskStatus.ACTION.getValue());

			AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			    public Void doWork() throws Exception
			    {
			        return AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			            public Void doWork() throws Exception
			            {
			            	nodeService.setProperty(datalistRiskItem, LyseDatalistModel.PROP_RISK_STATUS,LyseDatalistModel.RiskStatus.ACTION.getValue());
			            	return null;
			            }
			        }, AuthenticationUtil.getSystemUserName());
			    }
			}, AuthenticationUtil.getSystemUserName());
			
		}
		
		
		// Runs after the status variable is set, so the new status reaches the execution scope
		// along with the other task variables.
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
		if(logger.isTraceEnabled()) logger.trace("End");
	}
}
