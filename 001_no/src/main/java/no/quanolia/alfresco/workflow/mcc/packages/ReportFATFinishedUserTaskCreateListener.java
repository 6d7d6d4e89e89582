/*
 * Records the start time of the FAT finished report task when that task is created.
 */
package no.quanolia.alfresco.workflow.mcc.packages;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ReportFATFinishedUserTaskCreateListener extends MCCPackagesAbstractTaskListener {  
    private static final long serialVersionUID = -1550923241684553532L;

    private static final Logger LOGGER = Logger.getLogger(ReportFATFinishedUserTaskCreateListener.class);
    
    @Override
    public void notifyInternal(DelegateTask task) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entering");
        }
                
        // This is the only work done at creation; nothing is read from or written to the data list
        // item here.
        setTaskStartTime(task);
                
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Exiting");
        }
    }
    
}
