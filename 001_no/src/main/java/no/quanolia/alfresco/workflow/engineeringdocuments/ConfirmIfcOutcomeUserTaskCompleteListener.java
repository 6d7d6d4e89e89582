/*
 * On completion of the confirm IFC task, clears the comment held on the execution and passes the
 * task's bpm outcome, together with the related datalist item, to postTaskTransitionActivity.
 */
package no.quanolia.alfresco.workflow.engineeringdocuments;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ConfirmIfcOutcomeUserTaskCompleteListener extends AbstractTaskListener {

	private static final long serialVersionUID = -3005812784349310334L;

	private static final Logger logger = Logger.getLogger(ConfirmIfcOutcomeUserTaskCompleteListener.class);

	/**
	 * Both services are resolved when the listener instance is built, not per notification.
	 */
	final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
	final ProjectService projectService = (ProjectService) workflowUtil.getAlfrescoContextBean("lyse.projectService");

	@Override
	public void notifyInternal(final DelegateTask task) {

		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		ActivitiScriptNode datalistEngItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistEngItem = datalistEngItemScriptNode.getNodeRef();

		AuthenticationUtil.runAsSystem(new RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {
				// Overwrites any execution-level comment, such as one lifted there by the company
				// review completion, with an empty string so it does not carry into later steps.
				getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_COMMENT, "");
				return null;
			}
		});
		// The outcome comes from the standard bpm outcome task variable and is passed as is,
		// including null.
		postTaskTransitionActivity(task, datalistEngItem, (String) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_OUTCOME));

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}

	}

}
