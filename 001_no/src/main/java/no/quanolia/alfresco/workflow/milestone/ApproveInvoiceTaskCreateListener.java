/*
 * Stamps the invoice approval task with its start time when the task is created, using the
 * inherited setTaskStartTime helper.
 */
package no.quanolia.alfresco.workflow.milestone;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;

public class ApproveInvoiceTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = 3961609604092350094L;

	@Override
	public void notifyInternal(final DelegateTask task) {
		setTaskStartTime(task);
	}
}
