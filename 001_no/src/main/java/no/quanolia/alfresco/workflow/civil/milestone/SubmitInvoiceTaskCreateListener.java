/*
 * When a civil milestone invoice submission task is created, records its start time through
 * setTaskStartTime and does nothing else.
 */
package no.quanolia.alfresco.workflow.civil.milestone;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;

public class SubmitInvoiceTaskCreateListener extends AbstractTaskListener {

    private static final long serialVersionUID = 5444756407888481685L;

    @Override
    public void notifyInternal(DelegateTask task) {
        setTaskStartTime(task);
    }
}
