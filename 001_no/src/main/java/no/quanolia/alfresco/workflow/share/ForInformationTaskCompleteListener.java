/*
 * Task-complete listener for information tasks that takes no action on completion, since
 * notifyInternal has an empty body.
 */
package no.quanolia.alfresco.workflow.share;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;

public class ForInformationTaskCompleteListener extends AbstractTaskListener {
	private static final long serialVersionUID = -6284319912286981117L;
	
	@Override
	public void notifyInternal(DelegateTask task) {
	}

}
