/*
 * At process start, reads the node list held in the execution's data list attachments variable and
 * passes it to lockNodes.
 */
package no.quanolia.alfresco.workflow.generic.action;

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
		
		// The list comes from LyseDatalistModel.ASSOC_ATTACHMENTS on the execution, not from the
		// workflow attachments association.
		getLyseWorkflowUtil().lockNodes(getLyseWorkflowUtil().getNodeList(execution, LyseDatalistModel.ASSOC_ATTACHMENTS));
	}
}
