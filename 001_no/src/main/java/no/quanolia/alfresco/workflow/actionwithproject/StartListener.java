/*
 * Runs as the action-with-project workflow starts and locks the nodes in the execution's list for
 * the data-list attachments association, through the shared workflow utility.
 */
package no.quanolia.alfresco.workflow.actionwithproject;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.log4j.Logger;

public class StartListener extends AbstractStartListener {

	private static final long serialVersionUID = 583938591830327932L;
	private static final Logger LOGGER = Logger.getLogger(StartListener.class);
	
	@Override
	public void notify(DelegateExecution execution) throws Exception {
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Starting workflow");
		getLyseWorkflowUtil().lockNodes(getLyseWorkflowUtil().getNodeList(execution, LyseDatalistModel.ASSOC_ATTACHMENTS));
	}
}
