package no.quanolia.alfresco.workflow.civilvor;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.apache.log4j.Logger;

/**
 * Start listener for the VO workflow process.
 * Does nothing when notified.
 * 
 *
 */
public class VOWorkflowStartListener implements ExecutionListener
{
    private static final Logger LOG = Logger.getLogger(VOWorkflowStartListener.class);
    
	private static final long serialVersionUID = 4300315795585113428L;

	/**
	 * Intentionally empty, so the process start has no side effects on the repository.
	 */
	@Override
	public void notify(final DelegateExecution execution) throws Exception 
	{
	}
}
