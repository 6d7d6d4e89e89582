/*
 * Locks the nodes in the execution's data list attachments list when the interface action workflow
 * starts.
 */
package no.quanolia.alfresco.workflow.itface.action;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.log4j.Logger;

public class StartListener extends AbstractStartListener
{
	private static final long serialVersionUID = -5918355556980952803L;
	private static final Logger logger = Logger.getLogger(StartListener.class);

	/**
	 * Overrides notify itself, unlike the task listeners in this package, which override
	 * notifyInternal.
	 */
	@Override
	public void notify(DelegateExecution execution) throws Exception
	{
		if (logger.isTraceEnabled())
			logger.trace("Starting workflow");

		// Lock the data list attachments when the workflow starts
		getLyseWorkflowUtil().lockNodes(getLyseWorkflowUtil().getNodeList(execution, LyseDatalistModel.ASSOC_ATTACHMENTS));
	}
}
