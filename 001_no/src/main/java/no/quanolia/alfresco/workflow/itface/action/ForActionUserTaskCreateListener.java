/*
 * Prepares a new for-action task. It takes the action due date stored on the related datalist item
 * as the task due date, records the task start time and sets the task candidates.
 */
package no.quanolia.alfresco.workflow.itface.action;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.apache.log4j.Logger;

public class ForActionUserTaskCreateListener extends AbstractTaskListener {

    private static final long serialVersionUID = -1759681802622743931L;
    /**
     * The instance logger uses getClass(), so a subclass logs under its own name.
     */
    private final Logger logger = Logger.getLogger(getClass());
    
    @Override
    public void notifyInternal(DelegateTask task) {
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }

        ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        Date dueDate = (Date) getLyseWorkflowUtil().getServiceRegistry().getNodeService().getProperty(dlItem.getNodeRef(), LyseDatalistModel.PROP_INTERFACE_ACTION_DUE_DATE);
        // With no due date stored on the item, the task keeps whatever due date it was created
        // with.
        if(dueDate != null) {
            if(logger.isTraceEnabled()) {
                logger.trace("Setting due date to: " + dueDate);
            }
            task.setDueDate(dueDate);
        }
        
        super.setTaskStartTime(task);
        workflowUtil.setCandidates(task);
        
    }

}
