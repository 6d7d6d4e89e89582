/*
 * Runs when the "Consider new request" task is created. It first calls setTaskStartTime, then
 * reads the related datalist item's status. Only an item whose status is APPROVED_CURRENT is
 * changed: it becomes APPROVED_EXPIRED, its permit fields and approved-by association are cleared,
 * and the same keys are removed from the task's variables. Unlike the completion listeners, this
 * code is not wrapped in runAsSystem, so the node writes run under the current security context.
 */
package no.quanolia.alfresco.workflow.mcc.safeworkpermits;

import java.util.Collections;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseModel.SafeWorkPermitStatus;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.springframework.stereotype.Component;

/**
 * Listener on the "Consider new request" user task in the mcc.safeWorkPermit process.
 */
@Component("lyse.workflow.mcc.safeWorkPermit.ConsiderNewRequestUserTaskCreateListener")
public class ConsiderNewRequestUserTaskCreateListener extends AbstractTaskListener {

	private static final long serialVersionUID = -3749987601421050480L;

	@Override
	protected void	notifyInternal(DelegateTask task) {
		setTaskStartTime(task);

		// The node service comes from the service registry here, not from an autowired field.
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		NodeRef datalistItem = relatedDatalistItem.getNodeRef();
		String status = (String) nodeService.getProperty(datalistItem, LyseModel.PROP_SWP_STATUS);

		// The constant-first equals treats a null or unknown status as "not current", which leaves
		// the item untouched.
		if (SafeWorkPermitStatus.APPROVED_CURRENT.getValue().equals(status)) {
			// currently approved permit: mark it expired and remove permit data
			nodeService.setProperty(datalistItem, LyseModel.PROP_SWP_STATUS, SafeWorkPermitStatus.APPROVED_EXPIRED.getValue());

			// Only the requested times are cleared here, while the requested dates, description
			// and other request fields stay on the item.
			nodeService.removeProperty(datalistItem, LyseModel.PROP_SWP_REQUESTED_START_TIME);
			nodeService.removeProperty(datalistItem, LyseModel.PROP_SWP_REQUESTED_END_TIME);
			nodeService.removeProperty(datalistItem, LyseModel.PROP_SWP_PERMIT_DATE);
			nodeService.removeProperty(datalistItem, LyseModel.PROP_SWP_PERMIT_START_TIME);
			nodeService.removeProperty(datalistItem, LyseModel.PROP_SWP_PERMIT_END_TIME);
			nodeService.removeProperty(datalistItem, LyseModel.PROP_SWP_APPROVED_DATE);
			// Setting an empty target list removes every existing approved-by association from the
			// item.
			nodeService.setAssociations(datalistItem, LyseModel.ASSOC_SWP_APPROVED_BY, Collections.<NodeRef>emptyList());

			// The task's variables are cleared under the same keys that were removed from the
			// node, the approved-by association key included.
			removeVariables(task, LyseModel.PROP_SWP_REQUESTED_START_TIME,
					LyseModel.PROP_SWP_REQUESTED_END_TIME,
					LyseModel.PROP_SWP_PERMIT_DATE,
					LyseModel.PROP_SWP_PERMIT_START_TIME,
					LyseModel.PROP_SWP_PERMIT_END_TIME,
					LyseModel.PROP_SWP_APPROVED_DATE,
					LyseModel.ASSOC_SWP_APPROVED_BY);
		}
	}
}
