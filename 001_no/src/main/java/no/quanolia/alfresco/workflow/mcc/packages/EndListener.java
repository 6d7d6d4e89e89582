/*
 * Process end listener for the MCC packages workflow; the constructor only calls super, so all
 * behaviour comes from AbstractEndListener.
 */
package no.quanolia.alfresco.workflow.mcc.packages;

import no.quanolia.alfresco.workflow.AbstractEndListener;

public class EndListener extends AbstractEndListener {

  private static final long serialVersionUID = -3749887132291729065L;

  /**
   * Constructor.
   */
  public EndListener() {

    // Calling super
    super();
  }

}
