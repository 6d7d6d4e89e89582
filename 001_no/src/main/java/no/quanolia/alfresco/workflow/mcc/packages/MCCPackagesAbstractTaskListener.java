/*
 * Shared base for the MCC packages task listeners, each of which overrides notifyInternal. Its own
 * notifyInternal only writes a trace line, so a subclass that relied on it would change no task
 * variable or node.
 */
package no.quanolia.alfresco.workflow.mcc.packages;

import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.apache.log4j.Logger;

/**
 * Base task listener for the MCC packages workflow task listeners.
 */
public class MCCPackagesAbstractTaskListener extends AbstractTaskListener {

  private final static long serialVersionUID = -2562481011854052078L;

  private static final Logger LOGGER = Logger.getLogger(MCCPackagesAbstractTaskListener.class);

  @Override
  protected void notifyInternal(DelegateTask task) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Entered update");
    }
  }
}
