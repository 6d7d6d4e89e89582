/*
 * Handles the workflow end event with only inherited end-listener behaviour.
 */
package no.quanolia.alfresco.workflow.actionwithproject;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener {
	private static final long serialVersionUID = -3624971329057547006L;

}
