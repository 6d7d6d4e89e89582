package no.quanolia.alfresco.workflow.riskreducingmeasures;

import java.util.Collection;
import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Used for setting candidate groups (or the initiator as assignee when no site is known) and due date
 * when the set current risk task is created.
 * 
 * 
 */
@Component("lyse.workflow.rrm_SetCurrentRiskCreateListener")
public class SetCurrentRiskCreateListener extends AbstractTaskListener {

	private static final Logger LOG = Logger.getLogger(SetCurrentRiskCreateListener.class);

	private static final long serialVersionUID = -508214979615556342L;

	@Autowired
	@Qualifier("lyse.projectService")
	private ProjectService projectService;

	@Autowired
	private NodeService nodeService;

	@Override
	protected void notifyInternal(final DelegateTask task) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Entered notifyInternal");
		}

		// Only used for the due date below; a missing item throws there.
		final ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

		final String site = (String) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.SITE);
		// With a site, any HSE company safety coordinator of the site can claim the task.
		if (site != null) {
			final Collection<String> candidateGroups = projectService.getSiteGroups(site, "SiteHSECompanySafetyCoordinator");
			if (LOG.isTraceEnabled()) {
				LOG.trace("Setting candidateGroups: " + candidateGroups);
			}
			task.addCandidateGroups(candidateGroups);
		} else {
			// No site, assign to initiator
			final String initiator = (String) task.getExecution().getVariable("initiator");
			// A null, empty or whitespace-only initiator is skipped, leaving the task with no
			// assignee and no candidates.
			if (StringUtils.isNotBlank(initiator)) {
				task.setAssignee(initiator);
			} else { // No way to know who to assign to, so it is not possible to do anything except log an error
				LOG.error("Could not set asssignee or candidates!");
			}
		}

		// Use the due date of the datalist item
		final Date dueDate = (Date) nodeService.getProperty(dlItem.getNodeRef(), LyseModel.PROP_HSE_DUE_DATE);
		// A null due date on the item leaves the task's due date untouched.
		if (dueDate != null) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Setting due date to " + dueDate);
			}
			task.setDueDate(dueDate);
		}

		super.setTaskStartTime(task);
	}
}
