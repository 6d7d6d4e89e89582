/*
 * Blocks deletion of a project node whose name matches a project that still has sub-projects, and
 * otherwise disables data-list behaviours for the rest of the transaction before the delete
 * proceeds. afterPropertiesSet binds beforeDeleteNode to the project type once, guarded by a
 * static flag shared by all instances.
 */
package no.quanolia.alfresco.repo.policy;

import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;

/**
 * This policy prevents deletion of a project site that has sub-projects.
 * It also disables the data list behaviours before the project is deleted.
 */
public class ProjectSiteDeletionCheckPolicy extends AbstractPolicy implements NodeServicePolicies.BeforeDeleteNodePolicy {
    private static final Logger LOG = Logger.getLogger(ProjectSiteDeletionCheckPolicy.class);
    /**
     * Flag indicating if policies has been initialized
     */
    private static boolean isInitialized = false;
    private ProjectService projectService;

    /**
     * Bound with FIRST_EVENT, so this runs immediately inside the delete call, and throwing here
     * aborts the delete.
     */
    @Override
    public void beforeDeleteNode(NodeRef nodeRef) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(this.getClass().getName() + " begin");
        }

        if (!nodeService.exists(nodeRef)) {
            LOG.warn("Behaviour triggered for non-existing node (" + nodeRef + ") aborting...");
            return;
        }

        // The cm:name of the project node is used as the site short name; a project named "alpha"
        // with one sub-project yields size 1 and the exception.
        String shortName = (String) nodeService.getProperty(nodeRef, ContentModel.PROP_NAME);
        if (projectService.getSubProjects(shortName).size() > 0) {
            LOG.warn("Preventing deletion of site " + shortName);
            throw new ProjectDeletionFailedException("Could not delete project with sub-projects!");
        }

        // Data-list behaviours stay disabled for the rest of the transaction so the project's data
        // lists are removed without their own policies firing.
        behaviourFilter.disableBehaviour(DataListModel.TYPE_DATALIST);

        if (LOG.isTraceEnabled()) {
            LOG.trace(this.getClass().getName() + " end");
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();

        Assert.notNull(projectService, "You must provide an instance of ProjectService.");

        // isInitialized() flips the flag on its first call, so only the first instance to
        // initialise binds the behaviour.
        if (!isInitialized()) {
            policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, LyseProjectModel.TYPE_PROJECT,
                    new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));
        }
    }

    /**
     * Returns false exactly once, then true on every later call.
     */
    private Boolean isInitialized() {
        if (!isInitialized) {
            isInitialized = true;
            return false;
        } else {
            return true;
        }
    }

    /**
     * @param projectService the projectService to set
     */
    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    /**
     * As a runtime exception it propagates out of the behaviour and rolls back the deleting
     * transaction.
     */
    static class ProjectDeletionFailedException extends AlfrescoRuntimeException {

        public ProjectDeletionFailedException(String msg) {
            super(msg);
        }
    }
}
