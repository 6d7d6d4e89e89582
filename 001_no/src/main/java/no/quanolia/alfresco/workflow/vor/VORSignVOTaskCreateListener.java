/*
 * Prepares the VO signing task on creation by recording its start time and initialising task
 * variables; unlike the contrasign and entry create listeners, it unlocks no documents.
 */
package no.quanolia.alfresco.workflow.vor;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class VORSignVOTaskCreateListener extends VORAbstractTaskListener {

	private static final Logger LOG = Logger.getLogger(VORSignVOTaskCreateListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {
    	if (LOG.isTraceEnabled()) {
    		LOG.trace("Entering");
    	}

    	setTaskStartTime(task);
        initTaskVariables(task);

    	if (LOG.isTraceEnabled()) {
    		LOG.trace("Finished");
    	}
	}

}
