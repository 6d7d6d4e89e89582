/*
 * Records when the invoice approval task starts by handing the newly created task to the inherited
 * setTaskStartTime.
 */
package no.quanolia.alfresco.workflow.civil.milestone;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;

public class ApproveInvoiceTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = 1510023351901333546L;
	@Override
	public void notifyInternal(DelegateTask delegateTask) {
		setTaskStartTime(delegateTask);		
	}
}
