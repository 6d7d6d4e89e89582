/*
 * Stamps the documentation task with its start time when the task is created, using the inherited
 * setTaskStartTime helper.
 */
package no.quanolia.alfresco.workflow.milestone;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;

public class DocumentMilestoneTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = -3396441017716157192L;

	@Override
	public void notifyInternal(final DelegateTask task) {
		setTaskStartTime(task);
	}
}
