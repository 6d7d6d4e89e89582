/*
 * Removes the documents attached to a user feedback item along with the item, and logs a deletion
 * activity. beforeDeleteNode runs on the first delete event, while the item's associations can
 * still be read. It gathers the attachment targets into a per-thread set and records the activity.
 * onDeleteNode runs at commit and deletes each gathered node that still exists. The two handlers
 * share state only through that set. A transaction resource keyed by the class name shows whether
 * the set already belongs to the current transaction.
 */
package no.quanolia.alfresco.repo.policy;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import no.quanolia.alfresco.repo.activities.LyseActivityService;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class EpcFeedbackPolicies extends AbstractPolicy implements InitializingBean, NodeServicePolicies.BeforeDeleteNodePolicy,
    NodeServicePolicies.OnDeleteNodePolicy {
  private static final Logger logger = Logger.getLogger(EpcFeedbackPolicies.class);

  private static boolean isInitialized = false;

  /**
   * Holds the attachment targets gathered in beforeDeleteNode for onDeleteNode on the same thread.
   * The set is replaced at the first collection in each transaction.
   */
  private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<Set<NodeRef>>();

  private WorkflowService workflowService;

  private DatalistIDService datalistIDService;

  private LyseActivityService lyseActivityService;

  private LyseWorkflowService lyseWorkflowService;

  @Override
  public void afterPropertiesSet() throws Exception {
    if (logger.isTraceEnabled()) {
      logger.trace("Entered afterPropertiesSet");
    }

    if (!isInitialized) {
      policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, LyseDatalistModel.TYPE_USER_FEEDBACK,
              new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));

      // Also bound to LyseModel.TYPE_CONTENT; beforeDeleteNode ignores nodes that are not
      // feedback items.
      policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, LyseModel.TYPE_CONTENT, new JavaBehaviour(this,
              "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));

      // Only the feedback type gets the commit-time delete binding, while beforeDeleteNode is
      // bound to both the feedback type and the generic content type.
      policyComponent.bindClassBehaviour(NodeServicePolicies.OnDeleteNodePolicy.QNAME, LyseDatalistModel.TYPE_USER_FEEDBACK,
              new JavaBehaviour(this, "onDeleteNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

      isInitialized = true;
    }

    Assert.notNull(workflowService, "You must provide an instance of WorkflowService.");
    Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
    Assert.notNull(lyseActivityService, "You must provide an instance of LyseActivityService.");
    Assert.notNull(lyseWorkflowService, "You must provide an instance of LyseWorkflowService.");
  }

  /**
   * The exact type comparison makes other content types return before they touch the set or log an
   * activity.
   */
  @Override
  public void beforeDeleteNode(NodeRef nodeRef) {
    if (!LyseDatalistModel.TYPE_USER_FEEDBACK.equals(nodeService.getType(nodeRef))) {
      return;
    }

    // Transaction resources are dropped when a transaction ends. If the resource is missing, any
    // set left on a pooled thread comes from an earlier transaction and is replaced. Only the
    // presence of the resource is checked; its Boolean value is never read.
    if (nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(EpcFeedbackPolicies.class.getName()) == null) {
      nodesToDelete.set(new HashSet<NodeRef>());
      AlfrescoTransactionSupport.bindResource(EpcFeedbackPolicies.class.getName(), Boolean.TRUE);
    }

    // remember the attached documents so they can be removed with the item
    List<AssociationRef> documents = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);

    // Targets from every feedback item deleted in one transaction collect in the same set. For two
    // items with 2 and 3 attachments the set holds 5 refs, or fewer if they share a document,
    // since a HashSet drops duplicates.
    for (AssociationRef documentAssoc : documents) {
      nodesToDelete.get().add(documentAssoc.getTargetRef());
    }

    // Logged before deletion, while the item can still be read.
    lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.feedback-deleted", true);
  }

  /**
   * Works only from the gathered set and ignores both arguments. One pass therefore removes the
   * attachments of every feedback item deleted in the transaction, and attachments are deleted
   * whether or not the item itself was archived.
   */
  @Override
  public void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived) {
    Iterator<NodeRef> iterator = nodesToDelete.get().iterator();

    while (iterator.hasNext()) {
      NodeRef nodeRef = iterator.next();

      // The exists check skips nodes already removed.
      if (nodeService.exists(nodeRef)) {
        nodeService.deleteNode(nodeRef);
      }
    }
  }

  /* Setters */
  @Override
  public void setWorkflowService(WorkflowService workflowService) {
    // Overrides the AbstractPolicy setter without calling super, so only this class's field, which
    // afterPropertiesSet checks, receives the service.
    this.workflowService = workflowService;
  }

  public void setDatalistIDService(DatalistIDService datalistIDService) {
    this.datalistIDService = datalistIDService;
  }

  public void setLyseActivityService(LyseActivityService lyseActivityService) {
    this.lyseActivityService = lyseActivityService;
  }

  public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService) {
    this.lyseWorkflowService = lyseWorkflowService;
  }
}
