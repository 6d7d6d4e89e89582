/*
 * Stamps the start time on the submit-invoice task when it is created, through the inherited
 * setTaskStartTime helper, and does nothing more.
 */
package no.quanolia.alfresco.workflow.milestone;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;

public class SubmitInvoiceTaskCreateListener extends AbstractTaskListener {

    private static final long serialVersionUID = 2835306399328572860L;

    @Override
    public void notifyInternal(DelegateTask task)
    {
        setTaskStartTime(task);
    }

}
