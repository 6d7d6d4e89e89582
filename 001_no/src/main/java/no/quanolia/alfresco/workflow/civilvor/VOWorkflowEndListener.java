/*
 * Adds nothing to AbstractEndListener beyond declaring its own serialization version ID.
 */
package no.quanolia.alfresco.workflow.civilvor;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class VOWorkflowEndListener extends AbstractEndListener
{
	private static final long serialVersionUID = -4822987390919180341L;
}
