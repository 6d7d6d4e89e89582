/*
 * Records the start time of the mechanical completion report task when that task is created.
 */
package no.quanolia.alfresco.workflow.mcc.packages;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class ReportMechanicalCompletionUserTaskCreateListener extends MCCPackagesAbstractTaskListener {
    private static final long serialVersionUID = 3419301733559714406L;

    private static final Logger LOGGER = Logger.getLogger(ReportMechanicalCompletionUserTaskCreateListener.class);
    
    @Override
    public void notifyInternal(DelegateTask task) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entering");
        }
        
        // This is the only step taken at creation; no status or item property is touched.
        setTaskStartTime(task);
        
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Exiting");
        }
    }
}
