/*
 * Copies each NEC data list item's name into its heading property when the heading is unset, using
 * a multi-threaded batch run. getNecNodes builds the whole work list up front by walking
 * project-typed sites, their "dataLists" container and every list whose item type matches the NEC
 * list type. applyInternal wraps that list in a work provider that hands out chunks of up to 100,
 * and a BatchProcessor runs the worker on four threads in writable retrying transactions. Each
 * item is updated as the user who started the patch, with auditable behaviour switched off around
 * the write.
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
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.extensions.surf.util.I18NUtil;

public class AddNecHeadingPropertyPatch extends AbstractPatch {
	/**
	 * Message key for the result text; the processor's returned count is passed in as its
	 * argument.
	 */
	private static final String MSG_SUCCESS = "patch.addNecHeadingProperty.result";
	private static final int LOGGING_INTERVAL = 100;
	private static final int NUM_THREADS = 4;
	/**
	 * Used both as the size of each chunk from getNextWork and as the processor's batch size, so
	 * one chunk is one batch.
	 */
	private static final int BATCH_SIZE = 100;

	private static final Log logger = LogFactory.getLog(AddNecHeadingPropertyPatch.class);

	private SiteService siteService;
	private BehaviourFilter behaviourFilter;

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
		this.behaviourFilter = behaviourFilter;
	}

	/**
	 * Collects all matching items into memory before any is changed; sites without a data lists
	 * container and lists without an item type add nothing.
	 */
	private List<ChildAssociationRef> getNecNodes() {
		List<ChildAssociationRef> necNodes = new ArrayList<ChildAssociationRef>();

		NodeRef sitesRoot = siteService.getSiteRoot();

		// Only children of the project type are visited, so sites of any other type are never
		// scanned.
		List<ChildAssociationRef> sites = nodeService.getChildAssocs(sitesRoot,
				Collections.singleton(LyseProjectModel.TYPE_PROJECT));

		logger.info("Number of sites found: " + sites.size());

		// iterate through all sites

		for (ChildAssociationRef siteRef : sites) {
			// The node's cm:name is used as the site short name for the container lookup below.
			String shortName = (String) nodeService.getProperty(siteRef.getChildRef(), ContentModel.PROP_NAME);

			logger.info("Site: " + shortName);

			// look for the data lists container

			NodeRef dataListsContainer = siteService.getContainer(shortName, "dataLists");

			if (dataListsContainer != null) {
				List<ChildAssociationRef> dataLists = nodeService.getChildAssocs(dataListsContainer);

				// iterate through data lists in the container

				for (ChildAssociationRef dataList : dataLists) {
					NodeRef dataListRef = dataList.getChildRef();

					// check if this is an NEC list

					String dataListType = (String) nodeService.getProperty(dataListRef,
							DataListModel.PROP_DATALIST_ITEM_TYPE);

					// The blank check keeps lists that have no item type out of QName resolution,
					// so they are skipped instead of parsed.
					if (StringUtils.isNotBlank(dataListType)
							&& LyseDatalistModel.TYPE_NEC_LIST.isMatch(QName.createQName(dataListType,
									namespaceService))) {
						// Every child of a matching list is taken, with no check on the child's
						// own type.
						List<ChildAssociationRef> datalistItems = nodeService.getChildAssocs(dataListRef);

						logger.info(String
								.format("Adding all children of list %s (count: %s)",
										nodeService.getProperty(dataListRef, ContentModel.PROP_NAME),
										datalistItems.size()));

						necNodes.addAll(datalistItems);
					}
				}
			}
		}

		return necNodes;
	}

	@Override
	protected String applyInternal() throws Exception {
		BatchProcessWorkProvider<ChildAssociationRef> workProvider = new BatchProcessWorkProvider<ChildAssociationRef>() {
			// Runs once, when the provider is built at the start of applyInternal, so items added
			// later are not picked up.
			final List<ChildAssociationRef> necNodes = getNecNodes();
			// Shared between calls of getNextWork, so each call resumes where the last one
			// stopped.
			final Iterator<ChildAssociationRef> iterator = necNodes.listIterator();

			@Override
			public int getTotalEstimatedWorkSize() {
				return necNodes.size();
			}

			@Override
			public Collection<ChildAssociationRef> getNextWork() {
				List<ChildAssociationRef> sites = new ArrayList<ChildAssociationRef>(BATCH_SIZE);

				// Example: with 250 items the calls return 100, then 100, then 50, then an empty
				// list once the iterator is used up.
				while (iterator.hasNext() && sites.size() < BATCH_SIZE) {
					sites.add(iterator.next());
				}

				return sites;
			}
		};

		RetryingTransactionHelper txnHelper = transactionService.getRetryingTransactionHelper();
		// Transactions are forced writable so the property writes go through even when the
		// repository runs read-only.
		txnHelper.setForceWritable(true);

		BatchProcessor<ChildAssociationRef> batchProcessor = new BatchProcessor<ChildAssociationRef>(
				"AddNecHeadingPropertyPatch", txnHelper, workProvider, NUM_THREADS, BATCH_SIZE,
				this.applicationEventPublisher, logger, LOGGING_INTERVAL);
		// Captured on the calling thread because authentication is held per thread; each worker
		// thread re-applies it through runAs.
		String authenticatedUser = AuthenticationUtil.getFullyAuthenticatedUser();


		BatchProcessor.BatchProcessWorker<ChildAssociationRef> worker = new BatchProcessor.BatchProcessWorker<ChildAssociationRef>() {

			@Override
			public void afterProcess() throws Throwable {
			}

			@Override
			public void beforeProcess() throws Throwable {
			}

			@Override
			public String getIdentifier(ChildAssociationRef entry) {
				// The association's string form identifies the entry in the processor's progress
				// and error reporting.
				return entry.toString();
			}

			@Override
			public void process(final ChildAssociationRef child) throws Throwable {
				AuthenticationUtil.RunAsWork<Void> work = new AuthenticationUtil.RunAsWork<Void>() {
					@Override
					public Void doWork() throws Exception {
						try {
							// Turning off the auditable behaviour keeps the modified date and
							// modifier unchanged; the finally block turns it back on even if the
							// write fails.
							behaviourFilter.disableBehaviour(ContentModel.ASPECT_AUDITABLE);

							NodeRef necItem = child.getChildRef();

							// The site is used only in the log line.
							SiteInfo site = siteService.getSite(necItem);
							Serializable necName = nodeService.getProperty(necItem, ContentModel.PROP_NAME);
							Serializable necHeading = nodeService.getProperty(necItem, LyseModel.PROP_HSE_NEC_HEADING);

							// Existing headings are never overwritten, so running the patch again
							// changes only items whose heading is still empty; an item with no
							// name is also left alone.
							if (necHeading == null && necName != null) {
								logger.info(String.format("Site: %s, NEC: %s, setting name to: %s",
										site, necItem, necName));
								nodeService.setProperty(necItem, LyseModel.PROP_HSE_NEC_HEADING,
										necName);
							}
						} finally {
							behaviourFilter.enableBehaviour(ContentModel.ASPECT_AUDITABLE);
						}

						return null;
					}
				};

				AuthenticationUtil.runAs(work, authenticatedUser);
			}
		};

		// Passing true splits the run so each batch commits in its own transaction.
		int count = batchProcessor.process(worker, true);

		return I18NUtil.getMessage(AddNecHeadingPropertyPatch.MSG_SUCCESS, count);
	}
}
