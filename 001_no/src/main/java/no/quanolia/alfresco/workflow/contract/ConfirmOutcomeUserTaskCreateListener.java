/*
 * When the confirm outcome task is created, setTaskStartTime records its start time on the task;
 * apart from that, the listener only writes trace logs around the call.
 */
package no.quanolia.alfresco.workflow.contract;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ConfirmOutcomeUserTaskCreateListener extends AbstractTaskListener
{
	private static final long serialVersionUID = -5718843373045382794L;

	private final static Logger logger = Logger.getLogger(ConfirmOutcomeUserTaskCreateListener.class);
	
	@Override
	public void notifyInternal(final DelegateTask task)
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("Execute");
		}
		
		setTaskStartTime(task);
		
		if (logger.isTraceEnabled())
		{
			logger.trace("End");
		}
	}
}
