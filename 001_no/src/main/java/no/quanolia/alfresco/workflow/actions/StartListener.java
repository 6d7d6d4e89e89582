/*
 * Runs as the workflow starts. It reads the execution's node list stored under the data-list
 * attachments association and locks those nodes through the workflow utility. The class is
 * registered as a Spring component under the bean name shown, and the project service is injected
 * by qualifier.
 */
package no.quanolia.alfresco.workflow.actions;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("lyse.workflow.action.startListener")
public class StartListener extends AbstractStartListener {

	private static final long serialVersionUID = -1025361273357787503L;
	
	private static final Logger LOG = Logger.getLogger(StartListener.class);
	
	@Autowired
	@Qualifier("lyse.projectService")
	private ProjectService projectService;
	
	@Override
	public void notify(DelegateExecution execution) throws Exception {
		if (LOG.isTraceEnabled())
			LOG.trace("Starting workflow");
		// Attachments are looked up by the data-list association name, not the workflow
		// attachments one.
		getLyseWorkflowUtil().lockNodes(getLyseWorkflowUtil().getNodeList(execution, LyseDatalistModel.ASSOC_ATTACHMENTS));
	}
}
