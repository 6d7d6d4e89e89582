/*
 * Locks the attachments when the workflow execution starts. It reads the node list held on the
 * execution under the data-list attachments association and hands it to the shared workflow
 * utility's lockNodes, after an optional trace message.
 */
package no.quanolia.alfresco.workflow.hse.action;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.log4j.Logger;

public class StartListener extends AbstractStartListener {
	private static final long serialVersionUID = -2594441287842773092L;

	private static final Logger logger = Logger.getLogger(StartListener.class);

	public void notify(DelegateExecution execution) throws Exception {
		if (logger.isTraceEnabled()) {
			logger.trace("Starting workflow");
		}
		getLyseWorkflowUtil().lockNodes(getLyseWorkflowUtil().getNodeList(execution, LyseDatalistModel.ASSOC_ATTACHMENTS));
	}

}
