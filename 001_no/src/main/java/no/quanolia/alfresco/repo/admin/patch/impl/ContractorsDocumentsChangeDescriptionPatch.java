/*
 * Sets a localized description on the contractors-document data lists of every project site.
 * applyInternal logs the number of sites, then calls updateContractDocumentsDescription twice:
 * once for CDL lists with one message key, and once for civil contractors-document lists with
 * another. Everything runs on the calling thread as a single pass. Only the list nodes are
 * written; their items are counted for logging but left unchanged.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.Collections;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.extensions.surf.util.I18NUtil;

public class ContractorsDocumentsChangeDescriptionPatch extends AbstractPatch {

  private static final Log logger =
      LogFactory.getLog(ContractorsDocumentsChangeDescriptionPatch.class);
  private static final String PATCH_ID = "patch.contractorsDocumentsChangeDescription";
  /**
   * One key serves the start log, the finish log and the returned result text.
   */
  private static final String MSG_SUCCESS = PATCH_ID + ".result";

  private SiteService siteService;
  private BehaviourFilter behaviourFilter;

  public void setSiteService(SiteService siteService) {
    this.siteService = siteService;
  }

  public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
    this.behaviourFilter = behaviourFilter;
  }

  /**
   * Only logs how many project-type children the site root has; nothing is returned or changed.
   */
  public void numberOfSites() {

    NodeRef sitesRoot = siteService.getSiteRoot();

    List<ChildAssociationRef> sites =
      nodeService.getChildAssocs(sitesRoot, Collections.singleton(LyseProjectModel.TYPE_PROJECT));
    logger.info("Number of total sites found: " + sites.size());
  }

  /**
   * siteType is compared with each list's item type property, and descriptionRef is a message key
   * resolved through I18NUtil at write time. For example, a list whose item type matches
   * TYPE_CDL_LIST gets the text for "epc.cdl.description" as its cm:description.
   */
  public void updateContractDocumentsDescription(QName siteType, String descriptionRef) {

    NodeRef sitesRoot = siteService.getSiteRoot();
    List<ChildAssociationRef> sites =
      nodeService.getChildAssocs(sitesRoot, Collections.singleton(LyseProjectModel.TYPE_PROJECT));

    for (ChildAssociationRef siteRef : sites) {
      String shortName =
        (String) nodeService.getProperty(siteRef.getChildRef(),
          ContentModel.PROP_NAME);

      NodeRef dataListsContainer =
        siteService.getContainer(shortName, "dataLists");
      // Sites without a "dataLists" container are skipped.
      if (dataListsContainer != null) {
        List<ChildAssociationRef> dataLists =
          nodeService.getChildAssocs(dataListsContainer);
        for (ChildAssociationRef dataList : dataLists) {
          NodeRef dataListRef = dataList.getChildRef();

          String dataListType =
            (String) nodeService.getProperty(dataListRef,
              DataListModel.PROP_DATALIST_ITEM_TYPE);

          // Blank item types are filtered out before createQName resolves the prefixed name
          // against namespaceService.
          if (StringUtils.isNotBlank(dataListType)
              && siteType.isMatch(QName.createQName(dataListType,
              namespaceService))) {

            // The site is logged only when one of its lists matches, unlike in numberOfSites.
            logger.info("Site: " + shortName);
            // The items are fetched only to report their count in the log.
            List<ChildAssociationRef> datalistItems =
              nodeService.getChildAssocs(dataListRef);
            logger.info(String.format("Updating list %s (count: %s)",
              nodeService.getProperty(dataListRef, ContentModel.PROP_NAME),
              datalistItems.size()));
            try {
              // Behaviours are disabled for this one list node, not by aspect, and are re-enabled
              // in finally even if setProperty fails.
              behaviourFilter.disableBehaviour(dataListRef);
              nodeService.setProperty(dataListRef, ContentModel.PROP_DESCRIPTION,
                I18NUtil.getMessage(descriptionRef));
            } finally {
              behaviourFilter.enableBehaviour(dataListRef);
            }
          }
        }
      }
    }
  }

  @Override
  protected String applyInternal() throws Exception {
    logger.info("Starting execution of patch: " + I18NUtil.getMessage(MSG_SUCCESS));
    logger.info("User: " + AuthenticationUtil.getFullyAuthenticatedUser());
    numberOfSites();
    // Both list types go through the same traversal; a list can match only the type passed in each
    // call.
    updateContractDocumentsDescription(LyseDatalistModel.TYPE_CDL_LIST, "epc.cdl.description");
    updateContractDocumentsDescription(
      LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT,
      "civil.datalist.contractors-documents.description");
    logger.info("Finished execution of patch: " + I18NUtil.getMessage(MSG_SUCCESS));

    return I18NUtil.getMessage(MSG_SUCCESS);
  }
}
