/*
 * Adds nothing to AbstractEndListener, so all end-of-process behaviour comes from that parent.
 */
package no.quanolia.alfresco.workflow.milestone;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener {
	private static final long serialVersionUID = -7604735116100042974L;
}
