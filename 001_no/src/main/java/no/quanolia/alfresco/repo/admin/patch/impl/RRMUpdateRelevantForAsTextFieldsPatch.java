/*
 * Copies the targets of each risk-reducing-measure item's relevant-for association into a text
 * property. getNodes walks each project-typed child of the site root, opens that site's
 * "dataLists" container and gathers the items of every data list whose item type matches the
 * risk-reducing-measures type. applyInternal wraps that list in a work provider that hands out
 * chunks of 100, and a BatchProcessor runs RelevantForAsTextWorker over the chunks on 4 threads
 * with a writable retrying transaction. Each worker runs as the user who started the patch,
 * suspends auditable behaviour while it writes, and stores the non-blank string values of the
 * association targets as a multi-valued property.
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
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.batch.BatchProcessWorkProvider;
import org.alfresco.repo.batch.BatchProcessor;
import org.alfresco.repo.policy.BehaviourFilter;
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

/**
 * Update relevantFor fields for measure to the text-version
 * 
 */
public class RRMUpdateRelevantForAsTextFieldsPatch extends AbstractPatch {

	private static final String MSG_SUCCESS = "patch.RRMUpdateRelevantForAsTextFieldsPatch.result";
	private static final int LOGGING_INTERVAL = 100;
	private static final int NUM_THREADS = 4;
	private static final int BATCH_SIZE = 100;

	static final Log logger = LogFactory.getLog(RRMUpdateRelevantForAsTextFieldsPatch.class);

	private SiteService siteService;
	BehaviourFilter behaviourFilter;
	LyseNodeUtils nodeUtils;

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
		this.behaviourFilter = behaviourFilter;
	}

	public void setNodeUtils(LyseNodeUtils nodeUtils) {
		this.nodeUtils = nodeUtils;
	}

	/**
	 * Collects every candidate before any processing starts. Only project-typed child associations
	 * of the site root count as sites, and a site without a dataLists container adds nothing. An
	 * empty result makes the batch run no work.
	 */
	private List<ChildAssociationRef> getNodes() {
		List<ChildAssociationRef> nodes = new ArrayList<ChildAssociationRef>();
		NodeRef sitesRoot = siteService.getSiteRoot();
		List<ChildAssociationRef> sites = nodeService.getChildAssocs(sitesRoot,
				Collections.singleton(LyseProjectModel.TYPE_PROJECT));
		logger.info("Number of sites found: " + sites.size());
		for (ChildAssociationRef siteRef : sites) {
			// The site node's name is used as the short name for the container lookup.
			String shortName = (String) nodeService.getProperty(siteRef.getChildRef(), ContentModel.PROP_NAME);
			logger.info("Site: " + shortName);
			NodeRef dataListsContainer = siteService.getContainer(shortName, "dataLists");
			if (dataListsContainer != null) {
				List<ChildAssociationRef> dataLists = nodeService.getChildAssocs(dataListsContainer);
				for (ChildAssociationRef dataList : dataLists) {
					NodeRef dataListRef = dataList.getChildRef();
					String dataListType = (String) nodeService.getProperty(dataListRef, DataListModel.PROP_DATALIST_ITEM_TYPE);
					// Blank item types are skipped before parsing, because the prefixed type
					// string is only turned into a QName through the namespace service when it has
					// content.
					if (StringUtils.isNotBlank(dataListType)
							&& LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES.isMatch(QName.createQName(dataListType,
									namespaceService))) {
						List<ChildAssociationRef> datalistItems = nodeService.getChildAssocs(dataListRef);
						logger.info(String.format("Adding all children of list %s (count: %s)",
								nodeService.getProperty(dataListRef, ContentModel.PROP_NAME),
								datalistItems.size()));
						nodes.addAll(datalistItems);
					}
				}
			}
		}
		return nodes;
	}

	@Override
	protected String applyInternal() throws Exception {

		BatchProcessWorkProvider<ChildAssociationRef> workProvider = new BatchProcessWorkProvider<ChildAssociationRef>() {

			// Filled when the anonymous provider is constructed at the start of applyInternal, so
			// the whole item list is held in memory before the batch processor starts.
			final List<ChildAssociationRef> nodes = getNodes();
			final Iterator<ChildAssociationRef> iterator = nodes.listIterator();

			@Override
			public int getTotalEstimatedWorkSize() {
				return nodes.size();
			}

			@Override
			public Collection<ChildAssociationRef> getNextWork() {
				// Returns up to BATCH_SIZE entries and an empty list once the iterator is used up,
				// which ends the work. For example, 250 items give 100, 100, 50 and then an empty
				// list.
				List<ChildAssociationRef> sites = new ArrayList<ChildAssociationRef>(BATCH_SIZE);
				while (iterator.hasNext() && sites.size() < BATCH_SIZE) {
					sites.add(iterator.next());
				}
				return sites;
			}
		};
		RetryingTransactionHelper txnHelper = transactionService.getRetryingTransactionHelper();
		txnHelper.setForceWritable(true);
		BatchProcessor<ChildAssociationRef> batchProcessor = new BatchProcessor<ChildAssociationRef>(
				"RRMUpdateRelevantForAsTextFieldsPatch", txnHelper, workProvider, NUM_THREADS, BATCH_SIZE,
				applicationEventPublisher, logger, LOGGING_INTERVAL);

		// Captured on the calling thread and handed to the worker, which runs each item as this
		// user through runAs.
		final String authenticatedUser = AuthenticationUtil.getFullyAuthenticatedUser();
		BatchProcessor.BatchProcessWorker<ChildAssociationRef> worker = new RelevantForAsTextWorker(this, authenticatedUser);
		// The true argument splits the work into separate transactions per batch. The returned
		// number is passed into the result message.
		int count = batchProcessor.process(worker, true);

		return I18NUtil.getMessage(MSG_SUCCESS, count);

	}

	static class RelevantForAsTextWorker implements BatchProcessor.BatchProcessWorker<ChildAssociationRef> {

		final String authenticatedUser;

		final RRMUpdateRelevantForAsTextFieldsPatch patch;

		RelevantForAsTextWorker(final RRMUpdateRelevantForAsTextFieldsPatch patch, final String authenticatedUser) {
			this.patch = patch;
			this.authenticatedUser = authenticatedUser;
		}

		@Override
		public void afterProcess() throws Throwable {
			// Do nothing
		}

		@Override
		public void beforeProcess() throws Throwable {
			// Do nothing
		}

		@Override
		public String getIdentifier(ChildAssociationRef entry) {
			// The association's string form identifies an entry in the batch processor's progress
			// and error reporting.
			return entry.toString();
		}

		/**
		 * Resolves each association target to a string through nodeUtils and drops blank values.
		 * It then writes either the list itself or a single comma-joined string. Targets giving
		 * "A", "" and "B" produce [A, B] when multi-valued, or "A,B" otherwise. With no
		 * associations it writes an empty list or an empty string.
		 */
		final void update(NodeRef nodeRef, List<AssociationRef> associationRefs, QName propertyToSet,
				boolean isMultiValued) {
			ArrayList<String> values = new ArrayList<String>();
			for (AssociationRef association : associationRefs) {
				String textValue = patch.nodeUtils.getStringValue(association.getTargetRef());
				if (StringUtils.isNotBlank(textValue)) {
					values.add(textValue);
				}
			}
			if (RRMUpdateRelevantForAsTextFieldsPatch.logger.isTraceEnabled()) {
				RRMUpdateRelevantForAsTextFieldsPatch.logger.trace(String.format(
						"Setting property %s=%s for node %s, multi=%s", propertyToSet, values, nodeRef, isMultiValued));
			}
			patch.nodeService.setProperty(nodeRef, propertyToSet, isMultiValued ? values : StringUtils.join(values, ','));
		}

		@Override
		public void process(final ChildAssociationRef child) throws Throwable {

			AuthenticationUtil.RunAsWork<Void> work = new AuthenticationUtil.RunAsWork<Void>() {
				@Override
				public Void doWork() throws Exception {
					try {
						// Auditable behaviour is switched off so the property write does not touch
						// the auditable fields. The finally block switches it back on even when
						// the update throws.
						patch.behaviourFilter.disableBehaviour(ContentModel.ASPECT_AUDITABLE);
						NodeRef node = child.getChildRef();

						// Always called in multi-valued form here, so the text property receives a
						// list.
						update(node, patch.nodeService.getTargetAssocs(node, LyseModel.ASSOC_RRM_RELEVANT_FOR),
								LyseModel.PROP_RRM_RELEVANT_FOR_AS_TEXT, true);

					} finally {
						patch.behaviourFilter.enableBehaviour(ContentModel.ASPECT_AUDITABLE);
					}
					return null;
				}
			};

			AuthenticationUtil.runAs(work, authenticatedUser);
		}

	}

}
