package de.torletix.alfresco.repo.policy;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * First step for a new data list item: the item gets its id within the list and auto versioning is
 * switched on. Bound to every data list item type when it is created; DelegatedPolicies calls it
 * again, before the name is built, for the types it handles (the id is kept).
 */
public class DataListItemPolicies implements InitializingBean {

    private static final Logger LOGGER = Logger.getLogger(DataListItemPolicies.class);

    private NodeService nodeService;
    private BehaviourFilter behaviourFilter;
    private DatalistIDService datalistIDService;
    private PolicyComponent policyComponent;

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(policyComponent, "You must provide an instance of PolicyComponent.");
        Assert.notNull(nodeService, "You must provide an instance of NodeService.");
        Assert.notNull(behaviourFilter, "You must provide an instance of BehaviourFilter.");
        Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
        // The binding on the base item type covers its subtypes. EVERY_EVENT runs the behaviour at
        // each creation, not once at commit.
        policyComponent.bindClassBehaviour(NodeServicePolicies.OnCreateNodePolicy.QNAME, DataListModel.TYPE_DATALIST_ITEM,
                new JavaBehaviour(this, "onCreateNode", Behaviour.NotificationFrequency.EVERY_EVENT));
    }

    public void onCreateNode(ChildAssociationRef childAssocRef) {
        NodeRef item = childAssocRef.getChildRef();
        // A node that no longer exists gets no id.
        if (!nodeService.exists(item)) {
            return;
        }
        // The node's own behaviours stay quiet while these two properties are written.
        behaviourFilter.disableBehaviour(item);
        try {
            // assignId keeps an id the item already has, so calling again gives the same id.
            Integer id = datalistIDService.assignId(item);
            nodeService.setProperty(item, ContentModel.PROP_AUTO_VERSION, true);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Data list item " + item + " has id " + id);
            }
        } finally {
            // Behaviours are re-enabled in finally, so they are not left off for the node if
            // assignId or setProperty throws.
            behaviourFilter.enableBehaviour(item);
        }
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
        this.behaviourFilter = behaviourFilter;
    }

    public void setDatalistIDService(DatalistIDService datalistIDService) {
        this.datalistIDService = datalistIDService;
    }

    public void setPolicyComponent(PolicyComponent policyComponent) {
        this.policyComponent = policyComponent;
    }

}
