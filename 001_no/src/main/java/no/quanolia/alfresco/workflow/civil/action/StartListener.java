/*
 * On workflow start, locks the nodes listed in the execution's data list attachments variable
 * before any task runs.
 */
package no.quanolia.alfresco.workflow.civil.action;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.log4j.Logger;

/**
 * Executed when workflow is started
 *
 */
public class StartListener extends AbstractStartListener {

	private static final long serialVersionUID = 1496554750321713144L;

	private static final Logger logger = Logger.getLogger(StartListener.class);

	@Override
	public void notify(DelegateExecution execution) throws Exception {

		if (logger.isTraceEnabled())
			logger.trace("Starting workflow");

		// Reads the attachments under the data list model's QName, the same name the completion
		// listeners later write back to the execution.
		getLyseWorkflowUtil().lockNodes(
				getLyseWorkflowUtil().getNodeList(execution,
						LyseDatalistModel.ASSOC_ATTACHMENTS));

	}

}
