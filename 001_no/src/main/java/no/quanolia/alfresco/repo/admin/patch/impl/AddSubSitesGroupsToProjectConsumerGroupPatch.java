/*
 * Runs the project service's site-consumer group update as a batch repository patch. It targets
 * every project-typed site under the site root whose preset is not "lyse-project". applyInternal
 * wires three parts: a work provider that lists those sites once and hands them out in chunks, a
 * BatchProcessor that runs them on several threads in writable retrying transactions, and a worker
 * that handles each site. For each site node, the worker resolves its short name and calls
 * addGroupsToProjectAsSiteConsumer as the user who started the patch. The count returned by the
 * processor goes into the success message.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.batch.BatchProcessWorkProvider;
import org.alfresco.repo.batch.BatchProcessor;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Ensures all sites has the SiteConsumer groups of all subsites as members in the site.
 */
public class AddSubSitesGroupsToProjectConsumerGroupPatch extends AbstractPatch
{
    private static final String MSG_SUCCESS = "patch.addSubSitesGroupsToProjectConsumerGroupPatch.result";
    /**
     * The processor uses four worker threads and batches of 100 sites, and it logs progress every
     * 100 entries.
     */
    private static final int LOGGING_INTERVAL = 100;
    private static final int NUM_THREADS = 4;
    private static final int BATCH_SIZE = 100;
    private static final Log logger = LogFactory.getLog(AddSubSitesGroupsToProjectConsumerGroupPatch.class);

    private SiteService         siteService;
    private ProjectService      projectService;

    public void setSiteService(SiteService siteService)
    {
        this.siteService = siteService;
    }

    public void setProjectService(ProjectService projectService)
    {
        this.projectService = projectService;
    }

    /**
     * Returns the project-typed children of the site root whose preset is anything other than
     * "lyse-project". This includes sites with no preset, because a null preset fails the equals
     * check and is added.
     */
    private List<NodeRef> getSubSites()
    {
        List<NodeRef> subSites = new ArrayList<>();

        NodeRef sitesRoot = this.siteService.getSiteRoot();
        List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(sitesRoot, Collections.singleton(LyseProjectModel.TYPE_PROJECT));
        for (ChildAssociationRef siteChildAssoc : childAssocs)
        {
            NodeRef siteNodeRef = siteChildAssoc.getChildRef();
            String sitePreset = (String) nodeService.getProperty(siteNodeRef, SiteModel.PROP_SITE_PRESET);
            if (!"lyse-project".equals(sitePreset))
            {
                subSites.add(siteNodeRef);
            }

        }

        return subSites;
    }


    @Override
    protected String applyInternal() throws Exception
    {

        // will be called in order to obtain pieces of work (optionally during batch processing)
        BatchProcessWorkProvider<NodeRef> workProvider = new BatchProcessWorkProvider<NodeRef>()
        {
            // These initialisers run once, when applyInternal creates the provider, so the site
            // list is a snapshot taken before any batch starts.
            final List<NodeRef> subSitesNodes = getSubSites();
            final Iterator<NodeRef> iterator = subSitesNodes.listIterator();

            @Override
            public int getTotalEstimatedWorkSize()
            {
                return subSitesNodes.size();
            }

            @Override
            public Collection<NodeRef> getNextWork()
            {
                // Hands out at most BATCH_SIZE sites per call. With 250 sites, successive calls
                // return 100, 100 and 50 sites and then an empty list, which tells the processor
                // the work is exhausted.
                List<NodeRef> sites = new ArrayList<>(BATCH_SIZE);

                while (iterator.hasNext() && sites.size() < BATCH_SIZE)
                {
                    sites.add(iterator.next());
                }
                return sites;
            }
        };

        RetryingTransactionHelper txnHelper = this.transactionService.getRetryingTransactionHelper();
        txnHelper.setForceWritable(true); // ensure the txn is not marked as read-only

        // process the sub sites
        BatchProcessor<NodeRef> batchProcessor = new BatchProcessor<>(
                "AddSubSitesGroupsToProjectConsumerGroupPatch",
                txnHelper,
                workProvider,
                NUM_THREADS, BATCH_SIZE,
                this.applicationEventPublisher,
                logger, LOGGING_INTERVAL);

        // The user is captured on the calling thread because the worker runs on the processor's
        // threads. Each unit of work is then run as this same user.
        final String authenticatedUser = AuthenticationUtil.getFullyAuthenticatedUser();

        BatchProcessor.BatchProcessWorker<NodeRef> worker = new BatchProcessor.BatchProcessWorker<NodeRef>()
        {
            @Override
            public String getIdentifier(NodeRef entry)
            {
                return entry.toString();
            }

            public void beforeProcess() throws Throwable
            {
            }

            @Override
            public void process(final NodeRef child) throws Throwable
            {
                AuthenticationUtil.RunAsWork<Void> work = new AuthenticationUtil.RunAsWork<Void>()
                {
                    @Override
                    public Void doWork()
                    {
                        // The site node is turned back into site info to obtain the short name
                        // that the project service call expects.
                        String siteShortName = siteService.getSite(child).getShortName();
                        logger.debug("Processing site: " + siteShortName);

                        projectService.addGroupsToProjectAsSiteConsumer(siteShortName);

                        return null;
                    }

                };

                AuthenticationUtil.runAs(work, authenticatedUser);
            }

            public void afterProcess() throws Throwable {
            }
        };

        // Passing true lets the processor commit batches in separate transactions rather than in a
        // single one. The number of processed entries it returns fills the success message.
        int count = batchProcessor.process(worker, true);
        return I18NUtil.getMessage(MSG_SUCCESS, count);
    }

}
