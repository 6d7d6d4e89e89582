/*
 * Reacts to node events on site query datalist items and Lyse content. On each update it copies
 * the site query status, as its constraint label, into the HSE status property, and on create it
 * starts the status at draft. Deletion works in two phases: beforeDeleteNode collects the
 * attachment targets of the node being deleted into a per-thread set that is replaced once per
 * transaction, and onDeleteNode, bound to run at commit, deletes each collected node that still
 * exists. The behaviour bindings are made in afterPropertiesSet, which also asserts that all four
 * service setters were called.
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

public class SiteQueryPolicies extends AbstractPolicy
    implements NodeServicePolicies.OnCreateNodePolicy, InitializingBean, NodeServicePolicies.BeforeDeleteNodePolicy,
    NodeServicePolicies.OnDeleteNodePolicy, NodeServicePolicies.OnUpdateNodePolicy {

  private static final Logger logger = Logger.getLogger(SiteQueryPolicies.class);
  /**
   * Static, so the bindings in afterPropertiesSet are made once per class loader; a second bean of
   * this class gets no bindings of its own.
   */
  private static boolean isInitialized = false;
  /**
   * Key of a transaction resource used only as a marker: when it is absent, beforeDeleteNode knows
   * a new transaction has begun and replaces the set.
   */
  private static final String KEY_NODES_TO_DELETE_BOUND = SiteQueryPolicies.class.getName() + ".nodesToDelete";
  /**
   * Attachment targets gathered by beforeDeleteNode and read by onDeleteNode; held per thread
   * because one bean serves every concurrent transaction.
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
      // beforeDeleteNode is bound for both site query lists and Lyse content; FIRST_EVENT asks for
      // it on the first such event in the transaction.
      policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
          LyseDatalistModel.TYPE_SITE_QUERY_LIST,
          new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));

      policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, LyseModel.TYPE_CONTENT,
          new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));

      // Deferred to commit, after beforeDeleteNode has filled the set for the nodes deleted in the
      // transaction, so the attachments are removed in one pass.
      policyComponent.bindClassBehaviour(NodeServicePolicies.OnDeleteNodePolicy.QNAME,
          LyseDatalistModel.TYPE_SITE_QUERY_LIST,
          new JavaBehaviour(this, "onDeleteNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

      policyComponent.bindClassBehaviour(NodeServicePolicies.OnUpdateNodePolicy.QNAME,
          LyseDatalistModel.TYPE_SITE_QUERY_LIST,
          new JavaBehaviour(this, "onUpdateNode", Behaviour.NotificationFrequency.EVERY_EVENT));

      isInitialized = true;
    }
    // These checks run after the bindings, so a missing service fails bean creation even though
    // the behaviours are already registered.
    Assert.notNull(this.workflowService, "You must provide an instance of "
        + "WorkflowService.");
    Assert.notNull(this.datalistIDService, "You must provide an instance of "
        + "DatalistIDService.");
    Assert.notNull(this.lyseActivityService, "You must provide an instance of "
        + "LyseActivityService.");
    Assert.notNull(this.lyseWorkflowService, "You must provide an instance of "
        + "LyseWorkflowService.");

  }

  @Override
  public void onUpdateNode(NodeRef nodeRef) {

    // copy the status label into the HSE status property
    String constraintValue = (String) nodeService.getProperty(nodeRef, LyseModel.PROP_SITE_QUERY_STATUS);

    if (constraintValue != null) {
      // The stored constraint value is turned into its display label, taken from the constraint on
      // the status property's definition.
      nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS, lyseNodeUtils.getConstraintLabelFromPropertyDefinition(
          LyseModel.PROP_SITE_QUERY_STATUS, constraintValue));
    }
    else {
      // Status is null on this branch, so HSE status is set to null as well, keeping both
      // properties cleared together.
      nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS,
          nodeService.getProperty(nodeRef, LyseModel.PROP_SITE_QUERY_STATUS));
    }
  }

  @Override
  public void onCreateNode(ChildAssociationRef childAssocRef) {
    // Every new node starts with the draft status value.
    nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_SITE_QUERY_STATUS,
        LyseModel.SiteQueryStatus.DRAFT.getValue());
  }

  @Override
  public void beforeDeleteNode(NodeRef nodeRef) {

    // The set is created afresh for each transaction, so nodes gathered in an earlier transaction
    // on a pooled thread are not carried into later deletes on that thread.
    if (nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(KEY_NODES_TO_DELETE_BOUND) == null) {
      nodesToDelete.set(new HashSet<NodeRef>());
      AlfrescoTransactionSupport.bindResource(KEY_NODES_TO_DELETE_BOUND, Boolean.TRUE);
    }

    // Only the attachments association is read; its targets are the documents to remove once the
    // delete commits.
    List<AssociationRef> documents = this.nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);

    for (AssociationRef documentAssoc : documents) {
      nodesToDelete.get().add(documentAssoc.getTargetRef());
    }

    // The activity is posted only for site query list items, not for Lyse content, which also
    // reaches this handler.
    if (LyseDatalistModel.TYPE_SITE_QUERY_LIST.equals(nodeService.getType(nodeRef))) {
      lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.site-query-deleted", true);
    }
  }

  @Override
  public void onDeleteNode(final ChildAssociationRef childAssocRef, boolean isNodeArchived) {
    // A collected node may already be gone, for example deleted earlier in the same transaction,
    // so existence is checked before each delete.
    Iterator<NodeRef> iterator = nodesToDelete.get().iterator();
    while (iterator.hasNext()) {
      NodeRef nodeRef = iterator.next();
      if (nodeService.exists(nodeRef)) {
        nodeService.deleteNode(nodeRef);
      }
    }
  }

  @Override
  public void setWorkflowService(WorkflowService workflowService) {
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
