/*
 * Punch list end listener that adds nothing to the inherited end-listener behaviour.
 */
package no.quanolia.alfresco.workflow.punchlist;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener {

	private static final long serialVersionUID = 2705554102232982226L;

}
