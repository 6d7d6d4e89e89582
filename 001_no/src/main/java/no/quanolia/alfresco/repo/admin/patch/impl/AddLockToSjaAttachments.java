/*
 * Repository patch that adds the locked aspect to the attachments of SJA datalist items whose
 * workflow is running, has run before, or whose status is close. getSjaNodes gathers all items of
 * SJA lists in project sites without filtering them. The worker decides per item whether to lock,
 * inside batches that a BatchProcessor runs on several threads as the user who started the patch.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.batch.BatchProcessWorkProvider;
import org.alfresco.repo.batch.BatchProcessor;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.extensions.surf.util.I18NUtil;

public class AddLockToSjaAttachments extends AbstractPatch {

	private static final String PATCH_ID = "patch.addLockToSjaAttachments";

	/**
	 * Result message key that I18NUtil formats with the processed count.
	 */
	private static final String MSG_SUCCESS = PATCH_ID + "result";


	/**
	 * Batch settings for the processor: log every 100 entries, four threads, and up to 100 entries
	 * per batch, which also sizes each slice from getNextWork.
	 */
	private static final int LOGGING_INTERVAL = 100;
	private static final int NUM_THREADS = 4;
	private static final int BATCH_SIZE = 100;

	private static final Log LOGGER = LogFactory.getLog(AddLockToSjaAttachments.class);

	private SiteService siteService;

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	/**
	 * Adds the site service check to the base checks, so the patch refuses to run without it.
	 */
	@Override
	protected void checkProperties() {
		super.checkProperties();

		checkPropertyNotNull(this.siteService, "siteService");
	}

	/**
	 * Walks every project-typed child of the site root and each site's dataLists container. It
	 * takes all children of lists whose item type is the SJA list type, so filtering by workflow
	 * and status is left to the worker.
	 */
	private List<ChildAssociationRef> getSjaNodes() {

		List<ChildAssociationRef> sjaNodes = new ArrayList<ChildAssociationRef>();

		//Get site root
		NodeRef sitesRoot = siteService.getSiteRoot(); 

		//Get all project sites
		List<ChildAssociationRef> sites =  
				nodeService.getChildAssocs(sitesRoot,
						Collections.singleton(LyseProjectModel.TYPE_PROJECT));
		LOGGER.info("Number of sites found: " + sites.size());

		for (ChildAssociationRef siteRef : sites) {
			// The site's name property is used as its short name when looking up the container.
			String shortName = (String) nodeService.getProperty(siteRef.getChildRef(), 
					ContentModel.PROP_NAME);
			LOGGER.info("Site: " + shortName);

			//Get container 
			NodeRef dataListsContainer = siteService
					.getContainer(shortName, "dataLists");
			// Sites without a dataLists container add nothing.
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

					// Lists whose item type is blank are skipped before the type string is
					// resolved to a QName.
					if (StringUtils.isNotBlank(dataListType)) {

						//List must be HSE_SJA_LIST
						if (LyseDatalistModel.TYPE_HSE_SJA_LIST.
								isMatch(QName.createQName(dataListType, namespaceService))) {
							// Get items and add them to output
							List<ChildAssociationRef> datalistItems = 
									nodeService.getChildAssocs(dataListRef);
							LOGGER.info(String.format("Adding all children of list %s (count: %s)",
									nodeService.getProperty(dataListRef, ContentModel.PROP_NAME), datalistItems.size()));
							// Every child of a matching list is queued. A list of 12 items adds 12
							// entries, whatever their workflow state.
							sjaNodes.addAll(datalistItems);
						}
					}			
				}				
			}

		}

		return sjaNodes;
	}

	@Override
	protected String applyInternal() throws Exception {

		BatchProcessWorkProvider<ChildAssociationRef> workProvider = new BatchProcessWorkProvider<ChildAssociationRef>() {

			// The full item list, built once by the initializer below when the provider is
			// created, before any batch is handed out.
			final List<ChildAssociationRef> sjaNodes;
			final Iterator<ChildAssociationRef> iterator;

			{
				this.sjaNodes = getSjaNodes();
				this.iterator = sjaNodes.listIterator();
			}

			@Override
			public int getTotalEstimatedWorkSize() {
				return sjaNodes.size();
			}

			// Gives out the next slice of up to BATCH_SIZE entries, continuing from where the
			// iterator stopped. For 205 items that is 100, 100 and 5, then an empty list.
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
		// Forces writable transactions, since the worker adds aspects to nodes.
		txnHelper.setForceWritable(true);

		BatchProcessor<ChildAssociationRef> batchProcessor = new BatchProcessor<ChildAssociationRef>(
				"AddLockToSjaAttachments", txnHelper,
				workProvider, NUM_THREADS, BATCH_SIZE,
				applicationEventPublisher, LOGGER, LOGGING_INTERVAL);

		// Captured on the calling thread so each worker thread can run its work as this same user.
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
						NodeRef sjaItem = child.getChildRef();
						final String workflowId = (String) nodeService.getProperty(sjaItem, LyseDatalistModel.PROP_WORKFLOW_ID);						
						// Only non-null matters here: any historical workflow ids value, of
						// whatever type, counts as a past workflow.
						final Serializable historicalWorkflowId =
								nodeService.getProperty(sjaItem, LyseDatalistModel.PROP_HISTORICAL_WORKFLOW_IDS);						
						final String status = 
								(String) nodeService.getProperty(sjaItem, LyseModel.PROP_HSE_STATUS);

						// Check that item has workflow ongoing, or closed, and get attachments
						if (workflowId != null || 
								historicalWorkflowId != null ||
								"close".equalsIgnoreCase(status)) {
							// One match is enough. An item with no current workflow, no historical
							// ids and the status CLOSE is still locked, because the status check
							// ignores case.
							List<AssociationRef> attachments = 
									nodeService.getTargetAssocs(sjaItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
							for (AssociationRef attachment : attachments) {
								// Each attachment association's target node gets the locked aspect
								// with no properties.
								nodeService.addAspect(attachment.getTargetRef(), LyseModel.ASPECT_LOCKED, null);
							}
						}

						return null;
					}
				};
				AuthenticationUtil.runAs(work, authenticatedUser);
			}
		};

		// Passing true lets each batch commit in its own transaction. The returned count forms the
		// result message.
		int count = batchProcessor.process(worker, true);

		return I18NUtil.getMessage(MSG_SUCCESS, count);
	}
}
