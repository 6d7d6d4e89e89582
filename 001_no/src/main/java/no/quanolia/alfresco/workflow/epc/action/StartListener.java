/*
 * At workflow start, fetches the node list held in the execution's attachments association through
 * the shared workflow utility and passes it to lockNodes.
 */
package no.quanolia.alfresco.workflow.epc.action;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.log4j.Logger;

public class StartListener extends AbstractStartListener {

	private static final long serialVersionUID = -2594441287842773092L;

	private static final Logger logger = Logger.getLogger(StartListener.class);

    @Override
	public void notify(DelegateExecution execution) throws Exception {
		if (logger.isTraceEnabled()) {
			logger.trace("Starting workflow");
		}
       
        // The list is read from the starting execution, so the attachments must already be
        // attached when the workflow begins.
        getLyseWorkflowUtil().lockNodes(getLyseWorkflowUtil().getNodeList(execution, LyseDatalistModel.ASSOC_ATTACHMENTS));
	}

}
