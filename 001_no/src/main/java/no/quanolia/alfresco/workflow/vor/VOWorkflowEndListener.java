/*
 * Adds no behaviour to AbstractEndListener; it declares only a serialization id.
 */
package no.quanolia.alfresco.workflow.vor;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class VOWorkflowEndListener extends AbstractEndListener {
    private static final long serialVersionUID = 2932074684426703095L;

}
