/*
 * Plugs the shared end-of-process behaviour of AbstractEndListener into the action workflow
 * without changes.
 */
package no.quanolia.alfresco.workflow.epc.action;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener {
	private static final long serialVersionUID = 4309341535620556391L;
}
