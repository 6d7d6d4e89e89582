package no.quanolia.alfresco.workflow.riskmanagement;

import no.quanolia.alfresco.workflow.AbstractEndListener;

/**
 * End workflow listener for "risk assessment" workflow
 */
public class EndListener extends AbstractEndListener {
	
	/**
	 * Adds nothing to the shared end listener behaviour.
	 */
	private static final long serialVersionUID = -2472174702405364499L;
}
