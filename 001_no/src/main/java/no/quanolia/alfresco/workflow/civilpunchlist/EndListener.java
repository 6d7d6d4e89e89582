/*
 * Declares only a serial version, so end handling comes wholly from AbstractEndListener.
 */
package no.quanolia.alfresco.workflow.civilpunchlist;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener {
	private static final long serialVersionUID = -2360434932349930968L;	
}
