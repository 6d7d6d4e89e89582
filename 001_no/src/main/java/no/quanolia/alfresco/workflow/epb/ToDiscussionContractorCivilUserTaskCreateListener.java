/*
 * Handles creation of the contractor-civil discussion task by writing trace entries on entry and
 * exit only; it changes no task, execution or node state.
 */
package no.quanolia.alfresco.workflow.epb;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ToDiscussionContractorCivilUserTaskCreateListener extends AbstractEpbTaskListener {

	private static final long serialVersionUID = -4844648751714159961L;

	private static final Logger logger = Logger.getLogger(ToDiscussionContractorCivilUserTaskCreateListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}

}
