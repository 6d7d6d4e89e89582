/*
 * On completion of the mark-as-done user task, looks up the related datalist risk item held on the
 * workflow execution and sets its risk status to done. The status is stored both as a task
 * variable and as a property of the item. The property write runs as the system user, and the task
 * variables are then copied to the execution scope.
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
 * Updated the state of this item and datalist risk item.
 *
 */
public class MarkAsDoneUserUserTaskCompleteListener extends AbstractTaskListener {

	private static final long serialVersionUID = 7710848691435753807L;
	private static final Logger logger = Logger
			.getLogger(MarkAsDoneUserUserTaskCompleteListener.class);
	
	@Override
	public void notifyInternal(DelegateTask task) {
		if(logger.isTraceEnabled()) logger.trace("Execute");
		
		ActivitiScriptNode datalistRiskItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// Final so the anonymous RunAsWork below can capture it; if the execution variable was
		// absent, the wrapper is null and this line throws a NullPointerException.
		final NodeRef datalistRiskItem = datalistRiskItemScriptNode.getNodeRef();
		
		
	
		
		getLyseWorkflowUtil().setTaskVar(task, LyseDatalistModel.PROP_RISK_STATUS ,LyseDatalistModel.RiskStatus.DONE.getValue());
		
		
		//Can not change status without data list risk item permissions
		lyseAuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			public Void doWork() throws Exception {
				NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
				nodeService.setProperty(datalistRiskItem, LyseDatalistModel.PROP_RISK_STATUS,LyseDatalistModel.RiskStatus.DONE.getValue());
				return null;
			}
		});
		
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
		if(logger.isTraceEnabled()) logger.trace("End");
	}

}
