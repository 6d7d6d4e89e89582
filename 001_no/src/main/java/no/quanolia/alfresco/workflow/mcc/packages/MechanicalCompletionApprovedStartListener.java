/*
 * Execution listener whose notify only logs entry and exit. Unlike
 * MechanicalCompletionApprovedEndListener, it reads no process variables and sets no status on the
 * MCC packages datalist item.
 */
package no.quanolia.alfresco.workflow.mcc.packages;

import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.log4j.Logger;

public class MechanicalCompletionApprovedStartListener extends AbstractStartListener {

  private static final long serialVersionUID = 9031038339784545017L;

  private static final Logger LOGGER = Logger.getLogger(MechanicalCompletionApprovedStartListener.class);

  /**
   * Only traces entry and exit.
   *
   * @param execution the delegate execution.
   */
  public void notify(DelegateExecution execution) throws Exception {

    // Each trace call is guarded by isTraceEnabled, so with trace logging off notify does nothing
    // at all between entry and return.
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Entering");
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Exiting");
    }
  }
}
