/*
 * Runs when a correction user task is created: records the task start time and the revision number
 * on the task form, then removes the undeletable aspect from the first node in the task's
 * measured-quantity document association so that document can be deleted again.
 */
package no.quanolia.alfresco.workflow.civil.measuredquantity;

import java.util.ArrayList;

import no.quanolia.alfresco.repo.model.LyseModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ForCorrectionUserTaskCreateListener extends AbstractMeasuredQuantityTaskListener {

	private static final long serialVersionUID = 2809707163154116321L;
	private static final Logger LOGGER = Logger.getLogger(ForCorrectionUserTaskCreateListener.class);

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Entering");
		}
		// Determine the task variable values
		this.setTaskStartTime(task);
		this.setRevNoOnTaskForm(task);
		// Make the MQ document deletable again
		final NodeService nodeService = this.getLyseWorkflowUtil()
		        .getServiceRegistry().getNodeService();
	    final ArrayList<NodeRef> mqDocument = workflowUtil.getNodeArrayList(task, LyseModel.ASSOC_CIVIL_MQ_DOCUMENT);
		// Only the first entry is touched, and an empty list simply skips the removal instead of
		// failing.
		if (!mqDocument.isEmpty()) {
		 nodeService.removeAspect(mqDocument.get(0), ContentModel.ASPECT_UNDELETABLE);  
		} 
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Exiting");
		}
	}
}
