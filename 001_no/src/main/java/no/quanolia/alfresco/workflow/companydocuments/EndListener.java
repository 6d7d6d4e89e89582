/*
 * Runs as an execution listener at the end of the process. It first sets percent complete to 100
 * on the execution. Then, as the system user, it copies the execution's review status onto the
 * datalist item and stamps the approval date. It also appends the item's current workflow id to
 * its historical list and clears the current id.
 */
package no.quanolia.alfresco.workflow.companydocuments;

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

/**
 * Completes the workflow: writes the final review status to the related
 * datalist item and moves the current workflow id to its history.
 *
 */
public class EndListener extends AbstractEndListener {

	private static final Logger logger = Logger.getLogger(EndListener.class);
	private static final long serialVersionUID = -2922663293737354888L;

	/* (non-Javadoc)
	 * @see org.activiti.engine.delegate.ExecutionListener#notify(org.activiti.engine.delegate.DelegateExecution)
	 */
	@Override
	public void notify(DelegateExecution execution) throws Exception {
		if(logger.isTraceEnabled()) logger.trace("Execute");

		// Set on the execution before any node changes, so it is recorded even if the system block
		// fails.
		getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 100);

		// Whatever value the execution holds is written unchanged, so a missing status writes null
		// onto the item.
		final String finalReviewStatus  = (String) getLyseWorkflowUtil().getExecutionVar(execution, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS);

		ActivitiScriptNode datalistCompanyDocumentItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistCompanyDocumentItem = datalistCompanyDocumentItemScriptNode.getNodeRef();
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				nodeService.setProperty(datalistCompanyDocumentItem, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS, finalReviewStatus);
				// The approval date is set to the current time whatever the final status is.
				nodeService.setProperty(datalistCompanyDocumentItem, LyseModel.PROP_COMPANY_DOCUMENT_APPROVED_DATE, new Date());

				@SuppressWarnings("unchecked")
				ArrayList<String> historicalWorkflowIds = (ArrayList<String>) nodeService.getProperty(datalistCompanyDocumentItem, LyseDatalistModel.PROP_HISTORICAL_WORKFLOW_IDS);
				// The current id must be read before it is cleared on the next line.
				String currentWorkflowId = (String) nodeService.getProperty(datalistCompanyDocumentItem, LyseDatalistModel.PROP_WORKFLOW_ID);
				nodeService.setProperty(datalistCompanyDocumentItem, LyseDatalistModel.PROP_WORKFLOW_ID, null);

				// On the first completion the property is null and a new list is created. Later
				// completions append, so ids accumulate in process-end order.
				if(historicalWorkflowIds != null)
				{
					historicalWorkflowIds.add(currentWorkflowId);

				}
				else
				{
					historicalWorkflowIds = new ArrayList<String>();
					historicalWorkflowIds.add(currentWorkflowId);
				}
				// The list is written back, since changing the object returned by getProperty is
				// not enough to persist it.
				nodeService.setProperty(datalistCompanyDocumentItem, LyseDatalistModel.PROP_HISTORICAL_WORKFLOW_IDS, historicalWorkflowIds);
				return null;
			}}, AuthenticationUtil.getSystemUserName());
		if(logger.isTraceEnabled()) logger.trace("End");

	}
}
