/*
 * This is the process end listener, and all of its behaviour is inherited from
 * AbstractEndListener.
 */
package no.quanolia.alfresco.workflow.interfaceactions;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener {
	private static final long serialVersionUID = -8169066718612003358L;
}
