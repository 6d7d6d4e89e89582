/*
 * When the workflow execution ends, this marks it 100 percent complete. As the system user it then
 * copies the final review status from the execution onto the related data list item and stamps the
 * approved date. It also moves the item's current workflow id into its list of historical ids and
 * clears the current id.
 */
package no.quanolia.alfresco.workflow.contractordocuments;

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

	@SuppressWarnings("unchecked")
	@Override
	public void notify(DelegateExecution execution) throws Exception {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
	
		// The completion percentage is set unconditionally, whatever the final review status is.
		getLyseWorkflowUtil().setExecutionVar(execution,
				WorkflowModel.PROP_PERCENT_COMPLETE, 100);
		
		// This is read outside the system block and captured by it; a null value is written to the
		// item unchanged.
		final String finalReviewStatus = (String) getLyseWorkflowUtil().getExecutionVar(execution, LyseModel.PROP_CDL_REVIEW_STATUS);
		
		ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
		        .getExecutionVar(execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>()
	    {
	      @Override
	      public Void doWork()
	        throws Exception
	      {
	    	  nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CDL_REVIEW_STATUS, finalReviewStatus); // Set final review status
	    	  // The approved date is stamped whatever the final status is, including a rejected
	    	  // one.
	    	  nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CDL_APPROVED_DATE, new Date()); // Set approved date
	    	  ArrayList<String> historicalWorkflowIds = (ArrayList<String>) nodeService.getProperty(datalistCdlItem, LyseDatalistModel.PROP_HISTORICAL_WORKFLOW_IDS);
	    	  // The id is read before the clear on the next line; reversing the two lines would
	    	  // record null in the history.
	    	  String currentWorkflowId = (String) nodeService.getProperty(datalistCdlItem, LyseDatalistModel.PROP_WORKFLOW_ID);
	    	  nodeService.setProperty(datalistCdlItem, LyseDatalistModel.PROP_WORKFLOW_ID, null); // Clear workflow ID that was just completed
	    	  // For example, history [w1, w2] with current id w3 gives [w1, w2, w3], and an item
	    	  // with no history yet gets [w3]. A null current id is appended as null.
	    	  if (historicalWorkflowIds != null) {
	    		  historicalWorkflowIds.add(currentWorkflowId);
	    	  } else {
	    		  historicalWorkflowIds = new ArrayList<String>();
	    		  historicalWorkflowIds.add(currentWorkflowId);
	    	  }
	    	  
	    	  // Writing the list back is what stores the appended id on the item.
	    	  nodeService.setProperty(datalistCdlItem, LyseDatalistModel.PROP_HISTORICAL_WORKFLOW_IDS, historicalWorkflowIds); // Set historical workflow Ids
	      return null;
	      }
		}, AuthenticationUtil.getSystemUserName());

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}

	}
}
