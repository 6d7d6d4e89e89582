/*
 * Repository patch that writes the datalist item id of each risk reducing measures item onto the
 * tasks of the workflow stored on that item. getRRMNodes first collects every such item that has a
 * workflow id across all project sites. A work provider then slices that fixed list into batches
 * for a BatchProcessor. The processor's worker updates each workflow's linked tasks as the user
 * running the patch and reports the processed count in the result message.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.batch.BatchProcessWorkProvider;
import org.alfresco.repo.batch.BatchProcessor;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.extensions.surf.util.I18NUtil;

public class AddIdToHseRRMWorkflowsPatch extends AbstractPatch {

	/**
	 * Result message key, formatted by I18NUtil with the count returned from the batch run.
	 */
	private static final String MSG_SUCCESS = "patch.addIdToHseRRMWorkflowsPatch.result";

	/**
	 * Logging interval, thread count and batch size for the BatchProcessor. BATCH_SIZE also caps
	 * each slice getNextWork returns.
	 */
	private static final int LOGGING_INTERVAL = 100;
	private static final int NUM_THREADS = 4;
	private static final int BATCH_SIZE = 100;
	
	private static final Log LOGGER = LogFactory.getLog(AddIdToHseRRMWorkflowsPatch.class);

	/**
	 * Setter-injected dependencies that the patch requires before it can run.
	 */
	private SiteService siteService;
	protected WorkflowService workflowService;


	/**
	 * Extends the base validation with the two services this patch depends on, so a wiring gap
	 * fails before applyInternal touches the repository.
	 */
	@Override
	protected void checkProperties() {
		super.checkProperties();

		checkPropertyNotNull(this.siteService, "siteService");
		checkPropertyNotNull(this.workflowService, "workflowService");
	}

	@Override
	protected String applyInternal() throws Exception {

		BatchProcessWorkProvider<ChildAssociationRef> workProvider = new BatchProcessWorkProvider<ChildAssociationRef>() {

			// The complete work list, filled once by the instance initializer below during
			// construction, so getTotalEstimatedWorkSize reports the exact total.
			final List<ChildAssociationRef> rrmNodes;
			final Iterator<ChildAssociationRef> iterator;

			{
				this.rrmNodes = getRRMNodes();
				this.iterator = rrmNodes.listIterator();
			}

			@Override
			public int getTotalEstimatedWorkSize() {
				return rrmNodes.size();
			}

			// Drains up to BATCH_SIZE entries per call from the iterator, which keeps its position
			// across calls. A list of 130 items gives slices of 100 and 30, then an empty list
			// that ends the run.
			@Override
			public Collection<ChildAssociationRef> getNextWork() {
				List<ChildAssociationRef> sites = new ArrayList<ChildAssociationRef>(BATCH_SIZE);
				while (iterator.hasNext() && sites.size() < BATCH_SIZE) {
					sites.add(iterator.next());
				}
				return sites;
			}

		};

		RetryingTransactionHelper txnHelper = transactionService.getRetryingTransactionHelper();
		// Makes every batch transaction writable, since the worker updates tasks.
		txnHelper.setForceWritable(true);

		BatchProcessor<ChildAssociationRef> batchProcessor = new BatchProcessor<ChildAssociationRef>(
				"AddIdToHseRRMWorkflowsPatch", txnHelper,
				workProvider, NUM_THREADS, BATCH_SIZE,
				applicationEventPublisher, LOGGER, LOGGING_INTERVAL);

		// Captured before processing, because the worker threads have to be told explicitly which
		// user to run as.
		final String authenticatedUser = AuthenticationUtil.getFullyAuthenticatedUser();

		BatchProcessor.BatchProcessWorker<ChildAssociationRef> worker = new BatchProcessor.BatchProcessWorker<ChildAssociationRef>() {

			@Override
			public String getIdentifier(ChildAssociationRef entry) {
				return entry.toString();
			}

			public void beforeProcess() throws Throwable { /* intentional. */ }
			public void afterProcess() throws Throwable  { /* intentional. */ }
			
			public void process(final ChildAssociationRef child) throws Throwable {
				AuthenticationUtil.RunAsWork<Void> work = new AuthenticationUtil.RunAsWork<Void>() {
					@Override
					public Void doWork() {
						NodeRef rrmItem = child.getChildRef();
						
						// get workflow from datalistItem
						String workflowId = (String) nodeService.getProperty(rrmItem, LyseDatalistModel.PROP_WORKFLOW_ID);
						
						// The workflow id is fetched afresh in the worker's transaction. If it is
						// now null, the item is left alone.
						if (workflowId != null) {
							// get tasks of the workflow
							final WorkflowTaskQuery query = new WorkflowTaskQuery();
							query.setProcessId(workflowId);
							// All tasks matching the workflow's process id are fetched and then
							// filtered one by one.
							List<WorkflowTask> tasks = workflowService.queryTasks(query, false);
							for (WorkflowTask task : tasks) {
								Map<QName, Serializable> properties = task.getProperties();
								// A task is changed only if its related datalist item points to an
								// existing node. The id value copied in is taken from the measures
								// item, whatever node the task references.
								NodeRef nodeRef = (NodeRef)properties.get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
								if (nodeRef != null) {
									// The modified property map goes back through updateTask, with
									// null for both association change maps.
									if (nodeService.exists(nodeRef)) {
										//set datalist item id
										properties.put(DatalistIDService.PROP_DATALISTITEM_ID, nodeService.getProperty(rrmItem, DatalistIDService.PROP_DATALISTITEM_ID));
										// update task
										workflowService.updateTask(task.getId(), properties , null, null);
									}
								}
							}
						}
						
						return null;
					}
				};
				// Runs the task updates under the identity captured at the start.
				AuthenticationUtil.runAs(work, authenticatedUser);
			}
		};

		// With split transactions enabled, each batch commits on its own rather than all entries
		// sharing one transaction.
		int count = batchProcessor.process(worker, true);

		return I18NUtil.getMessage(MSG_SUCCESS, count);
	}

	/**
	 * Walks project sites, their dataLists containers and then only those lists whose item type is
	 * risk reducing measures, keeping the items that carry a workflow id.
	 */
	private List<ChildAssociationRef> getRRMNodes() {		
		
		List<ChildAssociationRef> rrmNodes = new ArrayList<ChildAssociationRef>();
		
		//Get site root
		NodeRef sitesRoot = siteService.getSiteRoot(); 
		
		//Get all project sites
		List<ChildAssociationRef> sites =  
				nodeService.getChildAssocs(sitesRoot,
						Collections.singleton(LyseProjectModel.TYPE_PROJECT));
		LOGGER.info("Number of sites found: " + sites.size());
		
		for (ChildAssociationRef siteRef : sites) {
			// The name property doubles as the site short name for getContainer.
			String shortName = (String) nodeService.getProperty(siteRef.getChildRef(), 
					ContentModel.PROP_NAME);
			LOGGER.info("Site: " + shortName);
			
			//Get container 
			NodeRef dataListsContainer = siteService
					.getContainer(shortName, "dataLists");
			// A site with no dataLists container is passed over.
			if (dataListsContainer != null) {
				//When we have DL container
				List<ChildAssociationRef> dataLists =
						nodeService.getChildAssocs(dataListsContainer);			
				//Iterate all data lists
				for (ChildAssociationRef dataList : dataLists) {		
					NodeRef dataListRef = dataList.getChildRef();
					
					String dataListType = (String) 
							nodeService.getProperty(dataListRef,
							DataListModel.PROP_DATALIST_ITEM_TYPE);
					
					// A blank item type would not resolve to a QName, so such lists are skipped
					// first.
					if (StringUtils.isNotBlank(dataListType)) {
						
						//List must be RISK_REDUCING_MEASURES
						if (LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES.
								isMatch(QName.createQName(dataListType, namespaceService))) {
							// Get items and add them to output
							List<ChildAssociationRef> datalistItems = 
									nodeService.getChildAssocs(dataListRef);
							for (ChildAssociationRef datalistItem : datalistItems) {
								// Check if item has workflow
								if (nodeService.getProperty(datalistItem.getChildRef(), 
										LyseDatalistModel.PROP_WORKFLOW_ID)
										!= null) {
									// Items without a workflow id are filtered out here. Of 8
									// items where 5 have workflows, 5 are queued.
									rrmNodes.add(datalistItem);
								}
							}
						}
					}			
				}				
			}

		}
		
		return rrmNodes;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setWorkflowService(WorkflowService workflowService) {
		this.workflowService = workflowService;
	}
}
