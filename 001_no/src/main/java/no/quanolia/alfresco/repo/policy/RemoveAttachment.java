/*
 * Deletes a plain content node once nothing links to it any more. The check is triggered at commit
 * when an attachments association from a datalist item is removed. onDeleteAssociation uses
 * hasAssocs to see whether any link remains, and the deletion itself runs through the injected
 * transaction helper as the system user.
 */
package no.quanolia.alfresco.repo.policy;

import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.RegexQNamePattern;

public class RemoveAttachment extends AbstractPolicy implements NodeServicePolicies.OnDeleteAssociationPolicy {

    private RetryingTransactionHelper transactionHelper;

    @Override
    public void afterPropertiesSet() throws Exception {
        // The handler method is looked up by the policy's local name, onDeleteAssociation. It
        // fires only for the attachments association with a datalist item as source, at commit.
        policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnDeleteAssociationPolicy.QNAME,
                DataListModel.TYPE_DATALIST_ITEM, LyseDatalistModel.ASSOC_ATTACHMENTS, new JavaBehaviour(this, NodeServicePolicies.OnDeleteAssociationPolicy.QNAME.getLocalName(),
                        Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
    }

    /**
     * Counts peer associations in both directions and of any type. For example, one remaining
     * incoming attachments link from another item gives a size of 1, so the result is true. Child
     * associations are not counted.
     */
    public boolean hasAssocs(NodeRef attachment) {
        List<AssociationRef> assocs = nodeService.getSourceAssocs(attachment, RegexQNamePattern.MATCH_ALL);
        assocs.addAll(nodeService.getTargetAssocs(attachment, RegexQNamePattern.MATCH_ALL));
        return assocs.size() > 0;
    }

    @Override
    public void onDeleteAssociation(AssociationRef nodeAssocRef) {
        final NodeRef attachment = nodeAssocRef.getTargetRef();
        // Only nodes whose type equals cm:content exactly qualify; subtypes and other types are
        // left alone.
        if (nodeService.exists(attachment) && nodeService.getType(attachment).equals(
                ContentModel.TYPE_CONTENT) && !hasAssocs(attachment)) {
            // We should remove the attachment, if it is no longer referenced by anything.
            transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
                @Override
                public Void execute() throws Throwable {
                    // Running as system lets the delete proceed whatever the current user's
                    // permissions on the document are.
                    AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
                        @Override
                        public Void doWork() throws Exception {
                            nodeService.deleteNode(attachment);
                            return null;
                        }
                    });
                    return null;
                }
            });
        }
    }

    public void setTransactionHelper(RetryingTransactionHelper transactionHelper) {
        this.transactionHelper = transactionHelper;
    }
}
