package no.quanolia.alfresco.workflow.milestone;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;

/**
 * Records when the milestone approval task was created.
 */
public class ApproveMilestoneTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = -3142932485343923129L;

	@Override
	public void notifyInternal(final DelegateTask task) {
		setTaskStartTime(task);
	}
}
