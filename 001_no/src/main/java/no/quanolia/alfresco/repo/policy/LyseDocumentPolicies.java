/*
 * Attaches three behaviours to the document type: a commit-time rename that makes the node name
 * end with its mimetype's extension, a handler for removed references associations, and tracking
 * of property changes. Each property update stores the node and the properties that changed in a
 * set tied to the current transaction and binds a listener. After commit, that listener hands each
 * stored pair to a thread pool task, which opens a new retrying transaction as the system user and
 * posts the changes through the notification service with behaviours disabled on that node. init
 * must run after the setters have injected the policy component and services.
 */
package no.quanolia.alfresco.repo.policy;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.notification.NotificationService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.content.ContentServicePolicies;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.transaction.TransactionListener;
import org.alfresco.repo.transaction.TransactionListenerAdapter;
import org.alfresco.repo.transaction.TransactionalResourceHelper;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.repository.InvalidNodeRefException;
import org.alfresco.service.cmr.repository.MimetypeService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.transaction.TransactionService;
import org.alfresco.util.Pair;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LyseDocumentPolicies implements NodeServicePolicies.OnDeleteAssociationPolicy,
		ContentServicePolicies.OnContentUpdatePolicy, NodeServicePolicies.OnUpdatePropertiesPolicy {

	private static final Logger log = Logger.getLogger(LyseDocumentPolicies.class);

	/**
	 * Key of the transaction-scoped set filled by onUpdateProperties and read by the listener's
	 * afterCommit.
	 */
	private static final String KEY_LYSE_DOCUMENT_NODEREF = LyseDocumentPolicies.class.getName() + ".document.noderef";

	/**
	 * Kept as a field so onDeleteAssociation can disable and re-enable this exact behaviour around
	 * its own work.
	 */
	private Behaviour onDeleteAssociationPolicy;
	private Behaviour onContentUpdatePolicy;

	private NodeService nodeService;
	private MimetypeService mimetypeService;
	private PolicyComponent policyComponent;
	private ThreadPoolExecutor threadExecuter;
	private TransactionService transactionService;
	private BehaviourFilter policyFilter;
	private NotificationService notificationService;

	/**
	 * One listener instance is bound on every property update of the transaction.
	 */
	private TransactionListener transactionListener = new LyseDocumentTransactionListener();

	public void init() {

		// Initialize behaviours

		this.onDeleteAssociationPolicy = new JavaBehaviour(this, NodeServicePolicies.OnDeleteAssociationPolicy.QNAME.getLocalName(), Behaviour.NotificationFrequency.FIRST_EVENT);
		// TRANSACTION_COMMIT means the rename runs when the transaction commits rather than at
		// every content write.
		this.onContentUpdatePolicy = new JavaBehaviour(this, ContentServicePolicies.OnContentUpdatePolicy.QNAME.getLocalName(),
				Behaviour.NotificationFrequency.TRANSACTION_COMMIT);

		// Bind to policies

		this.policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnDeleteAssociationPolicy.QNAME, LyseModel.TYPE_DOCUMENT, ContentModel.ASSOC_REFERENCES,
				onDeleteAssociationPolicy);
		this.policyComponent.bindClassBehaviour(ContentServicePolicies.OnContentUpdatePolicy.QNAME, LyseModel.TYPE_DOCUMENT, onContentUpdatePolicy);
		// EVERY_EVENT makes each property update call onUpdateProperties, so every change in a
		// transaction is recorded.
		this.policyComponent.bindClassBehaviour(NodeServicePolicies.OnUpdatePropertiesPolicy.QNAME, LyseModel.TYPE_DOCUMENT,
				new JavaBehaviour(this, NodeServicePolicies.OnUpdatePropertiesPolicy.QNAME.getLocalName(), Behaviour.NotificationFrequency.EVERY_EVENT));
	}

	@Override
	public void onContentUpdate(NodeRef nodeRef, boolean newContent) {

		// The node may have been deleted before commit, in which case nothing is renamed.
		if (nodeService.exists(nodeRef)) {

			Serializable content = nodeService.getProperty(nodeRef, ContentModel.PROP_CONTENT);

			if (content != null) {

				ContentData cd = (ContentData) content;
				// The extension comes from the stored mimetype, for example "application/pdf"
				// gives "pdf".
				String extension = mimetypeService.getExtension(cd.getMimetype());
				String orgName = nodeService.getProperty(nodeRef, ContentModel.PROP_NAME).toString();

				String fileName;
				// A name that already ends with the extension in any case is kept; otherwise a dot
				// and the extension are added, so "Report" becomes "Report.pdf" and "report.PDF"
				// stays unchanged.
				if (StringUtils.endsWithIgnoreCase(orgName, extension)) {
					fileName = orgName;
				} else {
					fileName = orgName + "." + extension;
				}

				nodeService.setProperty(nodeRef, ContentModel.PROP_NAME, fileName);

				if (log.isDebugEnabled()) {
					log.debug("onContentUpdate [" + nodeRef + "] updated filename to [" + fileName + "]");
				}
			}
		}
	}

	@Override
	public void onDeleteAssociation(AssociationRef nodeAssocRef) {

		// The target of the removed references association is the node whose flag is reset.
		NodeRef filePlanItemRef = nodeAssocRef.getTargetRef();

		if (nodeService.exists(filePlanItemRef)) {
			// This behaviour is disabled while the reset runs so that association deletions it may
			// cause do not re-enter this handler.
			onDeleteAssociationPolicy.disable();
			try {
				resetFileCreatedFlag(filePlanItemRef, Boolean.FALSE);
			} finally {
				onDeleteAssociationPolicy.enable();
			}
		}
	}

	private void resetFileCreatedFlag(NodeRef filePlanItemRef, Boolean newValue) {
		// No-op.
	}

	@Override
	public void onUpdateProperties(NodeRef nodeRef, Map<QName, Serializable> before, Map<QName, Serializable> after) {

		// Updates on nodes that no longer exist are neither tracked nor announced.
		if (!nodeService.exists(nodeRef)) {
			return;
		}

		// Handle transactional behaviour
		AlfrescoTransactionSupport.bindListener(transactionListener);

		Map<QName, Serializable> updated = new HashMap<QName, Serializable>();

		// compare two maps and get the updated values

		if (before.size() == after.size()) {
			if (after.keySet().containsAll(before.keySet())) {
				doSameSizeCollectionEvaluation(before, after, updated);
			} else {
				doDifferentSizeCollectionEvaluation(before, after, updated);
			}
		} else {
			doDifferentSizeCollectionEvaluation(before, after, updated);
		}

		// The set lives for the current transaction, so updates from several nodes and events in
		// one transaction accumulate here.
		Set<Pair<NodeRef, Map<QName, Serializable>>> updatedNodeRefPairs = TransactionalResourceHelper.getSet(KEY_LYSE_DOCUMENT_NODEREF);

		// One pair per event; the same node can appear more than once, and only pairs with equal
		// maps collapse into one set entry.
		updatedNodeRefPairs.add(new Pair<NodeRef, Map<QName, Serializable>>(nodeRef, updated));
	}

	/**
	 * Records added keys and changed values, comparing nulls safely; keys present only in before
	 * are not recorded. Example: before {title=A, desc=x}, after {title=B} gives {title=B}.
	 */
	private void doDifferentSizeCollectionEvaluation(Map<QName, Serializable> before, Map<QName, Serializable> after, Map<QName, Serializable> updated) {
		Serializable value_b;
		Serializable value_a;
		Set<QName> keys = after.keySet();
		for (QName key : keys) {
			if (before.containsKey(key)) {

				value_b = before.get(key);
				value_a = after.get(key);

				if (value_a == null ? value_b == null : value_a.equals(value_b)) {
					continue;
				} else {
					updated.put(key, value_a);
				}

			} else {
				updated.put(key, after.get(key));
			}
		}
	}

	/**
	 * Records keys whose new value differs from the old one; a key whose new value is null is
	 * skipped, so a property cleared to null is not reported. Example: before {title=A, desc=x},
	 * after {title=B, desc=null} gives {title=B}.
	 */
	private void doSameSizeCollectionEvaluation(Map<QName, Serializable> before, Map<QName, Serializable> after, Map<QName, Serializable> updated) {
		Serializable value_b;
		Serializable value_a;
		Set<QName> keys = after.keySet();
		for (QName key : keys) {
			value_b = before.get(key);
			value_a = after.get(key);
			if (value_a == null) {
				continue;
			} else {
				if (value_a.equals(value_b)) {
					continue;
				} else {
					updated.put(key, value_a);
				}
			}
		}
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setPolicyComponent(PolicyComponent policyComponent) {
		this.policyComponent = policyComponent;
	}

	public void setMimetypeService(MimetypeService mimetypeService) {
		this.mimetypeService = mimetypeService;
	}

	public void setThreadExecuter(ThreadPoolExecutor threadExecuter) {
		this.threadExecuter = threadExecuter;
	}

	public void setTransactionService(TransactionService transactionService) {
		this.transactionService = transactionService;
	}

	public void setPolicyFilter(BehaviourFilter policyFilter) {
		this.policyFilter = policyFilter;
	}

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	/**
	 * Inner class to handle the transaction support
	 */
	private class LyseDocumentTransactionListener extends TransactionListenerAdapter {

		@Override
		public void afterCommit() {

			Set<Pair<NodeRef, Map<QName, Serializable>>> updatedNodeRefPairs = TransactionalResourceHelper.getSet(KEY_LYSE_DOCUMENT_NODEREF);

			for (Pair<NodeRef, Map<QName, Serializable>> nodeRefPair : updatedNodeRefPairs) {
				Runnable runnable = new MetaDataChangesActivityPoster(nodeRefPair.getFirst(), nodeRefPair.getSecond());

				// Each pair is posted in its own thread pool task, off the committing thread.
				threadExecuter.execute(runnable);
			}
		}

		/**
		 * Inner class to post the changed meta data of a node.
		 */
		private class MetaDataChangesActivityPoster implements Runnable {

			private final NodeRef nodeRef;

			private Map<QName, Serializable> changedMetaData;

			private MetaDataChangesActivityPoster(NodeRef nodeRef, Map<QName, Serializable> changedMetaData) {
				this.nodeRef = nodeRef;
				this.changedMetaData = changedMetaData;
			}

			public void run() {

				// The task runs outside the committed transaction, so it needs a transaction of
				// its own.
				RetryingTransactionHelper txnHelper = transactionService.getRetryingTransactionHelper();

				final RetryingTransactionHelper.RetryingTransactionCallback<String> callback = new RetryingTransactionHelper.RetryingTransactionCallback<String>() {
					public String execute() throws Throwable {

						try {
							// Disable policies
							policyFilter.disableBehaviour(nodeRef);

							// Stays empty when the node has no document number, so the debug line
							// shows a blank value.
							String docNumber = "";

							// Get doc number
							Serializable docNum = nodeService.getProperty(nodeRef, LyseModel.PROP_DOC_NUMBER);
							if (docNum != null) {
								docNumber = docNum.toString();
							}

							// Post meta data changes
							notificationService.postMetaDataChanges(nodeRef, changedMetaData);

							// The document number is returned only for the debug message below.
							return docNumber;
						} finally {
							// Re-enable policies
							policyFilter.enableBehaviour(nodeRef);
						}
					}
				};

				try {

					String docNumber = AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<String>() {
						public String doWork() throws Exception {
							// The arguments ask for a read-write transaction that is always new,
							// retried by the helper on retryable failures.
							return txnHelper.doInTransaction(callback, false, true);
						}
					}, AuthenticationUtil.getSystemUserName());

					if (log.isDebugEnabled()) {
						log.debug("Posted meta data changes for: \n   Node:      " + nodeRef + "\n   Document #: " + docNumber);
					}
				} catch (InvalidNodeRefException e) {
					if (log.isDebugEnabled()) {
						log.debug("Unable to post meta data changes on missing node: " + nodeRef);
					}
				} catch (RuntimeException e) {
					if (log.isDebugEnabled()) {
						log.debug(e);
					}
					log.error("Failed to post meta data changes for node: " + nodeRef);
				}
			}
		}
	}
}
