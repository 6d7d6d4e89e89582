/*
 * Keeps civil contract list items in step with a placeholder contract document. The creation
 * handler gives an item a draft review status, its own folder under the site's
 * Attachments/Contracts container, and a versioned, locked placeholder text file linked through
 * the civil CDL document association. Deletion spans two callbacks in one transaction:
 * beforeDeleteNode collects the linked documents in a per-thread set, and onDeleteNode, deferred
 * to commit, deletes those that still exist. beforeDeleteNode also refuses to delete
 * contract-related content that a list item still points at, and each update copies the review
 * status label into the HSE status property.
 */
package no.quanolia.alfresco.repo.policy;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import no.quanolia.alfresco.repo.activities.LyseActivityService;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
import org.alfresco.repo.version.VersionBaseModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.cmr.version.VersionType;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.PropertyMap;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class CivilContractPolicies extends AbstractPolicy implements NodeServicePolicies.OnUpdateNodePolicy, NodeServicePolicies.OnCreateNodePolicy,
        InitializingBean, NodeServicePolicies.BeforeDeleteNodePolicy, NodeServicePolicies.OnDeleteNodePolicy {

    private static final Logger LOGGER = Logger.getLogger(CivilContractPolicies.class);
    /**
     * Static, so the flag is shared by every instance of the class and behaviours are bound only
     * by the first bean initialised in the class loader.
     */
    private static boolean isInitialized = false;

    /**
     * Set of document nodes queued by beforeDeleteNode and read by onDeleteNode on the same
     * thread.
     */
    private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<>();
    /**
     * Its presence as a transaction resource shows the thread-local set belongs to the current
     * transaction, so a set left over from an earlier transaction on a reused thread is replaced.
     */
    private static final String KEY_NODES_TO_DELETE_BOUND = CivilContractPolicies.class.getName() + ".nodesToDelete";

    private WorkflowService workflowService;
    private SiteService siteService;
    private ContentService contentService;
    private DatalistIDService datalistIDService;
    private VersionService versionService;
    private LyseActivityService lyseActivityService;
    private ProjectService projectService;

    @Override
    public void afterPropertiesSet() throws Exception {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entered afterPropertiesSet");
        }

        if (!isInitialized) {
            policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
                    LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST,
                    new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));
            // Plain content nodes are bound as well, so the guard against deleting a linked
            // placeholder runs for them; FIRST_EVENT gives one call per node per transaction.
            policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
                    LyseModel.TYPE_CONTENT,
                    new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));
            // TRANSACTION_COMMIT defers onDeleteNode until all beforeDeleteNode calls in the
            // transaction have filled the set.
            policyComponent.bindClassBehaviour(NodeServicePolicies.OnDeleteNodePolicy.QNAME,
                    LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST,
                    new JavaBehaviour(this, "onDeleteNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
            policyComponent.bindClassBehaviour(NodeServicePolicies.OnUpdateNodePolicy.QNAME,
                    LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST,
                    new JavaBehaviour(this, "onUpdateNode", Behaviour.NotificationFrequency.EVERY_EVENT));
            isInitialized = true;
        }

        // These checks run on every initialisation, even when binding was skipped.
        Assert.notNull(workflowService, "You must provide an instance of WorkflowService.");
        Assert.notNull(siteService, "You must provide an instance of SiteService.");
        Assert.notNull(contentService, "You must provide an instance of ContentService.");
        Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
        Assert.notNull(projectService, "You must provide an instance of ProjectService.");
    }

    @Override
    public void onUpdateNode(NodeRef nodeRef) {
        String constraintValue = (String) this.nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS);
        if (constraintValue != null) {
            // The stored constraint value is looked up in the property definition, and its display
            // label becomes the HSE status.
            this.nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS,
                    this.lyseNodeUtils.getConstraintLabelFromPropertyDefinition(LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, constraintValue));
        } else {
            // Only reached when the review status is null, so the HSE status is set to null as
            // well.
            this.nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS,
                    this.nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS));
        }
    }

    public void onCreateNode(final ChildAssociationRef childAssocRef) {
        // A new item always starts in the DRAFT review status.
        this.nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS,
                LyseModel.CdlReviewStatus.DRAFT.getValue());

        //Create and get locations
        SiteInfo site = this.siteService.getSite(childAssocRef.getChildRef());
        // The item must sit in a site whose documentLibrary holds Attachments/Contracts, since
        // getSite, getContainer and getChildByName results are used without checks.
        NodeRef doclib = this.siteService.getContainer(site.getShortName(), "documentLibrary");
        NodeRef attachmentsFolder = this.nodeService.getChildByName(doclib, ContentModel.ASSOC_CONTAINS, "Attachments");
        NodeRef cdlContainer = this.nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, "Contracts");
        // The folder's association name is the item's node id made into a valid local name, so
        // each item gets its own folder.
        NodeRef cdlParent = this.nodeService.createNode(cdlContainer,
                ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI,
                        QName.createValidLocalName(String.valueOf(childAssocRef.getChildRef().getId()))),
                ContentModel.TYPE_FOLDER).getChildRef();

        //Add placeholder document to the folder
        PropertyMap properties = new PropertyMap();
        // The datalist item id must already be set; unboxing a null Integer throws. For example,
        // id 7 yields the file name 7-fileholder.txt and the association name 7.
        int nextId = (Integer) this.nodeService.getProperty(childAssocRef.getChildRef(),
                DatalistIDService.PROP_DATALISTITEM_ID);
        properties.put(ContentModel.PROP_NAME, String.valueOf(nextId) + "-fileholder.txt");
        NodeRef cdlDocumentNodeRef = this.nodeService.createNode(cdlParent,
                ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI,
                        QName.createValidLocalName(String.valueOf(nextId))),
                ContentModel.TYPE_CONTENT, properties).getChildRef();
        // Passing true asks for an update writer, so putContent stores the text as the node's
        // content.
        ContentWriter contentWriter = this.contentService.getWriter(cdlDocumentNodeRef, ContentModel.PROP_CONTENT, true);
        contentWriter.setMimetype("text/plain");
        contentWriter.putContent("This is a placeholder file for a contract. Use upload new revision in the Contract list to update the content");
        // The contract-related aspect is what makes beforeDeleteNode refuse to delete this file
        // while the link exists.
        this.nodeService.addAspect(cdlDocumentNodeRef, LyseModel.ASPECT_CONTRACT_RELATED, null);
        this.nodeService.addAspect(cdlDocumentNodeRef, LyseModel.ASPECT_LOCKED, null);
        this.versionService.createVersion(cdlDocumentNodeRef, Collections.singletonMap(VersionBaseModel.PROP_VERSION_TYPE, VersionType.MINOR));

        //Link it to CDL
        this.nodeService.createAssociation(childAssocRef.getChildRef(), cdlDocumentNodeRef, LyseModel.ASSOC_CIVIL_CDL_DOCUMENT);
    }

    @Override
    public void beforeDeleteNode(final NodeRef nodeRef) {
        // The set is created afresh for each transaction on this thread and reused by later
        // deletions in that transaction.
        if (this.nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(KEY_NODES_TO_DELETE_BOUND) == null) {
            this.nodesToDelete.set(new HashSet<NodeRef>());
            AlfrescoTransactionSupport.bindResource(KEY_NODES_TO_DELETE_BOUND, Boolean.TRUE);
        }

        // The guard applies only to content nodes that carry the contract-related aspect; source
        // associations are list items that point at the node.
        if (LyseModel.TYPE_CONTENT.equals(this.nodeService.getType(nodeRef))) {
            if (this.nodeService.hasAspect(nodeRef, LyseModel.ASPECT_CONTRACT_RELATED)) {
                List<AssociationRef> cdlAssocs = this.nodeService.getSourceAssocs(nodeRef, LyseModel.ASSOC_CIVIL_CDL_DOCUMENT);
                if ((cdlAssocs != null && !cdlAssocs.isEmpty())) {
                    LOGGER.warn(AuthenticationUtil.getFullyAuthenticatedUser()+" tried to delete "+this.nodeService.getProperty(nodeRef, ContentModel.PROP_NAME)+" which is linked to a contractors document record.");
                    // Throwing aborts the delete, and the transaction rolls back; the message is a
                    // key for a localized text.
                    throw new AlfrescoRuntimeException("error.linkedCdl");
                }
            }
        }

        // Runs for both bound types; the set ignores duplicates, so a document reached twice is
        // queued once.
        List<AssociationRef> documents = this.nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_CIVIL_CDL_DOCUMENT);
        for(AssociationRef documentAssoc : documents) {
            this.nodesToDelete.get().add(documentAssoc.getTargetRef());
        }
        if (LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST.equals(this.nodeService.getType(nodeRef))) {
            // The deletion activity is recorded only for list items, not for content nodes.
            this.lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.cdl-contract-deleted", true);
        }
    }

    @Override
    public void onDeleteNode(final ChildAssociationRef childAssocRef, final boolean isNodeArchived) {
        // Deletes each queued node; the exists check skips nodes already gone from the repository
        // in this transaction.
        Iterator<NodeRef> iterator = this.nodesToDelete.get().iterator();
        while (iterator.hasNext()) {
            NodeRef nodeRef = iterator.next();
            if (this.nodeService.exists(nodeRef)) {
                this.nodeService.deleteNode(nodeRef);
            }
        }
    }

    @Override
    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setContentService(ContentService contentService) {
        this.contentService = contentService;
    }


    public void setDatalistIDService(DatalistIDService datalistIDService) {
        this.datalistIDService = datalistIDService;
    }

    public void setVersionService(final VersionService versionService) {
        this.versionService = versionService;
    }

    public void setLyseActivityService(LyseActivityService lyseActivityService) {
        this.lyseActivityService = lyseActivityService;
    }

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }
}
