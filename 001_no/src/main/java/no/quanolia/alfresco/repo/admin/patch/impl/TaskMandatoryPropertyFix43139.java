/*
 * Standalone batch repair, not a patch subclass, for data list status items that lack a status
 * property name. run queries every item of type lysedl:dataListStatusItem with that property
 * unset, and for each row, in its own transaction, sets the property to its type's default, reads
 * the item's current status from the property it names, and copies that status onto each related
 * workflow task that differs. All injected services must be set before run is called.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.alfresco.repo.node.integrity.IntegrityException;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.ResultSetRow;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;

public class TaskMandatoryPropertyFix43139 {
	Logger logger = Logger.getLogger(TaskMandatoryPropertyFix43139.class);
	
	SearchService searchService;
	
	DictionaryService dictionaryService;
	
	NodeService nodeService;

	WorkflowService workflowService;

	BehaviourFilter behaviourFilter;
	
	RetryingTransactionHelper transactionHelper;

	/**
	 * Returns the number of rows attempted, including rows whose transaction failed with an
	 * integrity error; with batchSize 3 and ten hits it stops after 3. The check follows the
	 * increment, so a batchSize of 0 or 1 still handles one row, and an empty result gives 0. Any
	 * exception other than IntegrityException leaves run, while the finally block closes the
	 * result set in every case.
	 */
	public int run(final int batchSize) {
		ResultSet res = searchService.query(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, SearchService.LANGUAGE_FTS_ALFRESCO, "ISUNSET:\"lysedl:statusPropertyName\" AND TYPE:\"lysedl:dataListStatusItem\"");
		try {

		int count = 0;
		
		for(final ResultSetRow row : res) {
			
			try {
				// The flags ask for a read-write transaction started new for this row, so a
				// failing row rolls back only its own changes and the batch can continue.
				transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
					@Override
					public Void execute() throws Throwable {
						final NodeRef ref = row.getNodeRef();
						
						// Skip items that already have a status property name
						if(nodeService.getProperty(ref, LyseDatalistModel.PROP_STATUS_PROPERTY_NAME) != null)
							return null;
							
						// Find the default status property name of the item's type
						QName qName =  QName.createQName((String)dictionaryService.getType(nodeService.getType(ref))
								.getDefaultValues().get(LyseDatalistModel.PROP_STATUS_PROPERTY_NAME));
		
						// Apply the default status property name
						behaviourFilter.disableBehaviour(ref);
						// Behaviours on this node are off during the write, so its policies do not
						// fire for the new status property name.
						nodeService.setProperty(ref,  LyseDatalistModel.PROP_STATUS_PROPERTY_NAME, qName);
						behaviourFilter.enableBehaviour(ref);
						
						// Get current status of the item from the status property
						String currentStatus = (String) nodeService.getProperty(ref, qName);
						
						// Tasks are found by workflow id when the item records one, otherwise by
						// the task property that links a task to this data list item.
						WorkflowTaskQuery taskQuery = new WorkflowTaskQuery();
						
						//Find all tasks related
						String wfId = (String) nodeService.getProperty(ref, LyseDatalistModel.PROP_WORKFLOW_ID);
						if(wfId != null)
							taskQuery.setProcessId(wfId);
						else
							taskQuery.setTaskCustomProps(Collections.singletonMap(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, ref));
		
						List<WorkflowTask> list = workflowService.queryTasks(taskQuery,true);
		
						// Copy the current status to every related task
						for (WorkflowTask task : list) {
							Map<QName, Serializable> props = task.getProperties();
							// Updates only when the values differ, treating null as a value: a
							// null status clears a task that holds one, a status of "Open"
							// rewrites a task holding anything else, and equal values cause no
							// update.
							if (currentStatus == null ? props.get(qName) != null : !currentStatus.equals(props.get(qName))) {
								props.put(qName, currentStatus);
								workflowService.updateTask(task.getId(),props,null,null);
							}
				    	}
						return null;
					}
				}, false, true);
			} catch (IntegrityException e) {
				logger.warn(String.format("Integrity exception for noderef: %s", row.getNodeRef()), e);
			}
			
			// The count rises even for rows that threw an integrity error, so skipped rows still
			// use up the batch.
			if(++count >= batchSize)
				break;
		}
		
		return count;
		} finally {
			res.close();
		}
	}
	
	public void setSearchService(SearchService searchService) {
		this.searchService = searchService;
	}
	
	public void setDictionaryService(DictionaryService dictionaryService) {
		this.dictionaryService = dictionaryService;
	}
	
	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setWorkflowService(WorkflowService workflowService) {
		this.workflowService = workflowService;
	}

	public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
		this.behaviourFilter = behaviourFilter;
	}


	public void setTransactionHelper(RetryingTransactionHelper transactionHelper) {
		this.transactionHelper = transactionHelper;
	}
}
