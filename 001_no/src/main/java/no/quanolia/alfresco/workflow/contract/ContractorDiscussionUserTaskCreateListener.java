/*
 * When the contractor discussion task is created, setTaskStartTime records its start time on the
 * task; apart from that, the listener only writes trace logs around the call.
 */
package no.quanolia.alfresco.workflow.contract;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ContractorDiscussionUserTaskCreateListener extends AbstractTaskListener
{
	private static final long serialVersionUID = 84807984591341285L;
	private final static Logger logger = Logger.getLogger(ContractorDiscussionUserTaskCreateListener.class);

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
