/*
 * Records the start time of the ready-for-completion report task when that task is created.
 */
package no.quanolia.alfresco.workflow.mcc.packages;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ReportReadyForCompletionUserTaskCreateListener extends MCCPackagesAbstractTaskListener {  
    private static final long serialVersionUID = 4026098680714176892L;

    private static final Logger LOGGER = Logger.getLogger(ReportReadyForCompletionUserTaskCreateListener.class);
    
    @Override
    public void notifyInternal(DelegateTask task) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entering");
        }
        
        // This is the only work at creation; the data list item and its status are left unchanged
        // here.
        setTaskStartTime(task);
        
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Exiting");
        }
    }
    
}
