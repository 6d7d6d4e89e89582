/*
 * When the process starts, this locks every node linked to the execution through the attachments
 * association. It uses the shared workflow utility both to collect the nodes and to lock them.
 */
package no.quanolia.alfresco.workflow.interfaceactions;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The class is registered as a Spring bean under this name.
 */
@Component("lyse.workflow.interface_action.startListener")
public class StartListener extends AbstractStartListener {
	private static final long serialVersionUID = 2248747559653703515L;

	private final Logger logger = Logger.getLogger(this.getClass());
	
	@Autowired
	@Qualifier("lyse.projectService")
	private ProjectService projectService;

	/**
	 * This callback only traces and locks, with no other setup. The attachment list is fetched
	 * first and then passed whole to lockNodes.
	 */
	public void notify(DelegateExecution execution) throws Exception {

		if (logger.isTraceEnabled()) {
			logger.trace("Starting workflow");
		}

		// Lock all attached nodes
		getLyseWorkflowUtil().lockNodes(
				getLyseWorkflowUtil().getNodeList(execution,
						LyseDatalistModel.ASSOC_ATTACHMENTS));
	}
}
