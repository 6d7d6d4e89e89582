/*
 * Marks the site query datalist item linked to the workflow as CLOSED when the process ends. The
 * shared end handling in the base listener runs first. The node service is fetched from the
 * service registry at call time rather than injected as a field.
 */
package no.quanolia.alfresco.workflow.sitequeryng;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractEndListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeService;
import org.springframework.stereotype.Component;

/**
 * Processes the end event for this workflow.
 * Sets the datalist item status to closed.
 */

@Component("lyse.workflow.siteQueryNg.EndListener")
public class EndListener extends AbstractEndListener {

    private static final long serialVersionUID = 181265364302716277L;

    @Override
    public void notify(DelegateExecution execution) throws Exception {
        super.notify(execution);
        // The related item comes from the execution variable set for the process, and the status
        // is written directly without a run-as-system wrapper.
        ActivitiScriptNode datalistItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        /* set status closed*/
        nodeService.setProperty(datalistItem.getNodeRef(), LyseModel.PROP_SITE_QUERY_NG_STATUS, LyseModel.SiteQueryNgStatus.CLOSED.getValue());
    }

}
