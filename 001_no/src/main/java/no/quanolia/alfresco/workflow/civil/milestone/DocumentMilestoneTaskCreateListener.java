/*
 * Records when the milestone documenting task starts by handing the newly created task to the
 * inherited setTaskStartTime.
 */
package no.quanolia.alfresco.workflow.civil.milestone;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;

public class DocumentMilestoneTaskCreateListener extends AbstractTaskListener {
	private static final long serialVersionUID = 2575641703241606772L;
	@Override
	public void notifyInternal(DelegateTask delegateTask) {
		setTaskStartTime(delegateTask);		
	}
}
