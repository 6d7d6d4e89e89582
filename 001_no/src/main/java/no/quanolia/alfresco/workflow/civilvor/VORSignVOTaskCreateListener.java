package no.quanolia.alfresco.workflow.civilvor;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

/**
 * Task listener for the creation of the task 'Sign VO' in the VOR workflow.
 * 
 *
 */
public class VORSignVOTaskCreateListener extends VORAbstractTaskListener
{
    private static final Logger LOG = Logger.getLogger(VORSignVOTaskCreateListener.class);
    
    
    private static final long serialVersionUID = 8805440125370472869L;

	@Override
	public void notifyInternal(final DelegateTask task)
	{
	    if (LOG.isTraceEnabled()) { LOG.trace("Entering"); }
	    
	    // The start time is recorded before the variables are initialised, when the task is
	    // created.
	    setTaskStartTime(task);
	    initTaskVariables(task);
	    
	    if (LOG.isTraceEnabled()) { LOG.trace("Finished"); }
	}
}
