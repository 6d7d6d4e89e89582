/*
 * Records activity-feed entries when a datalist item gains or loses an attachments association.
 * afterPropertiesSet binds both callbacks to that association on datalist items and defers them to
 * transaction commit, so policyComponent must be injected before it runs. Each callback passes the
 * association's source, the datalist item, to the activity service.
 */
package no.quanolia.alfresco.repo.policy;

import no.quanolia.alfresco.repo.activities.LyseActivityService;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.model.DataListModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.springframework.beans.factory.InitializingBean;

public class AttachmentActivityPolicy implements NodeServicePolicies.OnCreateAssociationPolicy, InitializingBean,
        NodeServicePolicies.OnDeleteAssociationPolicy {

    // DI
    private PolicyComponent policyComponent;
    private LyseActivityService lyseActivityService;
    private NodeService nodeService;

    @Override
    public void onCreateAssociation(AssociationRef nodeAssocRef) {
        lyseActivityService.addAttachmentUploadActivity(nodeAssocRef.getSourceRef());
    }

    @Override
    public void onDeleteAssociation(AssociationRef nodeAssocRef) {
        // At commit the datalist item may itself have been deleted in the same transaction; in
        // that case no activity is removed.
        if (nodeService.exists(nodeAssocRef.getSourceRef())) {
            lyseActivityService.removeAttachmentActivity(nodeAssocRef.getSourceRef());
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Bound per association type rather than per class, so other associations of datalist
        // items do not trigger it.
        this.policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME, DataListModel.TYPE_DATALIST_ITEM,
                LyseDatalistModel.ASSOC_ATTACHMENTS, new JavaBehaviour(this, "onCreateAssociation",
                        Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

        this.policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnDeleteAssociationPolicy.QNAME, DataListModel.TYPE_DATALIST_ITEM,
                LyseDatalistModel.ASSOC_ATTACHMENTS, new JavaBehaviour(this, "onDeleteAssociation",
                        Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
    }

    // DI
    public void setPolicyComponent(PolicyComponent policyComponent) {
        // Must be set before afterPropertiesSet, which uses it without a null check.
        this.policyComponent = policyComponent;
    }

    public void setLyseActivityService(LyseActivityService lyseActivityService) {
        this.lyseActivityService = lyseActivityService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

}
