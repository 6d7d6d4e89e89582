/*
 * End listener for the civil milestone workflow that adds nothing to what it inherits from
 * AbstractEndListener.
 */
package no.quanolia.alfresco.workflow.civil.milestone;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener {
	private static final long serialVersionUID = -4404611729833163202L;

}
