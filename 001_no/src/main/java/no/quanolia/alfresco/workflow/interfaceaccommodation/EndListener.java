/*
 * End listener for this workflow; it inherits all behaviour from AbstractEndListener.
 */
package no.quanolia.alfresco.workflow.interfaceaccommodation;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener {
    private static final long serialVersionUID = 27283774712912247L;
}
