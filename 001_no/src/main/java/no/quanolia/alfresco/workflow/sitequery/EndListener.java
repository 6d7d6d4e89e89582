/*
 * Site-query end listener that adds nothing to the behaviour inherited from AbstractEndListener.
 */
package no.quanolia.alfresco.workflow.sitequery;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener {

    private static final long serialVersionUID = -6530233336354742776L;

}
