/*
 * Adds no behaviour of its own; everything done at workflow end comes from the base end listener.
 */
package no.quanolia.alfresco.workflow.civil.action;

import no.quanolia.alfresco.workflow.AbstractEndListener;

/**
 * Executed when workflow is ended
 * 
 * 
 */
public class EndListener extends AbstractEndListener {

	private static final long serialVersionUID = 7989232769687567390L;

}
