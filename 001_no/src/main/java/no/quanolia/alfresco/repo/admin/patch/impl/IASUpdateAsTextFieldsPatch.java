/*
 * Fills two text properties on every item of the IAS data lists in project sites, one from the
 * interface supplier association and one from the interface receiver association. getNodes gathers
 * the items before any writes; applyInternal then feeds them in chunks of up to BATCH_SIZE to a
 * BatchProcessor running NUM_THREADS threads. For each item, the worker runs as the user who
 * started the patch with the auditable behaviour disabled, joins the non-blank string values of
 * each association's targets with commas and stores the result. The processor's count is reported
 * in the localized result message.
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

public class IASUpdateAsTextFieldsPatch extends AbstractPatch
{
    /**
     * Key of the result message, which takes the processor's count as its one argument.
     */
    private static final String MSG_SUCCESS = "patch.IASUpdateAsTextFieldsPatch.result";
    private static final int LOGGING_INTERVAL = 100;
    private static final int NUM_THREADS = 4;
    /**
     * Shared by getNextWork and the BatchProcessor, so a work chunk and a processor batch are the
     * same size.
     */
    private static final int BATCH_SIZE = 100;
    static final Log logger = LogFactory.getLog(IASUpdateAsTextFieldsPatch.class);

    /**
     * Set through the setters below; applyInternal needs all three.
     */
    private SiteService siteService;
    BehaviourFilter behaviourFilter;
    LyseNodeUtils nodeUtils;

    public void setSiteService(final SiteService siteService)
    {
        this.siteService = siteService;
    }

    public void setBehaviourFilter(final BehaviourFilter behaviourFilter)
    {
        this.behaviourFilter = behaviourFilter;
    }

    public void setNodeUtils(final LyseNodeUtils nodeUtils)
    {
        this.nodeUtils = nodeUtils;
    }

    /**
     * Returns the child associations of every item in each project site's data list whose item
     * type is the IAS list type, collected site by site and list by list.
     */
    private List<ChildAssociationRef> getNodes()
    {
        final List<ChildAssociationRef> nodes = new ArrayList<>();

        final NodeRef sitesRoot = siteService.getSiteRoot();
        // Restricts the walk to site-root children of the project type.
        final List<ChildAssociationRef> sites = nodeService.getChildAssocs(sitesRoot,
                Collections.singleton(LyseProjectModel.TYPE_PROJECT));

        logger.info("Number of sites found: " + sites.size());

        for (final ChildAssociationRef siteRef : sites) {
            // The site's name property is used as its short name for getContainer.
            final String shortName = (String) nodeService.getProperty(siteRef.getChildRef(), ContentModel.PROP_NAME);
            logger.info("Site: " + shortName);

            // Sites without a data lists container give a null here and are skipped.
            final NodeRef dataListsContainer = siteService.getContainer(shortName, "dataLists");
            if (dataListsContainer != null) {
                final List<ChildAssociationRef> dataLists = nodeService.getChildAssocs(dataListsContainer);
                for (final ChildAssociationRef dataList : dataLists) {
                    final NodeRef dataListRef = dataList.getChildRef();
                    final String dataListType = (String) nodeService.getProperty(dataListRef,
                            DataListModel.PROP_DATALIST_ITEM_TYPE);
                    // A blank item type is skipped before QName.createQName resolves the prefixed
                    // type string through namespaceService for comparison with the IAS list type.
                    if (StringUtils.isNotBlank(dataListType)
                            && LyseDatalistModel.TYPE_IAS_LIST.isMatch(QName.createQName(dataListType,
                                    namespaceService))) {
                        final List<ChildAssociationRef> datalistItems = nodeService.getChildAssocs(dataListRef);
                        logger.info(String.format("Adding all children of list %s (count: %s)",
                                nodeService.getProperty(dataListRef, ContentModel.PROP_NAME), datalistItems.size()));
                        // All children of a matching IAS list are taken, without checking their
                        // own type.
                        nodes.addAll(datalistItems);
                    }
                }

            }

        }

        return nodes;
    }

    @Override
    protected String applyInternal() throws Exception
    {
        final BatchProcessWorkProvider<ChildAssociationRef> workProvider = new BatchProcessWorkProvider<ChildAssociationRef>() {
            // Initialized when the anonymous provider is created, so collection finishes before
            // processing and the list and iterator are fixed for the run.
            final List<ChildAssociationRef> nodes = getNodes();
            final Iterator<ChildAssociationRef> iterator = nodes.listIterator();

            @Override
            public int getTotalEstimatedWorkSize()
            {
                // Equals the real amount of work, as the list is complete before the first batch.
                return nodes.size();
            }

            @Override
            public Collection<ChildAssociationRef> getNextWork()
            {
                // Takes up to BATCH_SIZE entries from the shared iterator; 130 items give a chunk
                // of 100, then 30, then an empty chunk that ends processing.
                final List<ChildAssociationRef> sites = new ArrayList<>(BATCH_SIZE);
                while (iterator.hasNext() && sites.size() < BATCH_SIZE) {
                    sites.add(iterator.next());
                }

                return sites;
            }

        };

        final RetryingTransactionHelper txnHelper = transactionService.getRetryingTransactionHelper();
        // Makes the batch transactions writable, as each item is updated.
        txnHelper.setForceWritable(true);
        final BatchProcessor<ChildAssociationRef> batchProcessor = new BatchProcessor<ChildAssociationRef>(
                "IASUpdateAsTextFieldsPatch", txnHelper, workProvider, NUM_THREADS, BATCH_SIZE,
                applicationEventPublisher, logger, LOGGING_INTERVAL);

        // Captured on the calling thread for runAs, since the worker threads process items
        // separately from the thread that started the patch.
        final String authenticatedUser = AuthenticationUtil.getFullyAuthenticatedUser();
        final BatchProcessor.BatchProcessWorker<ChildAssociationRef> worker = new BatchProcessor.BatchProcessWorker<ChildAssociationRef>() {

            @Override
            public void afterProcess() throws Throwable
            {
                // Intentionally empty
            }

            @Override
            public void beforeProcess() throws Throwable
            {
                // Intentionally empty
            }

            @Override
            public String getIdentifier(final ChildAssociationRef entry)
            {
                // Lets the processor name a failing or logged entry.
                return entry.toString();
            }

            // Collects a string from each association target via nodeUtils and drops blank ones;
            // targets "North", "" and "South" give ["North", "South"]. Multi-valued properties
            // store that list; single-valued ones store "North,South". With no targets the
            // property becomes an empty list or an empty string.
            final void update(final NodeRef nodeRef, final List<AssociationRef> associationRefs,
                    final QName propertyToSet, final boolean isMultiValued)
            {

                final ArrayList<String> values = new ArrayList<String>();
                for (final AssociationRef association : associationRefs) {
                    final String textValue = nodeUtils.getStringValue(association.getTargetRef());
                    if (StringUtils.isNotBlank(textValue)) {
                        values.add(textValue);
                    }
                }

                if (logger.isTraceEnabled()) {
                    logger.trace(String.format("Setting property %s=%s for node %s, multi=%s", propertyToSet, values,
                            nodeRef, isMultiValued));
                }
                nodeService.setProperty(nodeRef, propertyToSet, isMultiValued ? values : StringUtils.join(values, ','));

            }

            @Override
            public void process(final ChildAssociationRef child) throws Throwable
            {
                final AuthenticationUtil.RunAsWork<Void> work = new AuthenticationUtil.RunAsWork<Void>() {
                    @Override
                    public Void doWork() throws Exception
                    {
                        try {
                            // Avoid changing auditable properties
                            behaviourFilter.disableBehaviour(ContentModel.ASPECT_AUDITABLE);

                            final NodeRef node = child.getChildRef();
                            // Supplier and receiver names are each written as a single
                            // comma-joined string, not a list.
                            update(node,
                                    nodeService.getTargetAssocs(node,
                                            LyseDatalistModel.ASSOC_IAS_INTERFACE_SUPPLIER),
                                    LyseDatalistModel.PROP_IAS_INTERFACE_SUPPLIER_AS_TEXT, false);
                            update(node,
                                    nodeService.getTargetAssocs(node,
                                            LyseDatalistModel.ASSOC_IAS_INTERFACE_RECEIVER),
                                    LyseDatalistModel.PROP_IAS_INTERFACE_RECEIVER_AS_TEXT, false);

                        } finally {
                            // In finally so auditing is turned back on even when an update throws,
                            // before the thread takes its next item.
                            behaviourFilter.enableBehaviour(ContentModel.ASPECT_AUDITABLE);
                        }

                        return null;
                    }
                };
                AuthenticationUtil.runAs(work, authenticatedUser);
            }
        };

        // true runs each batch in a separate transaction; the returned count is shown in the
        // result message.
        final int count = batchProcessor.process(worker, true);

        return I18NUtil.getMessage(MSG_SUCCESS, count);
    }

}
