/*
 * When the workflow ends it marks the execution as 100 percent complete. As the system user, it
 * copies the final review status from the execution onto the related datalist item and stamps an
 * approved date. It then moves the item's current workflow id into its list of historical workflow
 * ids and clears the current one.
 */
package no.quanolia.alfresco.workflow.civilcontractordocuments;

import java.util.ArrayList;
import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractEndListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class EndListener extends AbstractEndListener {

	private static final Logger logger = Logger.getLogger(EndListener.class);
	private static final long serialVersionUID = 4013885054037364395L;

	@Override
	public void notify(DelegateExecution execution) throws Exception {

		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 100);

		// Read from execution scope; whatever value is there, null included, is written to the
		// item.
		final String finalReviewStatus = (String) getLyseWorkflowUtil().getExecutionVar(execution, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS);
		ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(execution,
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
	
		AuthenticationUtil.runAs(new RunAsWork<Void>() {
			public Void doWork() throws Exception {
				// Set final status on parent object
				nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, finalReviewStatus);
				// The approved date is set to now whatever the final status is, a rejection
				// included.
				nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CIVIL_CDL_APPROVED_DATE, new Date());
	
				ArrayList<String> historicalWorkflowIds = (ArrayList<String>) nodeService.getProperty(datalistCdlItem, LyseDatalistModel.PROP_HISTORICAL_WORKFLOW_IDS);
				// The current id is read before being cleared so it can be appended to the
				// history.
				String currentWorkflowId = (String) nodeService.getProperty(datalistCdlItem, LyseDatalistModel.PROP_WORKFLOW_ID);
	
				nodeService.setProperty(datalistCdlItem, LyseDatalistModel.PROP_WORKFLOW_ID, null);
	
				// An existing list, say [a, b], becomes [a, b, current]. With no list yet, a new
				// one holding only the current id is created. After each run the item's workflow
				// id is null and its history ends with this workflow's id.
				if (historicalWorkflowIds != null) {
					historicalWorkflowIds.add(currentWorkflowId);
				} else {
					historicalWorkflowIds = new ArrayList<String>();
					historicalWorkflowIds.add(currentWorkflowId);
				}
				nodeService.setProperty(datalistCdlItem, LyseDatalistModel.PROP_HISTORICAL_WORKFLOW_IDS, historicalWorkflowIds);
	
				return null;
			}
		}, AuthenticationUtil.getSystemUserName());

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}
}
