/*
 * Uses the shared workflow end handling unchanged and adds only a serial version ID.
 */
package no.quanolia.alfresco.workflow.epb;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener {
	private static final long serialVersionUID = -7604735116100042974L;
}
