/*
 * Prepares the VOR entry task on creation. It records the task's start time and initialises task
 * variables. It also unlocks the VOR document list so it can be edited; the entry complete
 * listener locks it again.
 */
package no.quanolia.alfresco.workflow.vor;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class VOREntryTaskCreateListener extends VORAbstractTaskListener {

	private static final long serialVersionUID = -77073857065110263L;
	private static Logger LOG = Logger.getLogger(VOREntryTaskCreateListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Entering");
		}

		setTaskStartTime(task);
		initTaskVariables(task);
		workflowUtil.unlockNodes(workflowUtil.getNodeList(task, LyseDatalistModel.ASSOC_ATTACHMENTS));

		if (LOG.isTraceEnabled()) {
			LOG.trace("Exiting");
		}
	}

}
