/*
 * Adds nothing of its own; all behaviour comes from AbstractEndListener.
 */
package no.quanolia.alfresco.workflow.irl;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener
{	
	private static final long serialVersionUID = -7604735116100042974L;
}
