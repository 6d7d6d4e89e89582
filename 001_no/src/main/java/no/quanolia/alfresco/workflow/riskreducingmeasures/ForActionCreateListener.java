/*
 * When the for-action task is created, fills it from the related datalist item. The risk property
 * and the attachments association are copied onto the task, the item's due date becomes the task
 * due date, and candidates and start time are then set.
 */
package no.quanolia.alfresco.workflow.riskreducingmeasures;

import java.util.Collections;
import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Copies data from the datalist item to the task and sets due date,
 * candidates and start time.
 * 
 * 
 */
@Component("lyse.workflow.rrm_ForActionCreateListener")
public class ForActionCreateListener extends AbstractTaskListener {

	private static final Logger LOG = Logger
			.getLogger(ForActionCreateListener.class);

	private static final long serialVersionUID = -508214979615556342L;

	@Autowired
	@Qualifier("lyse.projectService")
	private ProjectService projectService;

	@Autowired
	private NodeService nodeService;

	@Override
	protected void notifyInternal(DelegateTask task) {
		if (LOG.isTraceEnabled())
			LOG.trace("Entered notifyInternal");

		// The related datalist item is the script node stored on the execution; if it is absent,
		// the next line throws a NullPointerException.
		ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil()
				.getExecutionVar(task.getExecution(),
						LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		NodeRef dataListItemRef = dlItem.getNodeRef();
		// Only the risk property and the attachments association are copied from the item onto the
		// task.
		copyFromDatalist(dataListItemRef, task,
				Collections.singleton(LyseModel.PROP_RRM_RISK_SHA),
				Collections.singleton(LyseDatalistModel.ASSOC_ATTACHMENTS));

		Date dueDate = (Date) nodeService.getProperty(dataListItemRef,
				LyseModel.PROP_HSE_DUE_DATE);
		// With no due date on the item, the task keeps whatever due date it already had.
		if (dueDate != null) {
			if (LOG.isTraceEnabled())
				LOG.trace("Setting due date to " + dueDate);
			task.setDueDate(dueDate);
		}

		workflowUtil.setCandidates(task);
		super.setTaskStartTime(task);

	}

}
