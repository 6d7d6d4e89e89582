/*
 * Base class for the VOR task listeners; subclasses call updateState once a task's data is final.
 * updateState clears the amounts for any consequence marked "no_consequence" and copies the task
 * variables into the execution scope. It then writes the property and association names each
 * subclass passes in to the datalist item linked to the workflow.
 */
package no.quanolia.alfresco.workflow.vor;

import java.util.Collection;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;

public abstract class VORAbstractTaskListener extends AbstractTaskListener {
    private static final long serialVersionUID = 6504455618516800397L;

    private static Logger LOG = Logger.getLogger(VORAbstractTaskListener.class);

    protected void updateState(DelegateTask task, Collection<QName> properties, Collection<QName> associations) {
        if (LOG.isTraceEnabled())
            LOG.trace("Entered update");

        // For the "no_consequence" value, both NOK and EUR amounts are forced to zero, so the
        // datalist receives 0 rather than whatever amounts the task form still held.
        String costConsequence = (String) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE);
        if ("no_consequence".equals(costConsequence)) {
            workflowUtil.setTaskVar(task, LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK, 0l);
            workflowUtil.setTaskVar(task, LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR, 0l);
        }

        String scheduleConsequence = (String) workflowUtil.getTaskVar(task,
                LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE);
        if ("no_consequence".equals(scheduleConsequence)) {
            // An empty string replaces the schedule description when the schedule consequence is
            // "no_consequence", mirroring the cost handling above.
            workflowUtil.setTaskVar(task, LyseDatalistModel.PROP_VOR_CONSEQUENCE_SCHEDULE, "");
        }

        ActivitiScriptNode relatedVorDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(
                task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

        workflowUtil.copyTaskVariablesToExecutionScope(task);
        // Without a related datalist item, only the copy to execution scope happens and no
        // datalist fields are written.
        if (relatedVorDatalistItem != null) {
            workflowUtil.updateDatalist(task, relatedVorDatalistItem.getNodeRef(), properties, associations);
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("Exiting");
        }
    }

}
