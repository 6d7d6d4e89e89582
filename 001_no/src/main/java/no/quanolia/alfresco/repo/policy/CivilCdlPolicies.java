/*
 * Keeps Alfresco nodes of TYPE_CIVIL_CONTRACTORS_DOCUMENT in step with their companion content. On
 * creation it sets a DRAFT review status, builds a per-item folder under the site's
 * Attachments/Contractors Documents, and adds a versioned placeholder document linked by
 * ASSOC_CIVIL_CDL_DOCUMENT. Deletion runs in two phases: beforeDeleteNode refuses to delete a
 * linked placeholder and collects each item's linked documents in a thread-local set, which
 * onDeleteNode drains at commit. Property updates mirror the review status into PROP_HSE_STATUS
 * and, when the start-new-review flag changes, either start a workflow or settle an
 * approved-with-comments status. Association changes, run as system, grant or revoke interface
 * permissions and delete removed attachments or documents.
 */
package no.quanolia.alfresco.repo.policy;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.activities.LyseActivityService;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.cmr.version.VersionType;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.PropertyMap;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * The policyComponent, nodeService, siteService, behaviourFilter and lyseNodeUtils used below are
 * inherited, and all handlers are registered against them in afterPropertiesSet.
 */
public class CivilCdlPolicies extends AbstractInterfaceReviewerPolicy implements NodeServicePolicies.OnUpdateNodePolicy,
        NodeServicePolicies.OnUpdatePropertiesPolicy, NodeServicePolicies.OnCreateNodePolicy, InitializingBean,
        NodeServicePolicies.BeforeDeleteNodePolicy, NodeServicePolicies.OnDeleteNodePolicy,
        NodeServicePolicies.OnCreateAssociationPolicy, NodeServicePolicies.OnDeleteAssociationPolicy {
    private static final Logger LOGGER = Logger.getLogger(CivilCdlPolicies.class);

    /**
     * Static, so bindings made by the first instance in this class loader are skipped by any later
     * instance, and the behaviours stay bound to that first instance.
     */
    private static boolean isInitialized = false;

    /**
     * Per-thread set of CDL document nodes that beforeDeleteNode collects for removal in
     * onDeleteNode. It is replaced when a new transaction is detected, not cleared after use.
     */
    private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<Set<NodeRef>>();

    private WorkflowService workflowService;

    private ContentService contentService;

    private DatalistIDService datalistIDService;

    private LyseWorkflowService lyseWorkflowService;

    private VersionService versionService;

    private LyseActivityService lyseActivityService;

    /**
     * Binds the handlers with different frequencies: beforeDeleteNode on the first event, for both
     * the datalist type and LyseModel.TYPE_CONTENT; onUpdateNode on every event; the rest once at
     * transaction commit. Each association handler is bound for three association types, so the
     * handlers branch on the association's type. The three asserts run on every call, even when
     * binding is skipped.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entered afterPropertiesSet");
        }

        if (! isInitialized) {
            policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT,
                    new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));

            policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, LyseModel.TYPE_CONTENT,
                    new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));

            policyComponent.bindClassBehaviour(NodeServicePolicies.OnDeleteNodePolicy.QNAME, LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT,
                    new JavaBehaviour(this, "onDeleteNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            policyComponent
                    .bindClassBehaviour(NodeServicePolicies.OnUpdatePropertiesPolicy.QNAME, LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT,
                            new JavaBehaviour(this, "onUpdateProperties", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            policyComponent.bindClassBehaviour(NodeServicePolicies.OnUpdateNodePolicy.QNAME, LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT,
                    new JavaBehaviour(this, "onUpdateNode", Behaviour.NotificationFrequency.EVERY_EVENT));

            policyComponent
                    .bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME, LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT,
                            LyseDatalistModel.ASSOC_CIVIL_CDL_INTERFACE_REVIEWERS, new JavaBehaviour(this, "onCreateAssociation",
                                    Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            policyComponent
                    .bindAssociationBehaviour(NodeServicePolicies.OnDeleteAssociationPolicy.QNAME, LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT,
                            LyseDatalistModel.ASSOC_CIVIL_CDL_INTERFACE_REVIEWERS, new JavaBehaviour(this, "onDeleteAssociation",
                                    Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME,
                    LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT, LyseModel.ASSOC_CIVIL_CDL_DOCUMENT, new JavaBehaviour(
                            this, "onCreateAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnDeleteAssociationPolicy.QNAME,
                    LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT, LyseModel.ASSOC_CIVIL_CDL_DOCUMENT, new JavaBehaviour(
                            this, "onDeleteAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME,
                    LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT, LyseDatalistModel.ASSOC_ATTACHMENTS, new JavaBehaviour(
                            this, "onCreateAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnDeleteAssociationPolicy.QNAME,
                    LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT, LyseDatalistModel.ASSOC_ATTACHMENTS, new JavaBehaviour(
                            this, "onDeleteAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            isInitialized = true;

        }
        Assert.notNull(workflowService, "You must provide an instance of WorkflowService.");
        Assert.notNull(contentService, "You must provide an instance of ContentService.");
        Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
    }

    /**
     * Copies the review status into PROP_HSE_STATUS as the label its property definition gives
     * that constraint value. When the status is null, the else branch writes that same null,
     * clearing PROP_HSE_STATUS.
     */
    public void onUpdateNode(NodeRef nodeRef) {
        String constraintValue = (String) nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS);
        // Must set the HSE_STATUS from CDL_REVIEW_STATUS in datalists
        if (constraintValue != null) {
            nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS, lyseNodeUtils.getConstraintLabelFromPropertyDefinition(
                    LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, constraintValue));

        } else {
            nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS,
                    nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS));
        }
    }

    /**
     * Expects the new item to sit in a site whose documentLibrary holds Attachments/Contractors
     * Documents; a missing site or folder yields a null that makes the later calls fail. The
     * item's PROP_DATALISTITEM_ID must already be set, because unboxing a null Integer throws.
     */
    public void onCreateNode(ChildAssociationRef childAssocRef) {
        nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS,
                LyseModel.CivilCdlReviewStatus.DRAFT.getValue());

        /*
         * Create folder for attachments and a placeholder file containing information that its a placeholder for attachments
         */
        SiteInfo site = siteService.getSite(childAssocRef.getChildRef());
        NodeRef doclib = siteService.getContainer(site.getShortName(), "documentLibrary");
        NodeRef attachmentsFolder = nodeService.getChildByName(doclib, ContentModel.ASSOC_CONTAINS, "Attachments");
        NodeRef cdlContainer = nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS,
                "Contractors Documents");
        // The folder name comes from the new node's id, so each item gets its own folder;
        // createValidLocalName makes that id usable as a QName local name.
        String attachmentFolderName = QName.createValidLocalName(String.valueOf(childAssocRef.getChildRef().getId()));

        NodeRef cdlAttachments = nodeService.createNode(cdlContainer, ContentModel.ASSOC_CONTAINS,
                QName.createQName("http://www.alfresco.org/model/content/1.0", attachmentFolderName),
                ContentModel.TYPE_FOLDER).getChildRef();

        // createNode was given no properties, so the folder's name is set here to match its
        // association local name.
        nodeService.setProperty(cdlAttachments, ContentModel.PROP_NAME, attachmentFolderName);

        // Add doclib aspect connected to the folder
        nodeService.addAspect(childAssocRef.getChildRef(), LyseDatalistModel.ASPECT_LINKED_DOCLIB_FOLDER, null);

        // Associate the created doclib folder to the attachments of the civil job
        nodeService.createAssociation(childAssocRef.getChildRef(), cdlAttachments, LyseDatalistModel.ASSOC_LINKED_DOCLIB_FOLDER);

        /*
         * Creating a "CDL Document". It is needed to have an associate document containing the latest version that will be
         * visible in the document list and is always accessable. The "attachments" are the documents user must download and
         * uploaded in HSE.
         */

        /*
         * Create the document
         */
        PropertyMap properties = new PropertyMap();

        // Example: an ID of 42 gives the placeholder name 42-fileholder.txt and the association
        // local name 42.
        int nextId = (Integer) nodeService.getProperty(childAssocRef.getChildRef(), DatalistIDService.PROP_DATALISTITEM_ID);

        // Creating the node
        properties.put(ContentModel.PROP_NAME, String.valueOf(nextId) + "-fileholder.txt");
        NodeRef cdlDocumentNodeRef = nodeService.createNode(cdlAttachments, ContentModel.ASSOC_CONTAINS,
                QName.createQName("http://www.alfresco.org/model/content/1.0", QName.createValidLocalName(String.valueOf(nextId))),
                ContentModel.TYPE_CONTENT, properties).getChildRef();

        // Creating the initial version
        ContentWriter contentWriter = contentService.getWriter(cdlDocumentNodeRef, ContentModel.PROP_CONTENT, true);
        contentWriter.setMimetype("text/plain");
        contentWriter
                .putContent("This is a placeholder file for a contractors document. Use upload new revision in the Contractors Document list to update the content");
        // ASPECT_CDL_RELATED is what beforeDeleteNode checks when it refuses to delete this
        // document while an item still links to it.
        nodeService.addAspect(cdlDocumentNodeRef, LyseModel.ASPECT_CDL_RELATED, null);
        nodeService.addAspect(cdlDocumentNodeRef, LyseModel.ASPECT_LOCKED, null);
        nodeService.addAspect(cdlDocumentNodeRef, LyseModel.ASPECT_REPLICATE_SHORTNAME, null);

        // Add a version to the civil job document
        versionService.createVersion(cdlDocumentNodeRef, Collections.singletonMap("versionType",
                (Serializable) VersionType.MINOR));

        // Attach the CDL document to the datalist item
        nodeService.createAssociation(childAssocRef.getChildRef(), cdlDocumentNodeRef, LyseModel.ASSOC_CIVIL_CDL_DOCUMENT);
    }

    public void beforeDeleteNode(NodeRef nodeRef) {
        // Lazily creates the per-thread set that onDeleteNode later drains, anew for each
        // transaction; both handlers must run on the same thread for the collected nodes to be found.
        if (nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(this) == null) {
            nodesToDelete.set(new HashSet<NodeRef>());
            AlfrescoTransactionSupport.bindResource(this, Boolean.TRUE);
        }
        // A content node carrying ASPECT_CDL_RELATED can be deleted only once no item points at it
        // through ASSOC_CIVIL_CDL_DOCUMENT; throwing here aborts the deletion with the message
        // error.linkedCdl.
        if (LyseModel.TYPE_CONTENT.equals(nodeService.getType(nodeRef))
                && nodeService.hasAspect(nodeRef, LyseModel.ASPECT_CDL_RELATED)) {

            List<AssociationRef> cdlAssocs = nodeService.getSourceAssocs(nodeRef, LyseModel.ASSOC_CIVIL_CDL_DOCUMENT);
            if (cdlAssocs != null && !cdlAssocs.isEmpty()) {
                LOGGER.warn(AuthenticationUtil.getFullyAuthenticatedUser() + " tried to delete "
                        + nodeService.getProperty(nodeRef, ContentModel.PROP_NAME) + " which is linked to a contractors document record.");
                throw new AlfrescoRuntimeException("error." + "linkedCdl");
            }
        }

        // For any node, including a datalist item, its linked CDL documents are remembered for
        // onDeleteNode; nodes with no such target association add nothing.
        List<AssociationRef> documents = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_CIVIL_CDL_DOCUMENT);
        for (AssociationRef documentAssoc : documents) {
            nodesToDelete.get().add(documentAssoc.getTargetRef());
        }

        // Records a deletion activity for datalist items only; the -1 and true are passed to the
        // activity service as they stand.
        if (LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT.equals(nodeService.getType(nodeRef))) {
            lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.cdl-civil-deleted", true);
        }

    }

    @Override
    public void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived) {
        // Assumes beforeDeleteNode ran earlier in this thread; if it never did, get() returns null
        // and this throws. The set holds this transaction's entries; the exists check skips nodes
        // that are already gone.
        Iterator<NodeRef> iterator = nodesToDelete.get().iterator();
        while (iterator.hasNext()) {
            NodeRef nodeRef = iterator.next();
            if (nodeService.exists(nodeRef)) {
                nodeService.deleteNode(nodeRef);
            }
        }
    }

    /**
     * Acts only when PROP_CIVIL_CDL_START_NEW_REVIEW changed. The status is taken from before, not
     * after, so the branch depends on the status the node had before this update.
     */
    public void onUpdateProperties(NodeRef nodeRef, Map<QName, Serializable> before, Map<QName, Serializable> after) {
        if (propertyChanged(LyseModel.PROP_CIVIL_CDL_START_NEW_REVIEW, before, after)) {
            Boolean startNewReview = (Boolean) after.get(LyseModel.PROP_CIVIL_CDL_START_NEW_REVIEW);
            String cdlReviewStatus = (String) before.get(LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS);
            if (BooleanUtils.isTrue(startNewReview)) {
                // Without at least one company review responsible the update is rejected by
                // throwing, so no workflow is started.
                if (!hasResponsible(nodeRef)) {
                    throw new AlfrescoRuntimeException("error." + "responsiblesMissing");
                }
                lyseWorkflowService.startWorkflow(nodeRef);
                // Disabling behaviours on the node before resetting the flag keeps this
                // setProperty from firing onUpdateProperties again for the same change.
                behaviourFilter.disableBehaviour(nodeRef);
                nodeService.setProperty(nodeRef, LyseModel.PROP_CIVIL_CDL_START_NEW_REVIEW, false);
            } else if (BooleanUtils.isNotTrue(startNewReview)
                    && LyseModel.CivilCdlReviewStatus.APPROVED_WITH_COMMENTS.getValue().equals(cdlReviewStatus)) {
                // Reached when the flag changed to false or null, since isNotTrue treats null like
                // false, and the prior status was APPROVED_WITH_COMMENTS. Example: flag true to
                // false with that status promotes it to APPROVED.
                nodeService.setProperty(nodeRef, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS,
                        LyseModel.CivilCdlReviewStatus.APPROVED.getValue());
            }
        }
    }

    /**
     * True when at least one ASSOC_CIVIL_CDL_COMPANY_REVIEW_RESPONSIBLE target exists;
     * CollectionUtils.isEmpty treats a null list as empty.
     */
    private boolean hasResponsible(final NodeRef nodeRef) {
        List<AssociationRef> respList = nodeService.getTargetAssocs(nodeRef,
                LyseDatalistModel.ASSOC_CIVIL_CDL_COMPANY_REVIEW_RESPONSIBLE);

        if (CollectionUtils.isEmpty(respList)) {
            return false;
        }
        return true;
    }

    /**
     * Bound at commit for the interface-reviewer, document and attachment associations. Each
     * removed association first goes to the inherited revoke step; its type then decides whether
     * the target node is deleted.
     */
    public void onDeleteAssociation(final AssociationRef nodeAssocRef) {

        // Runs with system authority, so the permission changes and deletions do not depend on the
        // current user's rights.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                revokeInterfacePermissionsForAttachedFiles(nodeAssocRef, LyseDatalistModel.ASSOC_CIVIL_CDL_INTERFACE_REVIEWERS,
                        LyseModel.ASSOC_CIVIL_CDL_DOCUMENT);

                // Deleting node if attachment is deleted.
                if (LyseDatalistModel.ASSOC_ATTACHMENTS.equals(nodeAssocRef.getTypeQName())) {
                    NodeRef attachmentNodeRef = nodeAssocRef.getTargetRef();
                    // The target may already be gone, for example when the association vanished
                    // because the target itself was deleted, so existence is checked first.
                    if (nodeService.exists(attachmentNodeRef)) {
                        nodeService.deleteNode(attachmentNodeRef);
                    }
                }

                // If user deletes the civil cdl document which is used as the method to communicate with
                // the contractor we want it to be deleted from the repo.
                if (LyseModel.ASSOC_CIVIL_CDL_DOCUMENT.equals(nodeAssocRef.getTypeQName())) {
                    NodeRef civilCdlDocNodeRef = nodeAssocRef.getTargetRef();
                    // Same existence check as for attachments, so a document already removed
                    // elsewhere in the transaction is not deleted twice.
                    if (nodeService.exists(civilCdlDocNodeRef)) {
                        nodeService.deleteNode(civilCdlDocNodeRef);
                    }
                }

                return null;
            }
        });
    }

    /**
     * Bound for the same three association types as onDeleteAssociation but deletes nothing; every
     * new association goes to the inherited permission step together with the reviewer and
     * document association types.
     */
    public void onCreateAssociation(final AssociationRef nodeAssocRef) {
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                setInterfacePermissions(nodeAssocRef, LyseDatalistModel.ASSOC_CIVIL_CDL_INTERFACE_REVIEWERS,
                        LyseModel.ASSOC_CIVIL_CDL_DOCUMENT);
                return null;
            }
        });
    }

    /**
     * Overrides the inherited setter and keeps its own copy, which afterPropertiesSet requires to
     * be non-null.
     */
    @Override
    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    /**
     * Used to write the placeholder content in onCreateNode; afterPropertiesSet requires it to be
     * set.
     */
    public void setContentService(ContentService contentService) {
        this.contentService = contentService;
    }

    /**
     * Required by afterPropertiesSet; the item ID that onCreateNode reads uses this service's
     * PROP_DATALISTITEM_ID constant.
     */
    public void setDatalistIDService(DatalistIDService datalistIDService) {
        this.datalistIDService = datalistIDService;
    }

    /**
     * Starts the review workflow from onUpdateProperties once a responsible is present.
     */
    public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService) {
        this.lyseWorkflowService = lyseWorkflowService;
    }

    /**
     * Creates the first minor version of the placeholder document in onCreateNode.
     */
    public void setVersionService(VersionService versionService) {
        this.versionService = versionService;
    }

    /**
     * Records the deletion activity for datalist items in beforeDeleteNode.
     */
    public void setLyseActivityService(LyseActivityService lyseActivityService) {
        this.lyseActivityService = lyseActivityService;
    }
}
