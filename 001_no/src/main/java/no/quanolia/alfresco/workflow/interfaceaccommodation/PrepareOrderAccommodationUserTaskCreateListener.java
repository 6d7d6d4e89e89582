/*
 * Listener for creation of the prepare-order task; its handler writes a trace entry and changes no
 * workflow or repository state.
 */
package no.quanolia.alfresco.workflow.interfaceaccommodation;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

public class PrepareOrderAccommodationUserTaskCreateListener extends AbstractTaskListener {
    private static final long serialVersionUID = -2202479366899277764L;
    private final Logger logger = Logger.getLogger(this.getClass());

    /*
     * (non-Javadoc)
     * @see no.quanolia.alfresco.workflow.AbstractTaskListener#notifyInternal(org.activiti.engine.delegate.DelegateTask)
     */
    @Override
    public void notifyInternal(final DelegateTask task) {
        // Logging is the whole body; the task is neither read nor modified.
        if (this.logger.isTraceEnabled()) {
            this.logger.trace("Execute");
        }
    }

}
