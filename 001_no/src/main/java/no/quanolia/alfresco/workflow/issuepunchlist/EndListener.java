/*
 * Inherits all behaviour from AbstractEndListener, adding only a serialization version identifier.
 */
package no.quanolia.alfresco.workflow.issuepunchlist;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener
{

	private static final long serialVersionUID = -5651976819566105408L;

}
