package no.quanolia.alfresco.workflow.mcc.packages;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

/**
 * Create listener for the approve-mechanical-completion user task; only records when the task
 * started.
 */
public class ApproveMechanicalCompletionUserTaskCreateListener extends MCCPackagesAbstractTaskListener {

  private static final long serialVersionUID = 2010939773913971506L;

  private static final Logger LOGGER = Logger.getLogger(ApproveMechanicalCompletionUserTaskCreateListener.class);

  /**
   * Set task start time when a user task is created.
   *
   * @param task the task.
   */
  @Override
  public void notifyInternal(DelegateTask task) {

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Execute");
    }

    // Set task start time
    setTaskStartTime(task);

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("End");
    }
  }
}
