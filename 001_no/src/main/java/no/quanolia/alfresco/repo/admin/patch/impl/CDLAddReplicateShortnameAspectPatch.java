/*
 * Collects every item of every data list whose item type matches the CDL list type, across all
 * project-type sites, and adds the replicate-shortname aspect to each item that lacks it. getNodes
 * builds the full item list once, when the work provider is created. The provider hands the items
 * out in chunks of BATCH_SIZE to a BatchProcessor that runs NUM_THREADS workers in writable
 * retrying transactions. Each item is processed as the user who started the patch, with auditable
 * behaviour disabled so that modifier and modified date stay unchanged. The success message
 * reports the count returned by the batch processor.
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

/**
 * Adds {@link LyseModel#ASPECT_REPLICATE_SHORTNAME} to all CDL list items.
 */
public class CDLAddReplicateShortnameAspectPatch extends AbstractPatch {

    private static final String MSG_SUCCESS = "patch.CDLAddReplicateShortnameAspectPatch.result";

    /**
     * Passed to the BatchProcessor as its logging interval.
     */
    private static final int LOGGING_INTERVAL = 100;
    private static final int NUM_THREADS = 4;
    /**
     * Used both as the chunk size in getNextWork and as the processor's batch size, so each chunk
     * handed out matches one batch.
     */
    private static final int BATCH_SIZE = 100;

    /** Logger */
    private static final Log logger = LogFactory.getLog(CDLAddReplicateShortnameAspectPatch.class);

    /** Injected services */
    private SiteService siteService;

    /**
     * Auditable behaviour is disabled around each item update and re-enabled afterwards.
     */
    BehaviourFilter behaviourFilter;

    /**
     * Sets the site service
     *
     * @param siteService
     */
    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    /**
     * Sets the behaviour filter
     *
     * @param behaviourFilter
     */
    public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
        this.behaviourFilter = behaviourFilter;
    }

    /**
     * Walks sites, then their "dataLists" container, then the lists, and returns the child
     * associations of the items. Sites without a container and lists with a blank item type are
     * skipped. For example, two sites each holding one CDL list of 30 items give 60 entries.
     */
    private List<ChildAssociationRef> getNodes() {

        List<ChildAssociationRef> nodes = new ArrayList<ChildAssociationRef>();

        NodeRef sitesRoot = siteService.getSiteRoot();
        List<ChildAssociationRef> sites = nodeService.getChildAssocs(sitesRoot, Collections.singleton(LyseProjectModel.TYPE_PROJECT));
        logger.info("Number of sites found: " + sites.size());

        for (ChildAssociationRef siteRef : sites) {
            String shortName = (String) nodeService.getProperty(siteRef.getChildRef(), ContentModel.PROP_NAME);

            logger.info("Site: " + shortName);

            // The container is looked up through the site short name, taken from the site node's
            // cm:name.
            NodeRef dataListsContainer = siteService.getContainer(shortName, "dataLists");
            if (dataListsContainer != null) {

                List<ChildAssociationRef> dataLists = nodeService.getChildAssocs(dataListsContainer);

                for (ChildAssociationRef dataList : dataLists) {
                    NodeRef dataListRef = dataList.getChildRef();

                    String dataListType = (String)nodeService.getProperty(dataListRef, DataListModel.PROP_DATALIST_ITEM_TYPE);
                    // The item type is stored as a prefixed string and resolved through
                    // namespaceService. The blank check keeps createQName from receiving a null or
                    // empty value.
                    if (StringUtils.isNotBlank(dataListType) && LyseDatalistModel.TYPE_CDL_LIST.isMatch(QName.createQName(dataListType, namespaceService))) {

                        List<ChildAssociationRef> datalistItems = nodeService.getChildAssocs(dataListRef);
                        logger.info(String.format("Adding all children of list %s (count: %s)",
                                nodeService.getProperty(dataListRef, ContentModel.PROP_NAME),
                                datalistItems.size()));

                        // Every child of a matching list is added, whatever its own node type.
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

            // This field initializer runs getNodes once, when the provider object is created in
            // applyInternal and before the batch processor starts.
            final List<ChildAssociationRef> nodes = getNodes();
            final Iterator<ChildAssociationRef> iterator = nodes.listIterator();

            @Override
            public int getTotalEstimatedWorkSize() {
                return nodes.size();
            }

            // Returns up to BATCH_SIZE entries and an empty list once the iterator is exhausted.
            // For 250 items the chunks are 100, 100, 50 and then empty.
            public Collection<ChildAssociationRef> getNextWork() {
                List<ChildAssociationRef> sites = new ArrayList<ChildAssociationRef>(BATCH_SIZE);
                while (iterator.hasNext() && sites.size() < BATCH_SIZE) {
                    sites.add(iterator.next());
                }
                return sites;
            }
        };

        RetryingTransactionHelper txnHelper = transactionService.getRetryingTransactionHelper();
        // Makes the transactions created by this helper read-write, so the worker updates can be
        // written.
        txnHelper.setForceWritable(true);
        BatchProcessor<ChildAssociationRef> batchProcessor = new BatchProcessor<ChildAssociationRef>(
                "CDLAddReplicateShortnameAspectPatch",
                txnHelper,
                workProvider,
                NUM_THREADS,
                BATCH_SIZE,
                this.applicationEventPublisher,
                logger,
                LOGGING_INTERVAL);

        // The caller's identity is read here on the patch thread and reapplied inside each worker
        // through runAs.
        final String authenticatedUser = AuthenticationUtil.getFullyAuthenticatedUser();

        BatchProcessor.BatchProcessWorker<ChildAssociationRef> worker = new BatchProcessor.BatchProcessWorker<ChildAssociationRef>() {

            @Override
            public void beforeProcess() throws Throwable {
            }

            @Override
            public void afterProcess() throws Throwable {
            }

            // Text that identifies an entry in the batch processor's reporting.
            public String getIdentifier(ChildAssociationRef entry) {
                return entry.toString();
            }

            // The hasAspect check leaves items that already carry the aspect untouched, so running
            // the patch again changes nothing for them.
            final void update(NodeRef nodeRef) {

                if (!nodeService.hasAspect(nodeRef, LyseModel.ASPECT_REPLICATE_SHORTNAME)) {
                    nodeService.addAspect(nodeRef, LyseModel.ASPECT_REPLICATE_SHORTNAME, null);
                }

            }

            public void process(final ChildAssociationRef child) throws Throwable {

                AuthenticationUtil.RunAsWork<Void> work = new AuthenticationUtil.RunAsWork<Void>() {
                    @Override
                    public Void doWork() throws Exception {
                        // The finally block re-enables auditable behaviour even when update
                        // throws.
                        try {

                            // keep the auditable properties unchanged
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

        // The second argument asks the processor to split the work into separate transactions per
        // batch.
        int count = batchProcessor.process(worker, true);

        String msg = I18NUtil.getMessage(MSG_SUCCESS, new Object[]{count});
        return msg;
    }

}
