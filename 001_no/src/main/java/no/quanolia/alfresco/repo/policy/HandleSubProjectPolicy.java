/*
 * Guards the sub, MCC, interface and civil project links between project nodes. When the Spring
 * bean initialises, it binds one create-association behaviour per link type, and each fires
 * onCreateAssociation at transaction commit. That handler first asks ProjectService whether the
 * new link would close a cycle, and throws if it would. Only a link that passes the check goes on
 * to ProjectService.synchronizeGroups. The ProjectService setter must be called before
 * initialisation.
 */
package no.quanolia.alfresco.repo.policy;

import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Policy that handles association of new sub projects to projects, be that adding a new project-ref or sub-project-ref
 *
 */
public class HandleSubProjectPolicy extends AbstractPolicy implements NodeServicePolicies.OnCreateAssociationPolicy, InitializingBean {
    private static final Logger LOG = Logger.getLogger(HandleSubProjectPolicy.class);

    private ProjectService projectService;
    /**
     * Static, so the bindings are made once per class load, by the first instance to initialise;
     * any later instance skips them.
     */
    private static boolean isInitialized = false;

    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();
        if (!isInitialized) {
            // one binding per association type, association behaviours cannot use a wildcard on the type
            policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME, LyseProjectModel.TYPE_PROJECT, LyseProjectModel.ASSOC_SUB_PROJECT,
                    new JavaBehaviour(this, "onCreateAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
            policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME, LyseProjectModel.TYPE_PROJECT, LyseProjectModel.ASSOC_MCC_PROJECT,
                    new JavaBehaviour(this, "onCreateAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
            policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME, LyseProjectModel.TYPE_PROJECT, LyseProjectModel.ASSOC_INTERFACE_PROJECT,
                    new JavaBehaviour(this, "onCreateAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
            policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME, LyseProjectModel.TYPE_PROJECT, LyseProjectModel.ASSOC_CIVIL_PROJECT,
                    new JavaBehaviour(this, "onCreateAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
            isInitialized = true;
        }
        // Checked on every initialisation, after the bindings; if no ProjectService was injected,
        // Spring's Assert throws IllegalArgumentException and bean startup fails.
        Assert.notNull(projectService);
    }

    @Override
    public void onCreateAssociation(AssociationRef nodeAssocRef) {
        // The cycle check comes first, so synchronizeGroups is never reached for a link that is
        // refused.
        ensureNoCyclicReferencesExists(nodeAssocRef);
        projectService.synchronizeGroups(nodeAssocRef);
    }

    /**
     * Throws if the association "nodeAssocRef" would create a cyclic reference between projects.
     *
     * @param nodeAssocRef the newly created project association
     */
    public void ensureNoCyclicReferencesExists(AssociationRef nodeAssocRef) {
        LOG.info("Checking for cyclic references..." + nodeAssocRef);
        NodeRef sourceRef = nodeAssocRef.getSourceRef();
        NodeRef targetRef = nodeAssocRef.getTargetRef();
        // The link type is passed with both ends, so the service judges the cycle for this kind of
        // link; a true result throws with a message key, and the exception leaves the commit-time
        // behaviour.
        if (projectService.hasCyclicDependency(sourceRef, targetRef, nodeAssocRef.getTypeQName())) {
            LOG.error("Associating those two projects would result in a cyclic reference which is forbidden");
            throw new AlfrescoRuntimeException("svk.exception.cyclicReferenceError");
        }
    }

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }
}
