/*
 * An execution listener whose notify method has an empty body, so any event passed to it is
 * accepted with no effect.
 */
package no.quanolia.alfresco.workflow.vor;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.apache.log4j.Logger;

public class VOWorkflowStartListener implements ExecutionListener
{
  private static final Logger LOG = Logger.getLogger(VOWorkflowStartListener.class);

  @Override
  public void notify(DelegateExecution execution) throws Exception
  {
  }
}
