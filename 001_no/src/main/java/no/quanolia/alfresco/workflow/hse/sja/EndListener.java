/*
 * Keeps the inherited end-of-workflow behaviour unchanged and adds only a serialization id.
 */
package no.quanolia.alfresco.workflow.hse.sja;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener {
	private static final long serialVersionUID = 2650209510528262002L;
}
