/*
 * Adds nothing of its own; all end handling comes from AbstractEndListener.
 */
package no.quanolia.alfresco.workflow.mcc.action;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener
{
	private static final long serialVersionUID = 4309341535620556391L;
}
