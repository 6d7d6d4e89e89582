/*
 * Keeps epb datalist items in step with the authorities linked to them and records an activity
 * when an item is deleted. When a contract, supplier or installation-responsible association is
 * created, the linked authority's display name is copied into a matching text property on the
 * item. When that association is deleted, the property is blanked. afterPropertiesSet binds these
 * handlers to the policy component once and then checks that every injected service is present.
 * Association handlers run at transaction commit, while the delete handler runs on the first
 * event, before the node is gone. All node reads and writes go through the inherited nodeService.
 */
package no.quanolia.alfresco.repo.policy;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import no.quanolia.alfresco.repo.activities.LyseActivityService;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class EpbPolicies extends AbstractPolicy implements NodeServicePolicies.OnCreateAssociationPolicy,
    NodeServicePolicies.OnDeleteAssociationPolicy, NodeServicePolicies.OnCreateNodePolicy,
    InitializingBean, NodeServicePolicies.BeforeDeleteNodePolicy {

  private static final Logger LOGGER = Logger.getLogger(EpbPolicies.class);

  /**
   * Static, so the behaviours are bound once per loaded class; a second bean of this class skips
   * binding and only runs the null checks below.
   */
  private static boolean isInitialized = false;

  private WorkflowService workflowService;

  private SiteService siteService;

  private ContentService contentService;

  private DatalistIDService datalistIDService;

  private LyseActivityService lyseActivityService;

  /**
   * Spring calls this after all setters have run, so each Assert.notNull throws
   * IllegalArgumentException and stops context startup when a service was not injected.
   */
  @Override
  public void afterPropertiesSet() throws Exception {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Entered afterPropertiesSet");
    }

    if (!isInitialized) {

      // activity entry when an epb item or content is deleted
      policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, LyseDatalistModel.TYPE_EPB_LIST, new JavaBehaviour(this,
              "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));

      // The same beforeDeleteNode handler is also bound to LyseModel.TYPE_CONTENT; it records the
      // "epb-deleted" activity for epb items only.
      policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, LyseModel.TYPE_CONTENT, new JavaBehaviour(this,
              "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));

      // keeping the display name of the epb contract in sync

      policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME, LyseDatalistModel.TYPE_EPB_LIST,
              LyseDatalistModel.ASSOC_EPB_CONTRACT, new JavaBehaviour(this, "onCreateAssociation",
              Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

      // Bound at commit like the create handler, so the property is blanked only after the rest of
      // the transaction has run, which may include deleting the item itself.
      policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnDeleteAssociationPolicy.QNAME, LyseDatalistModel.TYPE_EPB_LIST,
              LyseDatalistModel.ASSOC_EPB_CONTRACT, new JavaBehaviour(this, "onDeleteAssociation",
              Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

      // keeping the display name of the epb installation responsible in sync

      policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME, LyseDatalistModel.TYPE_EPB_LIST,
              LyseDatalistModel.ASSOC_EPB_INSTALLATION_RESPONSIBLE, new JavaBehaviour(this, "onCreateAssociation",
              Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

      // Each association type needs its own create and delete binding; associations of any other
      // type on an epb item reach neither handler.
      policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnDeleteAssociationPolicy.QNAME, LyseDatalistModel.TYPE_EPB_LIST,
              LyseDatalistModel.ASSOC_EPB_INSTALLATION_RESPONSIBLE, new JavaBehaviour(this, "onDeleteAssociation",
              Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

      // keeping the display name of the epb supplier in sync

      policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME, LyseDatalistModel.TYPE_EPB_LIST,
              LyseDatalistModel.ASSOC_EPB_SUPPLIER, new JavaBehaviour(this, "onCreateAssociation",
              Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

      policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnDeleteAssociationPolicy.QNAME, LyseDatalistModel.TYPE_EPB_LIST,
              LyseDatalistModel.ASSOC_EPB_SUPPLIER, new JavaBehaviour(this, "onDeleteAssociation",
              Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

      // Set once all eight bindings (two class, six association) have been registered.
      isInitialized = true;
    }

    Assert.notNull(workflowService, "You must provide an instance of WorkflowService.");
    Assert.notNull(siteService, "You must provide an instance of SiteService.");
    Assert.notNull(contentService, "You must provide an instance of ContentService.");
    Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
    Assert.notNull(lyseActivityService, "You must provide an instance of LyseActivityService.");

  }

  /**
   * Reads cm:authorityDisplayName from the association target and writes it to the property paired
   * with the association type on the source item. For example, a supplier link to a group shown as
   * "Suppliers North" stores "Suppliers North" in PROP_EPB_SUPPLIER. A target without a display
   * name writes null, and any other association type changes nothing.
   */
  @Override
  public void onCreateAssociation(AssociationRef nodeAssocRef) {
    // create EPB contract assoc
    if (LyseDatalistModel.ASSOC_EPB_CONTRACT.equals(nodeAssocRef.getTypeQName())) {
      NodeRef contractAuthority = nodeAssocRef.getTargetRef();
      // Only the display name is stored, so a later rename of the authority is not reflected until
      // the association is created again.
      String authorityDisplayName = (String) nodeService.getProperty(contractAuthority, ContentModel.PROP_AUTHORITY_DISPLAY_NAME);
      nodeService.setProperty(nodeAssocRef.getSourceRef(), LyseDatalistModel.PROP_EPB_CONTRACT, authorityDisplayName);
      // create EPB Supplier assoc
    } else if (LyseDatalistModel.ASSOC_EPB_SUPPLIER.equals(nodeAssocRef.getTypeQName())) {
      NodeRef supplierAuthority = nodeAssocRef.getTargetRef();
      String authorityDisplayName = (String) nodeService.getProperty(supplierAuthority, ContentModel.PROP_AUTHORITY_DISPLAY_NAME);
      nodeService.setProperty(nodeAssocRef.getSourceRef(), LyseDatalistModel.PROP_EPB_SUPPLIER, authorityDisplayName);
      // create EPB Installation responsible assoc
    } else if (LyseDatalistModel.ASSOC_EPB_INSTALLATION_RESPONSIBLE.equals(nodeAssocRef.getTypeQName())) {
      NodeRef installationResponsibleAuthority = nodeAssocRef.getTargetRef();
      String authorityDisplayName = (String) nodeService.getProperty(installationResponsibleAuthority, ContentModel.PROP_AUTHORITY_DISPLAY_NAME);
      nodeService.setProperty(nodeAssocRef.getSourceRef(), LyseDatalistModel.PROP_EPB_INSTALLATION_RESPONSIBLE, authorityDisplayName);
    }

  }

  /**
   * Blanks the paired property by writing an empty string rather than removing it, so the property
   * stays on the item with no text. The exists check matters because setProperty on a node that no
   * longer exists would fail, and a commit-time handler can run after the item was deleted in the
   * same transaction.
   */
  @Override
  public void onDeleteAssociation(AssociationRef nodeAssocRef) {
    // the source node may already be gone
    if (nodeService.exists(nodeAssocRef.getSourceRef())) {
      // del EPB contract assoc
      if (LyseDatalistModel.ASSOC_EPB_CONTRACT.equals(nodeAssocRef.getTypeQName())) {
        nodeService.setProperty(nodeAssocRef.getSourceRef(), LyseDatalistModel.PROP_EPB_CONTRACT, "");
        // del EPB Supplier assoc
      } else if (LyseDatalistModel.ASSOC_EPB_SUPPLIER.equals(nodeAssocRef.getTypeQName())) {
        nodeService.setProperty(nodeAssocRef.getSourceRef(), LyseDatalistModel.PROP_EPB_SUPPLIER, "");
        // del EPB Installation responsible assoc
      } else if (LyseDatalistModel.ASSOC_EPB_INSTALLATION_RESPONSIBLE.equals(nodeAssocRef.getTypeQName())) {
        nodeService.setProperty(nodeAssocRef.getSourceRef(), LyseDatalistModel.PROP_EPB_INSTALLATION_RESPONSIBLE, "");
      }
    }
  }

  /**
   * Writes the string value of DRAFT to the review status of the new child, replacing whatever
   * value the create call supplied.
   */
  @Override
  public void onCreateNode(ChildAssociationRef childAssocRef) {
    // Set default review status on node creation
    nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_EPB_REVIEW_STATUS, LyseModel.EpbReviewStatus.DRAFT.getValue());
  }

  /**
   * Runs while the node still exists, so the activity service can still read the item. The exact
   * type comparison means TYPE_CONTENT nodes of any other type are skipped, and so are subtypes of
   * the epb list type.
   */
  @Override
  public void beforeDeleteNode(NodeRef nodeRef) {
    if (LyseDatalistModel.TYPE_EPB_LIST.equals(nodeService.getType(nodeRef))) {
      lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.epb-deleted", true);
    }
  }

  /* Setters */

  @Override
  public void setWorkflowService(WorkflowService workflowService) {
    // Overrides the AbstractPolicy setter without calling super, so only this class's field
    // receives the service, and that field is what afterPropertiesSet checks.
    this.workflowService = workflowService;
  }

  public void setSiteService(SiteService siteService) {
    this.siteService = siteService;
  }

  public void setContentService(ContentService contentService) {
    this.contentService = contentService;
  }

  public void setDatalistIDService(DatalistIDService datalistIDService) {
    this.datalistIDService = datalistIDService;
  }

  public void setLyseActivityService(LyseActivityService lyseActivityService) {
    this.lyseActivityService = lyseActivityService;
  }
}
