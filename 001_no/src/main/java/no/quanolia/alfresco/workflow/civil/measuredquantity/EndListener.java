/*
 * Measured-quantity end listener that adds nothing to AbstractEndListener beyond a
 * serialVersionUID.
 */
package no.quanolia.alfresco.workflow.civil.measuredquantity;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener {

	private static final long serialVersionUID = 988373448747100965L;

}
