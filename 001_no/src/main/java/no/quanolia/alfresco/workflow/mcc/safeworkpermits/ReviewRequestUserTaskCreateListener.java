package no.quanolia.alfresco.workflow.mcc.safeworkpermits;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.springframework.stereotype.Component;

/**
 * Listener on the "Review request" user task in the mcc.safeWorkPermit process.
 */
@Component("lyse.workflow.mcc.safeWorkPermit.ReviewRequestUserTaskCreateListener")
public class ReviewRequestUserTaskCreateListener extends AbstractTaskListener {

	@Override
	protected void	notifyInternal(DelegateTask task) {
		// Only records when the task started; no datalist data changes.
		setTaskStartTime(task);
	}

}
