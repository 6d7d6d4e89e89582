/*
 * Inherits all behaviour from AbstractEndListener and declares only a serialization ID.
 */
package no.quanolia.alfresco.workflow.ias;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener {
	private static final long serialVersionUID = -7604735116100042974L;
}
