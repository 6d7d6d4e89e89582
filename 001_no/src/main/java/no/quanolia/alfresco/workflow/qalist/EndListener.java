package no.quanolia.alfresco.workflow.qalist;

import no.quanolia.alfresco.workflow.AbstractEndListener;

/**
 * This listener is called when a QAList review workflow ends.
 */
public class EndListener extends AbstractEndListener {
	/**
	 * All behaviour is inherited from AbstractEndListener.
	 */
	private static final long serialVersionUID = 3512937759757841062L;
}
