/*
 * When the interface discussion task is created, setTaskStartTime records its start time on the
 * task; apart from that, the listener only writes trace logs around the call.
 */
package no.quanolia.alfresco.workflow.companydocuments;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

@Deprecated
public class InterfaceDiscussionUserTaskCreateListener extends AbstractTaskListener
{
	private final static Logger logger = Logger.getLogger(InterfaceDiscussionUserTaskCreateListener.class);

	private static final long serialVersionUID = 7990999725512008901L;

	@Override
	public void notifyInternal(DelegateTask task)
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
