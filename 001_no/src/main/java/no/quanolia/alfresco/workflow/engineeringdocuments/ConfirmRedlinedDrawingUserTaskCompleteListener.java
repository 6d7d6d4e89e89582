/*
 * On completion of the confirm redlined drawing task, resolves the related datalist item from the
 * execution and hands it, with the task's bpm outcome, to postTaskTransitionActivity. It changes
 * no node or variable itself.
 */
package no.quanolia.alfresco.workflow.engineeringdocuments;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ConfirmRedlinedDrawingUserTaskCompleteListener extends AbstractTaskListener {

	private static final long serialVersionUID = -3005812784349310334L;

	private static final Logger logger = Logger.getLogger(ConfirmRedlinedDrawingUserTaskCompleteListener.class);

	/**
	 * The node service is resolved when the listener instance is constructed.
	 */
	final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

	@Override
	public void notifyInternal(final DelegateTask task) {

		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		// Requires the related datalist item on the execution; a null variable throws on the next
		// line.
		ActivitiScriptNode datalistEngItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistEngItem = datalistEngItemScriptNode.getNodeRef();

		postTaskTransitionActivity(task, datalistEngItem, (String) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_OUTCOME));

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}

	}

}
