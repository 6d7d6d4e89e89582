/*
 * Copies the association targets of CDL list items into text properties, using parallel batches.
 * getCdlNodes collects the child associations of every item in lists whose item type matches the
 * CDL list type, across all project sites. applyInternal feeds them to a four-thread
 * BatchProcessor in chunks of 100. For each item, the worker runs as the user who started the
 * patch and turns auditable behaviour off. It then calls update three times: the
 * review-responsible target goes to a single comma-joined string, and the company reviewers and
 * interface reviewers go to multi-valued lists. update turns each target into text through
 * nodeUtils and drops blank values.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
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

public class ContractorsDocumentsUpdateAsTextFieldsPatch extends AbstractPatch {
  private static final String MSG_SUCCESS = "patch.contractorsDocumentsUpdateAsTextFields.result";
  private static final int LOGGING_INTERVAL = 100;
  private static final int NUM_THREADS = 4;
  private static final int BATCH_SIZE = 100;
  /**
   * Package-private and also passed to the BatchProcessor for its progress logging.
   */
  static final Log logger = LogFactory.getLog(ContractorsDocumentsUpdateAsTextFieldsPatch.class);

  private SiteService siteService;
  BehaviourFilter behaviourFilter;
  /**
   * Supplies the text written for each association target node.
   */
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
   * Returns every item of every CDL-type list on a project site; sites without a "dataLists"
   * container, and lists with a blank or different item type, are skipped.
   */
  private List<ChildAssociationRef> getCdlNodes() {

    List<ChildAssociationRef> cdlNodes = new ArrayList<>();
    NodeRef sitesRoot = siteService.getSiteRoot();

    List<ChildAssociationRef> sites =
        nodeService.getChildAssocs(sitesRoot, Collections.singleton(LyseProjectModel.TYPE_PROJECT));
    logger.info("Number of sites found: " + sites.size());
    for (ChildAssociationRef siteRef : sites) {
      String shortName =
          (String) nodeService.getProperty(siteRef.getChildRef(),
              ContentModel.PROP_NAME);
      logger.info("Site: " + shortName);

      NodeRef dataListsContainer =
          siteService.getContainer(shortName, "dataLists");
      if (dataListsContainer != null) {
        List<ChildAssociationRef> dataLists =
            nodeService.getChildAssocs(dataListsContainer);
        for (ChildAssociationRef dataList : dataLists) {
          NodeRef dataListRef = dataList.getChildRef();

          String dataListType =
              (String) nodeService.getProperty(dataListRef,
                  DataListModel.PROP_DATALIST_ITEM_TYPE);

          if (StringUtils.isNotBlank(dataListType)
              && LyseDatalistModel.TYPE_CDL_LIST.isMatch(QName.createQName(dataListType,
                  namespaceService))) {

            List<ChildAssociationRef> datalistItems =
                nodeService.getChildAssocs(dataListRef);

            logger.info(String.format("Adding all children of list %s (count: %s)",
                nodeService.getProperty(dataListRef, ContentModel.PROP_NAME),
                datalistItems.size()));
            cdlNodes.addAll(datalistItems);
          }
        }
      }
    }
    return cdlNodes;
  }

  @Override
  protected String applyInternal() throws Exception {
    BatchProcessWorkProvider<ChildAssociationRef> workProvider =
        new BatchProcessWorkProvider<ChildAssociationRef>() {
          // getCdlNodes runs once, when this provider is built, so every item is gathered before
          // the first batch.
          final List<ChildAssociationRef> cdlNodes = getCdlNodes();
          final Iterator<ChildAssociationRef> iterator = cdlNodes.listIterator();

          public int getTotalEstimatedWorkSize() {
            return cdlNodes.size();
          }

          // Hands out at most BATCH_SIZE entries per call, returning an empty list at the end. For
          // example, 230 items come out as 100, 100 and 30.
          public Collection<ChildAssociationRef> getNextWork() {
            List<ChildAssociationRef> sites = new ArrayList<>(BATCH_SIZE);
            while (iterator.hasNext() && sites.size() < BATCH_SIZE) {
              sites.add(iterator.next());
            }
            return sites;
          }
        };

    // now get the batch processor to process the work provider
    RetryingTransactionHelper txnHelper = transactionService.getRetryingTransactionHelper();
    // Each batch transaction is forced to read-write so the properties can be set.
    txnHelper.setForceWritable(true);
    BatchProcessor<ChildAssociationRef> batchProcessor =
        new BatchProcessor<ChildAssociationRef>("ContractorsDocumentsUpdateAsTextFieldsPatch",
            txnHelper,
            workProvider, NUM_THREADS, BATCH_SIZE, applicationEventPublisher, logger,
            LOGGING_INTERVAL);

    // Read here on the patch thread and restored by runAs inside process, which runs on the batch
    // processor's threads.
    final String authenticatedUser = AuthenticationUtil.getFullyAuthenticatedUser();
    BatchProcessor.BatchProcessWorker<ChildAssociationRef> worker =
        new BatchProcessor.BatchProcessWorker<ChildAssociationRef>() {
          @Override
          public void afterProcess() throws Throwable {
          }

          @Override
          public void beforeProcess() throws Throwable {
          }

          @Override
          public String getIdentifier(ChildAssociationRef entry) {
            return entry.toString();
          }

          // Builds one text value per association target and writes either the list or a
          // comma-joined string. For example, targets yielding "A", " " and "B" give ["A","B"]
          // when multi-valued and "A,B" otherwise. With no associations the property becomes an
          // empty list or an empty string.
          final void update(final NodeRef nodeRef,
              List<AssociationRef> associationRefs,
              QName propertyToSet, boolean isMultiValued) {
            ArrayList<String> values = new ArrayList<String>();
            for (AssociationRef association : associationRefs) {
              String textValue = nodeUtils.getStringValue(association.getTargetRef());
              // Blank texts are dropped, so they leave no empty entries or stray commas.
              if (StringUtils.isNotBlank(textValue)) {
                values.add(textValue);
              }
            }
            // The guard skips the formatting work when trace logging is off.
            if (logger.isTraceEnabled()) {
              logger.trace(String.format("Setting property %s=%s for node %s, multi=%s",
                  propertyToSet,
                  values, nodeRef, isMultiValued));
            }
            nodeService.setProperty(nodeRef, propertyToSet,
                isMultiValued ? values : StringUtils.join(values, ','));
          }

          @Override
          public void process(final ChildAssociationRef child) throws Throwable {
            AuthenticationUtil.RunAsWork<Void> work =
                new AuthenticationUtil.RunAsWork<Void>() {

                  @Override
                  public Void doWork() throws Exception {
                    try {
                      // The finally block re-enables auditable behaviour even if one of the three
                      // updates throws.
                      behaviourFilter.disableBehaviour(ContentModel.ASPECT_AUDITABLE);
                      NodeRef cdlItem = child.getChildRef();
                      // There is one review-responsible value, so it is stored as a single joined
                      // string.
                      update(
                          cdlItem,
                          nodeService.getTargetAssocs(cdlItem,
                              LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEW_RESPONSIBLE),
                          LyseDatalistModel.PROP_CDL_COMPANY_REVIEW_RESPONSIBLE_AS_TEXT, false);

                      // Company reviewers and interface reviewers keep one list entry per
                      // non-blank target.
                      update(
                          cdlItem,
                          nodeService.getTargetAssocs(cdlItem,
                              LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEWERS),
                          LyseDatalistModel.PROP_CDL_COMPANY_REVIEWERS_AS_TEXT, true);
                      update(
                          cdlItem,
                          nodeService.getTargetAssocs(cdlItem,
                              LyseDatalistModel.ASSOC_CDL_INTERFACE_REVIEWERS),
                          LyseDatalistModel.PROP_CDL_INTERFACE_REVIEWERS_AS_TEXT, true);
                    } finally {
                      behaviourFilter.enableBehaviour(ContentModel.ASPECT_AUDITABLE);
                    }
                    return null;
                  }
                };
            AuthenticationUtil.runAs(work, authenticatedUser);
          }
        };

    int count;
    // With true, each batch runs in its own transaction, and the returned count goes into the
    // result message.
    count = batchProcessor.process(worker, true);
    return I18NUtil.getMessage(MSG_SUCCESS, count);
  }
}
