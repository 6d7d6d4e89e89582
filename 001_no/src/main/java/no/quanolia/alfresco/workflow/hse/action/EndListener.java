/*
 * Adds nothing to AbstractEndListener but a serialVersionUID; end handling is inherited.
 */
package no.quanolia.alfresco.workflow.hse.action;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener {

	private static final long serialVersionUID = 4309341535620556391L;
}
