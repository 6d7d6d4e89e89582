/*
 * Lets a project administrator set a site's project phase, then locks down or reopens the site
 * together with its sub-projects, their datalist items and their category subtrees. executeImpl
 * first writes the phase property, then runs a one-item BatchProcessor whose worker calls
 * disableProjectSite or enableProjectSite as admin. While the batch runs, the processor and the
 * start time sit in the static runningJobs and initiatedMap, which SetProjectPhaseProgress polls.
 * Disabling tags not-yet-locked datalist items with the lockedFromProject aspect before locking.
 * Enabling uses that tag to tell project locks from item locks set on their own, and puts the
 * latter back.
 */
package no.quanolia.alfresco.repo.webscripts.projectadministrate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.service.LyseLockService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.batch.BatchProcessWorkProvider;
import org.alfresco.repo.batch.BatchProcessor;
import org.alfresco.repo.model.Repository;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.lock.LockStatus;
import org.alfresco.service.cmr.lock.LockType;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.ResultSetRow;
import org.alfresco.service.cmr.search.SearchParameters;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.transaction.TransactionService;
import org.alfresco.util.VmShutdownListener;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class SetProjectPhase extends DeclarativeWebScript {
    private static Log LOGGER = LogFactory.getLog(SetProjectPhase.class);

    /**
     * Reads shortName, phase and disable from the URL template variables. When phase or shortName
     * is empty, nothing happens and an empty model comes back. Otherwise the same empty model
     * comes back after the batch ends, so success shows only as the absence of an exception.
     */
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        Map<String, String> templateArgs = req.getServiceMatch().getTemplateVars();
        final String shortName = templateArgs.get("shortName");
        final String phase = templateArgs.get("phase");
        String disable = templateArgs.get("disable");
        Map<String, Object> result = new HashMap();
        if (StringUtils.isNotEmpty(phase) && StringUtils.isNotEmpty(shortName)) {
            final SiteInfo site = this.siteService.getSite(shortName);
            String userName = AuthenticationUtil.getFullyAuthenticatedUser();
            // Non-administrators get 403 before any property is written.
            if (!this.projectService.isProjectAdministrator(userName, site)) {
                throw new WebScriptException(403, "Permission denied!");
            } else {
                // A site disabled earlier carries a read-only lock that would block setProperty.
                // That path runs as system, unlocks, writes, and re-locks with the same arguments
                // disableProjectSite uses, so the lock state ends up unchanged.
                if (this.lockService.getLockStatus(site.getNodeRef()) == LockStatus.NO_LOCK) {
                    this.nodeService.setProperty(site.getNodeRef(), LyseProjectModel.PROP_PROJECT_PHASE, phase);
                } else {
                    AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
                        public Void doWork() {
                            SetProjectPhase.this.lockService.unlock(site.getNodeRef(), true);
                            SetProjectPhase.this.nodeService.setProperty(site.getNodeRef(), LyseProjectModel.PROP_PROJECT_PHASE, phase);
                            SetProjectPhase.this.lockService.lock(site.getNodeRef(), LockType.READ_ONLY_LOCK, 0, true);
                            return null;
                        }
                    });
                }

                // Each SiteInfo takes the disable path only when the template variable is exactly
                // "true". Any other value, null included, enables. The work runs as the admin
                // user, and each of the two methods then switches to system itself.
                BatchProcessor.BatchProcessWorker<SiteInfo> worker = new BatchProcessor.BatchProcessWorkerAdaptor<SiteInfo>() {
                    public void process(final SiteInfo node) {
                        AuthenticationUtil.RunAsWork<Void> runAsWork = new AuthenticationUtil.RunAsWork<Void>() {
                            public Void doWork() throws Exception {
                                if (StringUtils.equals(disable, "true")) {
                                    SetProjectPhase.this.disableProjectSite(node);
                                } else {
                                    SetProjectPhase.this.enableProjectSite(node);
                                }

                                return null;
                            }
                        };
                        AuthenticationUtil.runAs(runAsWork, AuthenticationUtil.getAdminUserName());
                    }
                };

                try {
                    // The batch holds only the target site; sub-projects are handled inside the
                    // worker rather than as batch items of their own.
                    List<SiteInfo> sites = new ArrayList();
                    sites.add(site);
                    // Arguments after the work provider: 2 worker threads, 20 items per batch, no
                    // event publisher, the class logger, and a logging interval of 100.
                    BatchProcessor<SiteInfo> processor = new BatchProcessor("SetProjectPhaste", this.transactionService.getRetryingTransactionHelper(), new WorkProvider(sites), 2, 20, null, LOGGER, 100);
                    // Registered before process() so the progress script can find the processor
                    // while it runs. The initiatedMap entry outlives the run so the script can
                    // report it as done.
                    SetProjectPhase.runningJobs.put(site.getNodeRef(), processor);
                    initiatedMap.put(site.getNodeRef(), DateTime.now());
                    // Runs synchronously; the request thread waits until the worker has finished.
                    processor.process(worker, false);
                    // Worker failures are counted by the processor rather than thrown to this
                    // caller, so the error count is checked here.
                    if (processor.getTotalErrors() > 0) {
                        throw new WebScriptException(400, processor.getLastError());
                    }
                } catch (Exception ex) {
                    throw new WebScriptException(400, ex.getMessage());
                } finally {
                    // Removing the processor on success or failure means the progress script then
                    // falls through to its initiatedMap branch.
                    SetProjectPhase.runningJobs.remove(site.getNodeRef());
                }

                return result;
            }
        } else {
            return result;
        }
    }

    /**
     * Reverses disableProjectSite. Locked datalist items without lockedFromProject are collected
     * before any unlock so they can be locked again at the end.
     */
    private void enableProjectSite(final SiteInfo site) {
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            public Void doWork() {
                List<NodeRef> alreadyLockedDatalistItem = SetProjectPhase.this.getAlreadyLockedDatalistItems(site.getNodeRef());
                // Sub-projects and item tags are only undone when the site still holds a lock. The
                // aspect removal, category unlocking and re-locking below run in either case.
                if (SetProjectPhase.this.lockService.getLockStatus(site.getNodeRef()) != LockStatus.NO_LOCK) {
                    SetProjectPhase.this.lockService.unlock(site.getNodeRef(), true);
                    SetProjectPhase.this.markDatalistItemsLockedFromProject(site.getNodeRef(), false);
                    Set<String> subProjects = SetProjectPhase.this.projectService.getSubProjects(site.getShortName());
                    Iterator<String> subProjectIterator = subProjects.iterator();

                    while(subProjectIterator.hasNext()) {
                        String subProject = subProjectIterator.next();
                        SiteInfo subProjectInfo = SetProjectPhase.this.siteService.getSite(subProject);
                        // A sub-project's independently locked items are collected before that
                        // sub-project is unlocked, for the same reason as the site's own.
                        alreadyLockedDatalistItem.addAll(SetProjectPhase.this.getAlreadyLockedDatalistItems(subProjectInfo.getNodeRef()));
                        // Only sub-projects tagged by disableProjectSite are unlocked; a
                        // sub-project locked on its own keeps its lock.
                        if (SetProjectPhase.this.nodeService.hasAspect(subProjectInfo.getNodeRef(), LyseModel.ASPECT_LOCKED_FROM_PROJECT)) {
                            SetProjectPhase.this.lockService.unlock(subProjectInfo.getNodeRef(), true);
                            SetProjectPhase.this.markDatalistItemsLockedFromProject(subProjectInfo.getNodeRef(), false);
                            SetProjectPhase.this.nodeService.removeAspect(subProjectInfo.getNodeRef(), LyseModel.ASPECT_LOCKED_FROM_PROJECT);
                            // Throws when the sub-project has no category node, which fails the
                            // whole batch item.
                            SetProjectPhase.this.toggleLockCategoryTreeForSite(subProjectInfo, false);
                        }
                    }
                }

                SetProjectPhase.this.nodeService.removeAspect(site.getNodeRef(), LyseModel.ASPECT_DISABLED_SITE);
                SetProjectPhase.this.nodeService.removeAspect(site.getNodeRef(), LyseModel.ASPECT_LOCKED_FROM_PROJECT);
                SetProjectPhase.this.toggleLockCategoryTreeForSite(site, false);
                Iterator<NodeRef> datalistItemIterator = alreadyLockedDatalistItem.iterator();

                // Re-locks, through lyseLockService, each item collected before the unlock calls,
                // restoring locks those calls cleared.
                while(datalistItemIterator.hasNext()) {
                    NodeRef datalistItem = datalistItemIterator.next();
                    SetProjectPhase.this.lyseLockService.lock(datalistItem);
                }

                return null;
            }
        });
    }

    /**
     * Locks every sub-project first, then the site itself; lockable behaviours are suspended so
     * adding aspects to nodes being locked does not trigger lock policies. Datalist items that are
     * not locked yet are marked lockedFromProject first, so enabling the site does not lock them
     * again.
     */
    private void disableProjectSite(final SiteInfo site) {
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            public Void doWork() throws Exception {
                SetProjectPhase.this.behaviourFilter.disableBehaviour(ContentModel.ASPECT_LOCKABLE);
                Set<String> subProjects = SetProjectPhase.this.projectService.getSubProjects(site.getShortName());
                Iterator<String> subProjectIterator = subProjects.iterator();

                while(subProjectIterator.hasNext()) {
                    String subProject = subProjectIterator.next();
                    SiteInfo subProjectInfo = SetProjectPhase.this.siteService.getSite(subProject);
                    // Each sub-project gets the same steps as the site below (tag items, lock, tag
                    // the node, lock its category subtree). Here, though, lockedFromProject is
                    // added after the lock. enableProjectSite relies on that aspect to pick which
                    // sub-projects to unlock.
                    SetProjectPhase.this.markDatalistItemsLockedFromProject(subProjectInfo.getNodeRef(), true);
                    SetProjectPhase.this.lockService.lock(subProjectInfo.getNodeRef(), LockType.READ_ONLY_LOCK, 0, true);
                    SetProjectPhase.this.nodeService.addAspect(subProjectInfo.getNodeRef(), LyseModel.ASPECT_LOCKED_FROM_PROJECT, null);
                    SetProjectPhase.this.toggleLockCategoryTreeForSite(subProjectInfo, true);
                }

                // The site is tagged disabled and lockedFromProject before its items are tagged
                // and before it is locked.
                SetProjectPhase.this.nodeService.addAspect(site.getNodeRef(), LyseModel.ASPECT_DISABLED_SITE, null);
                SetProjectPhase.this.nodeService.addAspect(site.getNodeRef(), LyseModel.ASPECT_LOCKED_FROM_PROJECT, null);
                SetProjectPhase.this.markDatalistItemsLockedFromProject(site.getNodeRef(), true);
                SetProjectPhase.this.lockService.lock(site.getNodeRef(), LockType.READ_ONLY_LOCK, 0, true);
                SetProjectPhase.this.toggleLockCategoryTreeForSite(site, true);
                SetProjectPhase.this.behaviourFilter.enableBehaviour(ContentModel.ASPECT_LOCKABLE);
                return null;
            }
        });
    }

    /**
     * Finds the site's category node by XPath under the repository root: CATEGORY_XPATH plus
     * "/cm:" plus the short name, so short name "abc" ends the path in cm:abc. It locks or unlocks
     * that node and then every descendant. No match throws with key
     * error.could.not.find.site.category and the short name as argument; with several matches only
     * the first is used.
     */
    private void toggleLockCategoryTreeForSite(SiteInfo site, boolean disable) {
        String xpath = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:" + site.getShortName();
        List<NodeRef> siteCategoryRoot = this.searchService.selectNodes(this.repositoryHelper.getRootHome(), xpath, null, this.namespaceService, false);
        if (siteCategoryRoot.isEmpty()) {
            throw new WebScriptException("error.could.not.find.site.category", new Object[]{site.getShortName()});
        } else {
            NodeRef siteCategoryRootNode = siteCategoryRoot.get(0);
            if (disable) {
                this.lockService.lock(siteCategoryRootNode, LockType.READ_ONLY_LOCK, 0, true);
            } else {
                this.lockService.unlock(siteCategoryRootNode);
            }

            this.toggleLockAllChildren(siteCategoryRootNode, disable);
        }
    }

    /**
     * Visits every descendant depth-first through the child associations, applying the same lock
     * or unlock at each level.
     */
    private void toggleLockAllChildren(NodeRef siteCategoryRootNode, boolean disable) {
        List<ChildAssociationRef> children = this.nodeService.getChildAssocs(siteCategoryRootNode);
        Iterator<ChildAssociationRef> childIterator = children.iterator();

        while(childIterator.hasNext()) {
            ChildAssociationRef child = childIterator.next();
            if (disable) {
                this.lockService.lock(child.getChildRef(), LockType.READ_ONLY_LOCK, 0, true);
            } else {
                this.lockService.unlock(child.getChildRef());
            }

            this.toggleLockAllChildren(child.getChildRef(), disable);
        }

    }

    /**
     * Returns every locked datalist item under the site's path that is not marked lockedFromProject;
     * setMaxItems(-1) removes the result cap.
     */
    private List<NodeRef> getAlreadyLockedDatalistItems(NodeRef siteNodeRef) {
        List<NodeRef> result = new ArrayList();
        SearchParameters sp = new SearchParameters();
        sp.setMaxItems(-1);
        sp.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        sp.setLanguage("fts-alfresco");
        sp.setQuery("PATH:\"" + this.nodeService.getPath(siteNodeRef).toPrefixString(this.namespaceService) + "//*\"  AND ASPECT:\"cm:lockable\" AND NOT ASPECT:\"lyse:lockedFromProject\"" + "AND TYPE:\"dl:dataListItem\"");
        ResultSet results = this.searchService.query(sp);
        try {
        Iterator<ResultSetRow> rowIterator = results.iterator();

        while(rowIterator.hasNext()) {
            ResultSetRow row = rowIterator.next();
            result.add(row.getNodeRef());
        }
        } finally {
            // Closing in finally releases the result set even when iteration throws.
            results.close();
        }

        return result;
    }

    /**
     * Marks the datalist items under the site's path that are not locked as lockedFromProject
     * before the site is locked, or clears that mark again once the site is unlocked.
     */
    private void markDatalistItemsLockedFromProject(NodeRef siteNodeRef, boolean mark) {
        SearchParameters sp = new SearchParameters();
        sp.setMaxItems(-1);
        sp.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        sp.setLanguage("fts-alfresco");
        // With mark true the query picks items lacking cm:lockable, to be tagged. With mark false
        // it picks items already tagged, to be untagged, so each direction only touches nodes that
        // need the change.
        sp.setQuery("PATH:\"" + this.nodeService.getPath(siteNodeRef).toPrefixString(this.namespaceService) + "//*\" AND " + (mark ? "NOT ASPECT:\"cm:lockable\"" : "ASPECT:\"lyse:lockedFromProject\"") + " AND TYPE:\"dl:dataListItem\"");
        ResultSet results = this.searchService.query(sp);
        try {
            for (ResultSetRow row : results) {
                if (mark) {
                    this.nodeService.addAspect(row.getNodeRef(), LyseModel.ASPECT_LOCKED_FROM_PROJECT, null);
                } else {
                    this.nodeService.removeAspect(row.getNodeRef(), LyseModel.ASPECT_LOCKED_FROM_PROJECT);
                }
            }
        } finally {
            results.close();
        }
    }

    /**
     * Hands the given sites to the batch processor in chunks of up to 100 per getNextWork call. An
     * empty collection ends the run, and one is also returned as soon as the VM starts shutting
     * down. Methods are synchronized because the shared iterator may be read from several worker
     * threads.
     */
    private class WorkProvider implements BatchProcessWorkProvider<SiteInfo> {
        private static final int BATCH_SIZE = 100;
        private final VmShutdownListener vmShutdownLister = new VmShutdownListener("getSetProjectPhaseWorkProvider");
        private final Iterator<SiteInfo> iterator;
        private final int size;

        public WorkProvider(List<SiteInfo> nodes) {
            this.iterator = nodes.iterator();
            this.size = nodes.size();
        }

        public synchronized int getTotalEstimatedWorkSize() {
            return this.size;
        }

        public synchronized Collection<SiteInfo> getNextWork() {
            if (this.vmShutdownLister.isVmShuttingDown()) {
                return Collections.emptyList();
            } else {
                Collection<SiteInfo> results = new ArrayList(100);

                while(results.size() < 100 && this.iterator.hasNext()) {
                    results.add(this.iterator.next());
                }

                return results;
            }
        }
    }

    /**
     * Site node to its processor; an entry exists only while executeImpl is running the batch for
     * that site.
     */
    static ConcurrentHashMap<NodeRef, BatchProcessor<SiteInfo>> runningJobs = new ConcurrentHashMap();
    /**
     * Site node to the time its run started; SetProjectPhaseProgress removes an entry once it
     * reports it as done, or when it is more than one whole day old.
     */
    static ConcurrentHashMap<NodeRef, DateTime> initiatedMap = new ConcurrentHashMap();
    protected NodeService nodeService;
    protected SiteService siteService;
    protected LockService lockService;
    protected LyseLockService lyseLockService;
    protected ProjectService projectService;
    protected SearchService searchService;
    protected BehaviourFilter behaviourFilter;
    protected NamespaceService namespaceService;
    protected Repository repositoryHelper;
    protected TransactionService transactionService;
    private static final String CATEGORY_XPATH = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt";

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setLockService(LockService lockService) {
        this.lockService = lockService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setSearchService(SearchService searchService) {
        this.searchService = searchService;
    }

    public void setLyseLockService(LyseLockService lyseLockService) {
        this.lyseLockService = lyseLockService;
    }

    public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
        this.behaviourFilter = behaviourFilter;
    }

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    public void setRepositoryHelper(Repository repositoryHelper) {
        this.repositoryHelper = repositoryHelper;
    }

    public void setTransactionService(TransactionService transactionService) {
        this.transactionService = transactionService;
    }
}
