/*
 * Adds the action-list common-properties aspect to every item of each issue-type data list found
 * in project sites, working in parallel batches. When the work provider is built, it gathers all
 * target child associations at once through getIssueListNodes and then hands them out in chunks of
 * BATCH_SIZE. BatchProcessor runs NUM_THREADS workers in forced-writable retrying transactions.
 * Each worker applies the aspect as the user who started the patch. The number of processed
 * entries goes into the localized result message.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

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
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.extensions.surf.util.I18NUtil;

public class AddActionAspectToIssueList extends AbstractPatch {

	private static final String PATCH_ID = "patch.addActionAspectToIssueList";
	private static final String MSG_SUCCESS = "patch.addActionAspectToIssueList.result";

	private static final int LOGGING_INTERVAL = 100;
	private static final int NUM_THREADS = 4;
	/**
	 * Caps each chunk returned by getNextWork and is also passed to BatchProcessor as the batch
	 * size.
	 */
	private static final int BATCH_SIZE = 100;

	private static final Log LOGGER = LogFactory.getLog(AddActionAspectToIssueList.class);

	private SiteService siteService;

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	@Override
	protected void checkProperties() {
		super.checkProperties();
		checkPropertyNotNull(siteService, "siteService");
	}

	/**
	 * Walks the project-typed children of the site root, resolves each site's dataLists container,
	 * and collects the child associations of every list whose item type resolves to the issue list
	 * type; sites without that container add nothing.
	 */
	private List<ChildAssociationRef> getIssueListNodes() {
		List<ChildAssociationRef> sjaNodes = new ArrayList<ChildAssociationRef>();

		NodeRef sitesRoot = siteService.getSiteRoot();
		List<ChildAssociationRef> sites = nodeService.getChildAssocs(sitesRoot, Collections.singleton(LyseProjectModel.TYPE_PROJECT));
		LOGGER.info("Number of sites found: " + sites.size());
		for (ChildAssociationRef siteRef : sites) {
			// The site node's cm:name is used as the short name for the container lookup.
			String shortName = (String) this.nodeService.getProperty(siteRef.getChildRef(), ContentModel.PROP_NAME);
			LOGGER.info("Site: " + shortName);

			NodeRef dataListsContainer = this.siteService.getContainer(shortName, "dataLists");
			if (dataListsContainer != null) {
				List<ChildAssociationRef> dataLists = this.nodeService.getChildAssocs(dataListsContainer);
				for (ChildAssociationRef dataList : dataLists) {
					NodeRef dataListRef = dataList.getChildRef();

					String dataListType = (String) this.nodeService.getProperty(dataListRef, DataListModel.PROP_DATALIST_ITEM_TYPE);
					// A blank item type is skipped before it reaches createQName.
					if (StringUtils.isNotBlank(dataListType)) {
						// The item type is stored as a prefixed string, so it is resolved through
						// namespaceService before the QName match.
						if (LyseDatalistModel.TYPE_ISSUE_LIST.isMatch(QName.createQName(dataListType, this.namespaceService))) {
							List<ChildAssociationRef> datalistItems = this.nodeService.getChildAssocs(dataListRef);
							LOGGER.info(String.format("Adding all children of list %s (count: %s)", nodeService.getProperty(dataListRef, ContentModel.PROP_NAME), datalistItems.size()));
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
			// Field initializers run when the anonymous provider is created, so the whole list is
			// gathered before batching starts, and getTotalEstimatedWorkSize is exact.
			final List<ChildAssociationRef> issueListNodes = getIssueListNodes();
			final Iterator<ChildAssociationRef> iterator = issueListNodes.listIterator();

			@Override
			public int getTotalEstimatedWorkSize() {
				return issueListNodes.size();
			}

			@Override
			public Collection<ChildAssociationRef> getNextWork() {
				// Drains up to BATCH_SIZE entries per call; for example, 250 items give chunks of
				// 100, 100 and 50, then an empty list once the iterator is exhausted.
				List<ChildAssociationRef> sites = new ArrayList<ChildAssociationRef>(BATCH_SIZE);
				while (iterator.hasNext() && sites.size() < BATCH_SIZE) {
					sites.add(iterator.next());
				}
				return sites;
			}
		};

		RetryingTransactionHelper txnHelper = transactionService.getRetryingTransactionHelper();
		// Worker transactions must be writable because each one calls addAspect.
		txnHelper.setForceWritable(true);

		BatchProcessor<ChildAssociationRef> batchProcessor = new BatchProcessor<ChildAssociationRef>(
				AddActionAspectToIssueList.class.getSimpleName(), txnHelper, workProvider, NUM_THREADS, BATCH_SIZE,
				applicationEventPublisher, LOGGER, LOGGING_INTERVAL);

		// Captured on the calling thread so that each worker can run its work as this user through
		// runAs.
		final String authenticatedUser = AuthenticationUtil.getFullyAuthenticatedUser();
		BatchProcessor.BatchProcessWorker<ChildAssociationRef> worker = new BatchProcessor.BatchProcessWorker<ChildAssociationRef>() {

			@Override
			public void afterProcess() throws Throwable {
			}

			@Override
			public void beforeProcess() throws Throwable {
			}

			@Override
			public String getIdentifier(ChildAssociationRef entry) {
				// Used by the batch processor to identify an entry in its progress and error
				// reporting.
				return entry.toString();
			}

			@Override
			public void process(final ChildAssociationRef child) throws Throwable {
				AuthenticationUtil.RunAsWork<Void> work = new AuthenticationUtil.RunAsWork<Void>() {
					@Override
					public Void doWork() {
						NodeRef issueListItem = child.getChildRef();
						// Null properties means the aspect is added without explicit property
						// values.
						nodeService.addAspect(issueListItem, LyseModel.ASPECT_ACTION_LIST_COMMON_PROPERTIES, null);
						return null;
					}
				};
				AuthenticationUtil.runAs(work, authenticatedUser);

			}
		};

		// True splits the work into separate transactions per batch, so a failure in one batch is
		// confined to that batch.
		int count = batchProcessor.process(worker, true);

		return I18NUtil.getMessage(MSG_SUCCESS, count);
	}

}
