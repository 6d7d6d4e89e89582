/*
 * Records the start time of a company discussion user task when it is created, using the shared
 * setTaskStartTime helper between trace log entries.
 */
package no.quanolia.alfresco.workflow.companydocuments;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class CompanyDiscussionUserTaskCreateListener extends AbstractTaskListener{

   private static final Logger logger = Logger.getLogger(CompanyDiscussionUserTaskCreateListener.class);
   private static final long serialVersionUID = -4452642062431391215L;

    @Override
    public void notifyInternal(DelegateTask task)
    {
        if(logger.isTraceEnabled()) logger.trace("Execute");
	
		setTaskStartTime(task);

        if(logger.isTraceEnabled()) logger.trace("End");
}

	
	
	
}
