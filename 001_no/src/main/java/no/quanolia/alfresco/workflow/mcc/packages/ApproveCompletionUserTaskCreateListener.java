package no.quanolia.alfresco.workflow.mcc.packages;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

/**
 * Create listener for the approve-completion user task; only records when the task started.
 */
public class ApproveCompletionUserTaskCreateListener extends MCCPackagesAbstractTaskListener {

  private static final long serialVersionUID = -6474238695996976394L;

  private static final Logger LOGGER = Logger.getLogger(ApproveCompletionUserTaskCreateListener.class);

  /**
   * Set start time when a user task is created.
   *
   * @param task the task.
   */
  @Override
  public void notifyInternal(DelegateTask task) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Entering");
    }

    // Set task start time
    setTaskStartTime(task);

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Exiting");
    }
  }
}
