/*
 * Runs when the redlined-drawing confirmation task is created. It marks both the task and the
 * related datalist item as REDLINED, then records the task start time. The item comes from the
 * process variable holding the related datalist item. The two writes run with system authority.
 */
package no.quanolia.alfresco.workflow.engineeringdocuments;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ConfirmRedlinedDrawingUserTaskCreateListener extends AbstractTaskListener {

    private static final long serialVersionUID = -5718843373045382794L;

    private static final Logger logger = Logger.getLogger(ConfirmRedlinedDrawingUserTaskCreateListener.class);

    /**
     * Resolved once, when the listener instance is constructed, from the shared workflow utility's
     * service registry; the anonymous RunAsWork below reads it from this field.
     */
    final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }
        // The process must already hold the related datalist item as a script node; if the
        // variable is missing, getNodeRef on the next line throws a NullPointerException.
        ActivitiScriptNode datalistEngItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(
                task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final NodeRef datalistEngItem = datalistEngItemScriptNode.getNodeRef();

        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

            @Override
            public Object doWork() throws Exception {
                // The same status value goes to the task variable and to the node property, so the
                // task form and the datalist item show the same status.
                getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.REDLINED.getValue());
                nodeService.setProperty(datalistEngItem, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.REDLINED.getValue());
                return null;
            }
        });

        // Runs after the status update, under the caller's own authentication rather than the
        // system block above.
        setTaskStartTime(task);
        if (logger.isTraceEnabled()) {
            logger.trace("End");
        }
    }

}
