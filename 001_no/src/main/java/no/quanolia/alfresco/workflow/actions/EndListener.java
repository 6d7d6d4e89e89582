/*
 * Takes all of its behaviour from AbstractEndListener and adds only a serialization version ID.
 */
package no.quanolia.alfresco.workflow.actions;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener
{
	private static final long serialVersionUID = 6446522591791716570L;

}
