/*
 * Adds the replicate-shortname aspect to every item of every company's-document data list on the
 * project sites, using parallel batches. getNodes walks the site root, then each project-type
 * site's "dataLists" container, then the lists whose item type matches the company's-document list
 * type, and gathers their child associations into one in-memory list. applyInternal wraps that
 * list in a work provider that hands out chunks. A four-thread BatchProcessor runs the worker on
 * each entry as the user who started the patch, with the auditable behaviour switched off. The
 * result message carries the count that the batch processor returns.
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
import org.alfresco.repo.policy.BehaviourFilter;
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

public class CompanysDocumentAddReplicateShortnameAspectPatch extends AbstractPatch {
  /**
   * Message key for the patch result; applyInternal fills it with the count returned by the batch
   * processor.
   */
  private static final String MSG_SUCCESS = "patch.CompanysDocumentAddReplicateShortnameAspectPatch.result";
  private static final int LOGGING_INTERVAL = 100;
  private static final int NUM_THREADS = 4;
  /**
   * Serves both as the chunk size in getNextWork and as the batch size passed to the
   * BatchProcessor, so each chunk the provider returns matches one batch.
   */
  private static final int BATCH_SIZE = 100;
  private static final Log logger = LogFactory.getLog(CompanysDocumentAddReplicateShortnameAspectPatch.class);
  
  private SiteService siteService;
  /**
   * Set through setBehaviourFilter; the worker uses it to suspend the auditable behaviour around
   * each write.
   */
  BehaviourFilter behaviourFilter;

  public void setSiteService(SiteService siteService) {
    this.siteService = siteService;
  }
  public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
    this.behaviourFilter = behaviourFilter;
  }

  
  /**
   * Returns the child associations of all items in matching lists, without removing duplicates.
   * For example, three project sites where one has two matching lists of 40 and 70 items give 110
   * entries. With no project sites, or no matching lists, the result is empty.
   */
  private List<ChildAssociationRef> getNodes() {

    List<ChildAssociationRef> nodes =
        new ArrayList<>();
    NodeRef sitesRoot = siteService.getSiteRoot();

    List<ChildAssociationRef> sites =
        nodeService.getChildAssocs(sitesRoot, Collections.singleton(LyseProjectModel.TYPE_PROJECT));
    logger.info("Number of sites found: " + sites.size());
    for (ChildAssociationRef siteRef : sites) {
      // The site's cm:name is used as the short name key for getContainer.
      String shortName =
          (String) nodeService.getProperty(siteRef.getChildRef(),
              ContentModel.PROP_NAME);
      logger.info("Site: " + shortName);

      NodeRef dataListsContainer =
          siteService.getContainer(shortName, "dataLists");
      // A null container means the site has no data lists, so the site is skipped.
      if (dataListsContainer != null) {
        List<ChildAssociationRef> dataLists =
            nodeService.getChildAssocs(dataListsContainer);
        for (ChildAssociationRef dataList : dataLists) {
          NodeRef dataListRef = dataList.getChildRef();

          String dataListType =
              (String) nodeService.getProperty(dataListRef,
                  DataListModel.PROP_DATALIST_ITEM_TYPE);

          // A blank item type is rejected before QName.createQName resolves the prefixed type
          // string; isMatch then compares the resolved name with the company's-document list type.
          if (StringUtils.isNotBlank(dataListType)
              && LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST.isMatch(QName.createQName(dataListType,
                  namespaceService))) {

            List<ChildAssociationRef> datalistItems =
                nodeService.getChildAssocs(dataListRef);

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
    // getNodes runs once, when this anonymous provider is built, so the full list is collected
    // before any batch starts.
    BatchProcessWorkProvider<ChildAssociationRef> workProvider =
        new BatchProcessWorkProvider<ChildAssociationRef>() {
          final List<ChildAssociationRef> nodes = getNodes();
          final Iterator<ChildAssociationRef> iterator = nodes.listIterator();

          public int getTotalEstimatedWorkSize() {
            return nodes.size();
          }

          // Returns up to BATCH_SIZE entries per call, and an empty list once the iterator is
          // exhausted, which ends the run. For example, 250 entries come out as 100, 100 and 50,
          // then as an empty list.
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
    // Forces each batch transaction to open as read-write so the aspect can be added.
    txnHelper.setForceWritable(true);
    BatchProcessor<ChildAssociationRef> batchProcessor =
        new BatchProcessor<ChildAssociationRef>("CDLAddReplicateShortnameAspectPatch", txnHelper,
            workProvider, NUM_THREADS, BATCH_SIZE, applicationEventPublisher, logger,
            LOGGING_INTERVAL);

    // Captured on the calling thread because process runs on the batch processor's worker threads;
    // runAs puts this user back there.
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
            // The entry's string form identifies it in the batch processor's logging and error
            // reporting.
            return entry.toString();
          }

          final void update( final NodeRef nodeRef) {
            // The hasAspect check leaves nodes that already carry the aspect untouched, so running
            // the patch again changes nothing on them; the null map adds the aspect without
            // setting any properties.
            if (!nodeService.hasAspect(nodeRef,
                LyseModel.ASPECT_REPLICATE_SHORTNAME)) {
              nodeService.addAspect(nodeRef, LyseModel.ASPECT_REPLICATE_SHORTNAME, null);
            } 
          }

          @Override
          public void process(final ChildAssociationRef child) throws Throwable {
            AuthenticationUtil.RunAsWork<Void> work =
                new AuthenticationUtil.RunAsWork<Void>() {

                  @Override
                  public Void doWork() throws Exception {
                    try {
                      // Auditable behaviour is turned off before the write and back on in finally,
                      // so a failing update does not leave it disabled for the rest of the
                      // transaction.
                      behaviourFilter.disableBehaviour(ContentModel.ASPECT_AUDITABLE);
                      NodeRef node = child.getChildRef();
                      update(node);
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
    // The true flag splits the work into separate transactions per batch.
    count = batchProcessor.process(worker, true);
    return I18NUtil.getMessage(MSG_SUCCESS, count);
  }
}
