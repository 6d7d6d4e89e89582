/*
 * Posts an activity for each newly created datalist item, choosing the activity by the item's
 * exact type. onCreateNode reads the new node's type and its datalist item id and maps the type to
 * an activity string through a chain of equality checks. It then hands the node, the id and the
 * string to LyseActivityService. Types with no string, and the safe work permit type, go through
 * the service's ADD-operation overload instead. The whole lookup runs as the currently fully
 * authenticated user.
 */
package no.quanolia.alfresco.repo.policy;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import no.quanolia.alfresco.repo.activities.LyseActivityService;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;

public class DatalistItemActivityPolicy extends AbstractPolicy
    implements NodeServicePolicies.OnCreateNodePolicy {

  private static final Logger LOGGER = Logger.getLogger(
      DatalistItemActivityPolicy.class);


  private LyseActivityService lyseActivityService;

  @Override
  public void onCreateNode(final ChildAssociationRef childAssocRef) {
    // runAs is given the user who is already fully authenticated, so the node and property reads
    // run under that user's identity rather than as a different one.
    AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Object>() {
      @Override
      public Object doWork() {
        QName type = nodeService.getType(childAssocRef.getChildRef());
        // The item must already carry its datalist item id when this fires. The cast unboxes to
        // int, so a missing value throws NullPointerException.
        int id = (Integer) nodeService.getProperty(
            childAssocRef.getChildRef(), DatalistIDService.PROP_DATALISTITEM_ID);

        // Stays null for types handled by the ADD-operation overload, which sends them to the info
        // log below instead of the string-based call.
        String activityString = null;
        // Matching is by exact type equality, so a subtype of a listed type falls through to the
        // final else. Several types share a string: the MCC action, action-with-project and HSE
        // action types all post action-added, and the contract and civil contract types both post
        // cdl-contract-added.
        if (LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.equals(type)) {
          activityString = "no.quanolia.datalist.datalist-added";
        } else if (LyseDatalistModel.TYPE_MCC_ACTION_LIST.equals(type)) {
          activityString = "no.quanolia.datalist.action-added";
        } else if (LyseDatalistModel.TYPE_IAS_LIST.equals(type)) {
          activityString = "no.quanolia.datalist.ias-added";
        } else if (LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES.equals(type)) {
          activityString = "no.quanolia.datalist.mcc-commissioning-packages-added";
        } else if (LyseDatalistModel.TYPE_RUI_LIST.equals(type)) {
          activityString = "no.quanolia.datalist.rui-added";
        } else if (LyseDatalistModel.TYPE_CDL_LIST.equals(type)) {
          activityString = "no.quanolia.datalist.cdl-added";
        } else if (LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES.equals(type)) {
          activityString = "no.quanolia.datalist.rrm-added";
        } else if (LyseDatalistModel.TYPE_CONTRACT_LIST.equals(type)) {
          activityString = "no.quanolia.datalist.cdl-contract-added";
        } else if (LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT.equals(type)) {
          activityString = "no.quanolia.datalist.cdl-civil-added";
        } else if (LyseDatalistModel.TYPE_USER_FEEDBACK.equals(type)) {
          activityString = "no.quanolia.datalist.feedback-added";
        } else if (LyseDatalistModel.TYPE_EPB_LIST.equals(type)) {
          activityString = "no.quanolia.datalist.epb-added";
        } else if (LyseDatalistModel.TYPE_QA_LIST.equals(type)) {
          activityString = "no.quanolia.datalist.qa-added";
        } else if (LyseDatalistModel.TYPE_HSE_SJA_LIST.equals(type)) {
          activityString = "no.quanolia.datalist.sja-added";
        } else if (LyseDatalistModel.TYPE_ISSUE_PUNCH_LIST.equals(type)) {
          activityString = "no.quanolia.datalist.issuepunch-added";
        } else if (LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST.equals(type)) {
          activityString = "no.quanolia.datalist.action-added";
        } else if (LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST.equals(type)) {
          activityString = "no.quanolia.datalist.civil-punch-added";
        } else if (LyseDatalistModel.TYPE_CIVIL_ACTION.equals(type)) {
          activityString = "no.quanolia.datalist.civil.action-added";
        } else if (LyseDatalistModel.TYPE_MCC_SAFE_WORK_PERMIT.equals(type)) {
          // This type posts through the ADD-operation overload and leaves activityString null.
          lyseActivityService.addDatalistItemActivity(childAssocRef.getChildRef(),
                                                      id, LyseActivityService.ActivityOperation.ADD);
        } else if (LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL.equals(type)) {
          activityString = "no.quanolia.datalist.civil-qc-added";
        } else if (LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST.equals(type)) {
          activityString = "no.quanolia.datalist.company-document-added";
        } else if (LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST.equals(type)) {
          activityString = "no.quanolia.datalist.cdl-contract-added";
        } else if (LyseDatalistModel.TYPE_INTERFACE_ACCOMMODATION_LIST.equals(type)) {
          activityString = "no.quanolia.datalist.iaccommodation-added";
        } else if (LyseDatalistModel.TYPE_MCC_PACKAGES.equals(type)) {
          activityString = "no.quanolia.datalist.mcc-packages-added";
        } else if (LyseDatalistModel.TYPE_IRL_LIST.equals(type)) {
          activityString = "no.quanolia.datalist.irl-added";
        } else if (LyseDatalistModel.TYPE_NEC_LIST.equals(type)) {
          activityString = "no.quanolia.datalist.nec-added";
        } else if (LyseDatalistModel.TYPE_HSE_ACTION_LIST.equals(type)) {
          activityString = "no.quanolia.datalist.action-added";
        } else if (LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY.equals(type)) {
          activityString = "no.quanolia.datalist.civil-mq-added";
        } else if (LyseDatalistModel.TYPE_PUNCH_LIST.equals(type)) {
          activityString = "no.quanolia.datalist.punch-added";
        } else if (LyseDatalistModel.TYPE_SITE_QUERY_LIST.equals(type)) {
          activityString = "no.quanolia.datalist.site-query-added";
        } else {
          // Any other type, including ones not listed here, uses the same ADD-operation overload.
          lyseActivityService.addDatalistItemActivity(childAssocRef.getChildRef(),
                                                      id, LyseActivityService.ActivityOperation.ADD);
        }

        // Example: a new punch list item with id 42 posts punch-added for that node and id, with
        // false as the last argument. A safe work permit item has already had its ADD call and
        // reaches the info log instead.
        if (activityString != null) {
          lyseActivityService.addDatalistItemActivity(childAssocRef.getChildRef(), id,
                                                      activityString, false);
        } else {
          LOGGER.info(this.getClass().getName() +
                      "Datalist type: " + type +
                      "does not have an activity post on creation, please implement this");
        }
        return null;
      }
    }, AuthenticationUtil.getFullyAuthenticatedUser());
  }

  /**
   * DI setter for the service that receives every activity post from onCreateNode.
   */
  public void setLyseActivityService(LyseActivityService lyseActivityService) {
    this.lyseActivityService = lyseActivityService;
  }
}
