/*
 * End listener for the action process that inherits all behaviour from AbstractEndListener.
 */
package no.quanolia.alfresco.workflow.itface.action;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener {

    private static final long serialVersionUID = -6365963428019290668L;
}
