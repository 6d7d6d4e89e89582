/*
 * Registered as a Spring bean under the rrm end-listener name, it logs the end of the risk
 * reducing measures workflow at trace level and then hands all end handling to the inherited
 * listener.
 */
package no.quanolia.alfresco.workflow.riskreducingmeasures;

import no.quanolia.alfresco.workflow.AbstractEndListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * End listener for the risk reducing measures workflow.
 * 
 * 
 */
@Component("lyse.workflow.rrm_EndListener")
public class EndListener extends AbstractEndListener {

	private static final Logger LOG = Logger.getLogger(EndListener.class);
	private static final long serialVersionUID = 2873612554979825560L;
	

	@Override
	public void notify(DelegateExecution execution) throws Exception {
		if(LOG.isTraceEnabled()) LOG.trace("Ending workflow");
		super.notify(execution);
	
	}
}
