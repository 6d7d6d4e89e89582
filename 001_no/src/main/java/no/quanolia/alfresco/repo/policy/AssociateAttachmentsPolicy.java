package no.quanolia.alfresco.repo.policy;

import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.ContentModel;
import org.alfresco.model.ForumModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * Implementation that associate content inside an attachment folder as
 * associated media of the action
 * 
 */
public class AssociateAttachmentsPolicy extends AbstractPolicy implements InitializingBean,
        NodeServicePolicies.OnCreateNodePolicy {

    // LOGGER
    private static final Logger logger = Logger.getLogger(ProjectPermissionPolicy.class);

    /**
     * Binds to all content so any document created below an attachment folder can be linked to its
     * datalist item.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("Entered afterPropertiesSet");
        }
        // Runs at commit so the node's final parent chain and type are in place before the
        // ancestry walk.
        policyComponent.bindClassBehaviour(NodeServicePolicies.OnCreateNodePolicy.QNAME,
                ContentModel.TYPE_CONTENT, new JavaBehaviour(this, "onCreateNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
    }

    public void onCreateNode(final ChildAssociationRef childAssocRef) {
        // Runs as system so the association is created even when the creating user cannot write to
        // the datalist item.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                final NodeRef nodeRef = childAssocRef.getChildRef();

                // The node may have been deleted again before commit.
                if (!nodeService.exists(nodeRef)) {
                    return null; // Nothing to do
                }

                QName type = nodeService.getType(nodeRef);
                // Thumbnails and forum posts are not attachments, even when they sit inside an
                // attachment folder.
                if (ContentModel.TYPE_THUMBNAIL.equals(type) || ContentModel.TYPE_FAILED_THUMBNAIL.equals(type)
                        || ForumModel.TYPE_POST.equals(type)) {
                    // Ignore thumbnails and forum posts
                    return null;
                }

                // Already associated with a Generic Document?
                List<AssociationRef> genericDocAssocs = nodeService.getSourceAssocs(nodeRef,
                        LyseModel.ASSOC_GENERIC_DOCUMENT);

                // A document already referenced by a generic document record is left alone, so it
                // is not also linked as an attachment.
                if (genericDocAssocs != null && !genericDocAssocs.isEmpty()) {
                    // Do not associate two documents records
                    return null;
                }

                // Walks up the primary parents; the first folder that is the target of an
                // attachment-folder association decides the owner.
                NodeRef datalistItemNodeRef = hasAttachmentFolderAsAncestor(nodeRef);

                if (datalistItemNodeRef != null) {
                    // Creating this association also triggers the attachment activity bound on the
                    // same association type.
                    nodeService.createAssociation(datalistItemNodeRef, nodeRef,
                            LyseDatalistModel.ASSOC_ATTACHMENTS);
                }

                return null;
            }
        });

    }

    /**
     * Recurse upwards to identify if this document has an AttachmentFolder as
     * an ancestor
     * 
     * @param nodeRef
     *            The node to resolve
     * @return The datalist item owning the attachment folder, if found
     */
    private NodeRef hasAttachmentFolderAsAncestor(final NodeRef nodeRef) {
        // The root's primary parent ref is null, which ends the recursion.
        NodeRef parentRef = nodeService.getPrimaryParent(nodeRef).getParentRef();

        if (parentRef != null) {
            // Check for attachment folder
            List<AssociationRef> sourceAssocs = nodeService.getSourceAssocs(parentRef, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);

            if (CollectionUtils.isNotEmpty(sourceAssocs)) {
                // Only the first source is used if several items point at the same folder.
                return sourceAssocs.get(0).getSourceRef();
            }

            // Try next ancestor
            return hasAttachmentFolderAsAncestor(parentRef);
        }

        // No more ancestors
        return null;
    }

}
