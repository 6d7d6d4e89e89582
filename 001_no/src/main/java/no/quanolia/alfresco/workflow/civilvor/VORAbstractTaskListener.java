/*
 * Normalises the VOR cost and schedule consequence variables on a task, then copies the task
 * variables to the execution and writes the chosen properties and associations to the related data
 * list item. Subclass listeners call updateState as their last repository step, passing the
 * property and association names to write.
 */
package no.quanolia.alfresco.workflow.civilvor;

import java.util.Collection;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;

/**
 * Base class for VOR task listeners.
 * 
 */
public abstract class VORAbstractTaskListener extends AbstractTaskListener {

    private static final long serialVersionUID = 4991679042443358718L;
    private static Logger LOG = Logger.getLogger(VORAbstractTaskListener.class);

    protected void updateState(DelegateTask task, Collection<QName> properties, Collection<QName> associations) {
	if (LOG.isTraceEnabled()) {
	    LOG.trace("Entered update");
	}

	String costConsequence = (String) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE);
	// The constant is compared first, so a null variable skips this step. The value
	// "no_consequence" sets both amounts to 0L, so old NOK and EUR figures are not written to the
	// item.
	if ("no_consequence".equals(costConsequence)) {
	    workflowUtil.setTaskVar(task, LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK, 0L);
	    workflowUtil.setTaskVar(task, LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR, 0L);
	}
	String scheduleConsequence = (String) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_CIVIL_VOR_SCHEDULE_CONSEQUENCE);
	if ("no_consequence".equals(scheduleConsequence)) {
	    // The same rule applies to the schedule: "no_consequence" replaces the schedule text with
	    // an empty string before the copy.
	    workflowUtil.setTaskVar(task, LyseDatalistModel.PROP_CIVIL_VOR_CONSEQUENCE_SCHEDULE, "");
	}

	// Update related data list item
	ActivitiScriptNode relatedVorDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(),
		LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
	// This runs whether or not an item is linked, so the execution always gets the normalised
	// values. The data list update below is skipped when the execution variable holding the item
	// is null.
	workflowUtil.copyTaskVariablesToExecutionScope(task);
	if (relatedVorDatalistItem != null) {
	    workflowUtil.updateDatalist(task, relatedVorDatalistItem.getNodeRef(), properties, associations);
	}

	if (LOG.isTraceEnabled()) {
	    LOG.trace("Exiting");
	}
    }

}
