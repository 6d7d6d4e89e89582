/*
 * On creation of the approval task, records the start time and adds the minor-version aspect to
 * the data list item unless the item's stored status is FOR_APPROVAL2. It then shows the item's
 * current revision number on the task form. In FOR_APPROVAL2 the aspect is instead added when the
 * approval task completes.
 */
package no.quanolia.alfresco.workflow.civil.measuredquantity;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ForApprovalUserTaskCreateListener extends AbstractMeasuredQuantityTaskListener {

	private static final long serialVersionUID = -7705672764228276760L;

	private static final Logger LOGGER = Logger.getLogger(ForApprovalUserTaskCreateListener.class);

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Entering");
		}
		setTaskStartTime(task);
		ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		NodeRef datalistItem = relatedDatalistItem.getNodeRef();
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		//add the minor version triggering aspect if the item is not in for approval2 status
		if(!LyseModel.CivilMQStatus.FOR_APPROVAL2.getValue().equals(nodeService.getProperty(datalistItem, LyseModel.PROP_CIVIL_MQ_STATUS))) {
			// Passing false adds the aspect only if it is missing, so reaching this task again
			// does not fail.
			alterTriggerMinorVersionAspect(task, false);
		}
		setRevNoOnTaskForm(task);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Exiting");
		}
	}

}
