/*
 * Runs when the review process ends. It sets progress to 100 percent, then, as the system user,
 * stamps the related datalist item with the current date as its approved date. It then moves the
 * item's current workflow id into its list of historical workflow ids, leaving the item free for a
 * new workflow. Nothing here checks the process outcome, so every ending of the process takes
 * these steps.
 */
package no.quanolia.alfresco.workflow.engineeringdocuments;

import java.util.ArrayList;
import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractEndListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class EndListener extends AbstractEndListener {

    private static final long serialVersionUID = -8229980560289087319L;

    private static final Logger logger = Logger.getLogger(EndListener.class);

    @Override
    public void notify(DelegateExecution execution) throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }

        // Progress is a process variable; the start listener sets it to 0 and this sets it to 100.
        getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 100);

        ActivitiScriptNode datalistEngItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(
                execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final NodeRef datalistEngItem = datalistEngItemScriptNode.getNodeRef();
        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

        // Passing the system user name to runAs has the same effect as runAsSystem: the property
        // writes do not depend on the permissions of whoever completed the last task.
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                nodeService.setProperty(datalistEngItem, LyseModel.PROP_CDL_APPROVED_DATE, new Date());

                // This is null the first time any workflow on this item ends; the null branch
                // below then starts a new list.
                @SuppressWarnings("unchecked")
                ArrayList<String> historicalWorkflowIds = (ArrayList<String>) nodeService.getProperty(datalistEngItem,
                        LyseDatalistModel.PROP_HISTORICAL_WORKFLOW_IDS);
                String currentWorkflowId = (String) nodeService.getProperty(datalistEngItem,
                        LyseDatalistModel.PROP_WORKFLOW_ID);

                // The current id was read into a local first, so clearing the property here does
                // not lose it.
                nodeService.setProperty(datalistEngItem, LyseDatalistModel.PROP_WORKFLOW_ID, null);

                // Each ending adds one entry. If no current id was stored, a null entry is
                // appended.
                if (historicalWorkflowIds != null) {
                    historicalWorkflowIds.add(currentWorkflowId);
                } else {
                    historicalWorkflowIds = new ArrayList<String>();
                    historicalWorkflowIds.add(currentWorkflowId);
                }
                // Writing the list back stores the appended id. For example, [wf1] with current id
                // wf2 becomes [wf1, wf2].
                nodeService.setProperty(datalistEngItem, LyseDatalistModel.PROP_HISTORICAL_WORKFLOW_IDS,
                        historicalWorkflowIds);

                return null;
            }
        }, AuthenticationUtil.getSystemUserName());

        if (logger.isTraceEnabled()) {
            logger.trace("End");
        }
    }

}
