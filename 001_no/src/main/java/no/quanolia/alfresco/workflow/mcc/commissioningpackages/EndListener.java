/*
 * Ends the commissioning packages workflow with the inherited end behaviour alone.
 */
package no.quanolia.alfresco.workflow.mcc.commissioningpackages;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener {
    private static final long serialVersionUID = 6856665873572608975L;
}
