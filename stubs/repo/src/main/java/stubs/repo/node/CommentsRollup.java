// Stand-in for the repository host: a comment (fm:post in a topic of a node's discussion forum) counts in the node's fm:commentCount.
package stubs.repo.node;

import org.alfresco.model.ForumModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour.NotificationFrequency;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.springframework.beans.factory.InitializingBean;

public class CommentsRollup implements NodeServicePolicies.OnCreateNodePolicy, NodeServicePolicies.BeforeDeleteNodePolicy,
        InitializingBean {

    private NodeService nodeService;
    private PolicyComponent policyComponent;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setPolicyComponent(PolicyComponent policyComponent) {
        this.policyComponent = policyComponent;
    }

    @Override
    public void afterPropertiesSet() {
        policyComponent.bindClassBehaviour(NodeServicePolicies.OnCreateNodePolicy.QNAME, ForumModel.TYPE_POST,
                new JavaBehaviour(this, "onCreateNode", NotificationFrequency.EVERY_EVENT));
        policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, ForumModel.TYPE_POST,
                new JavaBehaviour(this, "beforeDeleteNode", NotificationFrequency.EVERY_EVENT));
    }

    @Override
    public void onCreateNode(ChildAssociationRef childAssocRef) {
        adjust(childAssocRef.getChildRef(), 1);
    }

    @Override
    public void beforeDeleteNode(NodeRef nodeRef) {
        adjust(nodeRef, -1);
    }

    private void adjust(final NodeRef post, final int delta) {
        AuthenticationUtil.runAsSystem(() -> {
            NodeRef discussable = discussableNode(post);
            if (discussable != null) {
                Integer count = (Integer) nodeService.getProperty(discussable, ForumModel.PROP_COMMENT_COUNT);
                if (!nodeService.hasAspect(discussable, ForumModel.ASPECT_COMMENTS_ROLLUP)) {
                    nodeService.addAspect(discussable, ForumModel.ASPECT_COMMENTS_ROLLUP, null);
                }
                nodeService.setProperty(discussable, ForumModel.PROP_COMMENT_COUNT, Math.max(0, (count == null ? 0 : count) + delta));
            }
            return null;
        });
    }

    /** post -> topic -> forum -(fm:discussion)-> discussable node, else null */
    private NodeRef discussableNode(NodeRef post) {
        if (!nodeService.exists(post)) {
            return null;
        }
        NodeRef topic = nodeService.getPrimaryParent(post).getParentRef();
        if (topic == null || !ForumModel.TYPE_TOPIC.equals(nodeService.getType(topic))) {
            return null;
        }
        NodeRef forum = nodeService.getPrimaryParent(topic).getParentRef();
        if (forum == null || !ForumModel.TYPE_FORUM.equals(nodeService.getType(forum))) {
            return null;
        }
        ChildAssociationRef discussion = nodeService.getPrimaryParent(forum);
        return ForumModel.ASSOC_DISCUSSION.equals(discussion.getTypeQName()) ? discussion.getParentRef() : null;
    }
}
