/*
 * RUI end listener that reuses AbstractEndListener without overriding anything.
 */
package no.quanolia.alfresco.workflow.rui;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener {

	private static final long serialVersionUID = 9182901485298529228L;

}
