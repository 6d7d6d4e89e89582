/*
 * Wires civil measured quantity list items to site folders and permissions through policy
 * callbacks bound in afterPropertiesSet. Deletion spans two callbacks: beforeDeleteNode gathers
 * attachment targets into one set per transaction, shared through a transaction resource and the
 * thread-local, and onDeleteNode, run at commit, empties that set as it deletes the nodes still
 * present. Creation sets the starting status, a zero accumulated quantity and the minor-version
 * aspect, then builds the item's folder under Attachments/Measured quantity and links it back
 * through the attachment folder association. Each update copies the display label of the MQ status
 * into the HSE status property.
 */
package no.quanolia.alfresco.repo.policy;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import no.quanolia.alfresco.repo.activities.LyseActivityService;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
import org.alfresco.repo.version.VersionServicePolicies;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.version.VersionType;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.surf.util.I18NUtil;
import org.springframework.util.Assert;

/**
 * Behaviours for civil measured quantity items. A new item gets an attachment folder, and
 * permissions are granted on the shared container and on linked documents. Deleting an item
 * removes its attachments at commit. Attachment association changes are delegated to inherited
 * helpers. An automatic version is minor while the item carries lyse:triggerMinorVersion, and
 * major otherwise.
 */
public class CivilMeasuredQuantityPolicy extends AbstractPolicy implements NodeServicePolicies.OnUpdateNodePolicy, NodeServicePolicies.OnCreateNodePolicy,
        InitializingBean, NodeServicePolicies.BeforeDeleteNodePolicy, NodeServicePolicies.OnDeleteNodePolicy, NodeServicePolicies.BeforeDeleteAssociationPolicy, NodeServicePolicies.OnCreateAssociationPolicy,
        VersionServicePolicies.CalculateVersionTypePolicy {

    private static final Logger LOGGER = Logger.getLogger(CivilMeasuredQuantityPolicy.class);
    /**
     * An instance field, so each bean instance binds its own behaviours once.
     */
    private boolean isInitialized = false;
    /**
     * The ThreadLocal object is also the key of the transaction resource that holds the same set,
     * which lets beforeDeleteNode find the set already bound to the running transaction.
     */
    private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<>();

    private LyseActivityService lyseActivityService;
    private DatalistIDService datalistIDService;
    private SiteService siteService;

    /**
     * MessageFormat pattern whose {0} is the item id, so id 12 gives "Measured
     * quantities-12-attachments"; MessageFormat groups digits by locale, so id 1234 becomes
     * "1,234" in an English locale.
     */
    public static final String ATTACHMENT_FOLDER_MESSAGE_KEY = "Measured quantities-{0}-attachments";

    @Override
    public void afterPropertiesSet() throws Exception {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entered afterPropertiesSet");
        }

        if (!isInitialized) {
            policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
                    LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY,
                    new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));
            // Content nodes also reach beforeDeleteNode, where their attachment and folder
            // associations are handled the same way, but no activity is recorded for them.
            policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME,
                    LyseModel.TYPE_CONTENT,
                    new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));
            policyComponent.bindClassBehaviour(NodeServicePolicies.OnDeleteNodePolicy.QNAME,
                    LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY,
                    new JavaBehaviour(this, "onDeleteNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
            policyComponent.bindClassBehaviour(NodeServicePolicies.OnUpdateNodePolicy.QNAME,
                    LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY,
                    new JavaBehaviour(this, "onUpdateNode", Behaviour.NotificationFrequency.EVERY_EVENT));
            // The method name is the policy's local name, so this resolves to
            // beforeDeleteAssociation; both attachment association hooks are deferred to commit.
            policyComponent.bindAssociationBehaviour(
                    NodeServicePolicies.BeforeDeleteAssociationPolicy.QNAME, LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY,
                    LyseDatalistModel.ASSOC_ATTACHMENTS,
                    new JavaBehaviour(this, NodeServicePolicies.BeforeDeleteAssociationPolicy.QNAME.getLocalName(), Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
            policyComponent.bindAssociationBehaviour(
                    NodeServicePolicies.OnCreateAssociationPolicy.QNAME, LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY,
                    LyseDatalistModel.ASSOC_ATTACHMENTS,
                    new JavaBehaviour(this, NodeServicePolicies.OnCreateAssociationPolicy.QNAME.getLocalName(), Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
            // The MQ document association has its own method name, so it grants permissions rather
            // than taking the attachment path.
            policyComponent.bindAssociationBehaviour(
                    NodeServicePolicies.OnCreateAssociationPolicy.QNAME, LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY,
                    LyseModel.ASSOC_CIVIL_MQ_DOCUMENT,
                    new JavaBehaviour(this, "onCreateMQAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
            // EVERY_EVENT lets each versioning request in a transaction be decided separately.
            policyComponent.bindClassBehaviour(VersionServicePolicies.CalculateVersionTypePolicy.QNAME,
                    LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY,
                    new JavaBehaviour(this, "calculateVersionType", Behaviour.NotificationFrequency.EVERY_EVENT));
            isInitialized = true;
        }

        Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
        Assert.notNull(lyseActivityService, "You must provide an instance of LyseActivityService.");
    }

    @Override
    public void onDeleteNode(final ChildAssociationRef childAssocRef, final boolean isNodeArchived) {
        // At commit the set holds every node queued during the transaction.
        Iterator<NodeRef> iterator = this.nodesToDelete.get().iterator();
        while (iterator.hasNext()) {
            NodeRef nodeRef = iterator.next();
            // Removing each entry before deleting leaves the set empty, so a later call with the
            // same set finds nothing left to delete.
            iterator.remove();
            // Skips nodes already gone from the repository, for example ones deleted by another
            // path in the same transaction.
            if (this.nodeService.exists(nodeRef)) {
                this.nodeService.deleteNode(nodeRef);
            }
        }
    }

    @Override
    public void onUpdateNode(NodeRef nodeRef) {
        String constraintValue = (String) this.nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_STATUS);
        if (constraintValue != null) {
            // The stored constraint value is turned into its display label from the property
            // definition.
            this.nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS,
                    this.lyseNodeUtils.getConstraintLabelFromPropertyDefinition(LyseModel.PROP_CIVIL_MQ_STATUS, constraintValue));
        } else {
            // Only reached when the MQ status is null, so the HSE status is cleared as well.
            this.nodeService.setProperty(nodeRef, LyseModel.PROP_HSE_STATUS,
                    this.nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_STATUS));
        }
    }

    /**
     * An automatic version (no type asked for) is minor while the item carries
     * lyse:triggerMinorVersion, and major otherwise.
     */
    @Override
    public VersionType calculateVersionType(NodeRef nodeRef, VersionType versionType) {
        if (versionType != null) {
            return versionType;
        }
        // For example, a new item gets the aspect in onCreateNode, so its automatic versions stay
        // minor until the aspect is removed.
        return this.nodeService.hasAspect(nodeRef, LyseModel.ASPECT_TRIGGER_MINOR_VERSION) ? VersionType.MINOR : VersionType.MAJOR;
    }

    public void beforeDeleteNode(final NodeRef nodeRef) {
        @SuppressWarnings("unchecked")
        Set<NodeRef> queued = (Set<NodeRef>) AlfrescoTransactionSupport.getResource(this.nodesToDelete);
        if (queued == null) {
            queued = new HashSet<NodeRef>();
            AlfrescoTransactionSupport.bindResource(this.nodesToDelete, queued);
        }
        // Stored in the thread-local so onDeleteNode reads the same set at commit.
        this.nodesToDelete.set(queued);

        List<AssociationRef> documents = this.nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        for (AssociationRef documentAssoc : documents) {
            this.nodesToDelete.get().add(documentAssoc.getTargetRef());
        }

        // Attachment folders are not queued for deletion; each one is passed to the inherited
        // helper instead.
        List<AssociationRef> folders = this.nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
        for (AssociationRef folder : folders) {
            removeUndeletedAspectFromFolders(folder.getTargetRef());
        }

        // The deletion activity is recorded only for measured quantity items.
        if (LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY.equals(this.nodeService.getType(nodeRef))) {
            this.lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.civil-mq-deleted", true);
        }
    }

    public void beforeDeleteAssociation(AssociationRef nodeAssocRef) {
        deleteAssociationFromAttachmentFolder(nodeAssocRef);
    }

    public void onCreateNode(final ChildAssociationRef childAssocRef) {
        // A new item always starts as NOT_STARTED.
        this.nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_CIVIL_MQ_STATUS,
                LyseModel.CivilMQStatus.NOT_STARTED.getValue());

        //Set initial accumulated quantity to 0
        this.nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_CIVIL_MQ_ACCUMULATED_QUANTITY, 0);
        // This aspect makes calculateVersionType return MINOR for automatic versions of the item.
        this.nodeService.addAspect(childAssocRef.getChildRef(), LyseModel.ASPECT_TRIGGER_MINOR_VERSION, null);

        //Create and get locations
        SiteInfo site = this.siteService.getSite(childAssocRef.getChildRef());
        NodeRef doclib = this.siteService.getContainer(site.getShortName(), "documentLibrary");
        NodeRef attachmentsFolder = this.nodeService.getChildByName(doclib, ContentModel.ASSOC_CONTAINS, "Attachments");
        // The site must already hold documentLibrary/Attachments/Measured quantity, since these
        // lookups are used without checks.
        NodeRef attachmentContainer = this.nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, "Measured quantity");
        // The datalist item id must already be set; unboxing a null Integer throws.
        int nextId = (Integer) this.nodeService.getProperty(childAssocRef.getChildRef(), DatalistIDService.PROP_DATALISTITEM_ID);
        // The same formatted text is used for the association name, the node name and the title.
        NodeRef civilMeasuredQuantityAttachments = this.nodeService.createNode(attachmentContainer,
                ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI,
                        MessageFormat.format(CivilMeasuredQuantityPolicy.ATTACHMENT_FOLDER_MESSAGE_KEY, nextId)),
                ContentModel.TYPE_FOLDER).getChildRef();
        this.nodeService.setProperty(civilMeasuredQuantityAttachments, ContentModel.PROP_NAME,
                MessageFormat.format(CivilMeasuredQuantityPolicy.ATTACHMENT_FOLDER_MESSAGE_KEY, nextId));
        this.nodeService.setProperty(civilMeasuredQuantityAttachments, ContentModel.PROP_TITLE,
                MessageFormat.format(CivilMeasuredQuantityPolicy.ATTACHMENT_FOLDER_MESSAGE_KEY, nextId));
        // The description comes from the message bundle, with the item id as its argument.
        this.nodeService.setProperty(civilMeasuredQuantityAttachments, ContentModel.PROP_DESCRIPTION,
                I18NUtil.getMessage("civil.mq.attachment-folder-description", nextId));
        this.nodeService.addAspect(civilMeasuredQuantityAttachments, LyseModel.ASPECT_HSE_NEC_RELATED, null);

        // Runs as the system user so the grants succeed whatever the current user's permissions;
        // they are applied to the shared container, so each creation sets the same two grants
        // again.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() {
                // The site is looked up again inside the system block to get its short name for
                // the role groups.
                String siteShortName = siteService.getSite(childAssocRef.getChildRef()).getShortName();

                permissionService.setPermission(attachmentContainer, siteService.getSiteRoleGroup(siteShortName, "SiteCompanyConstructionManagement"),
                        "SiteCollaborator", true);
                permissionService.setPermission(attachmentContainer, siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep"),
                        "SiteCollaborator", true);
                return null;
            }
        });

        //Link it to Civil MQ
        this.nodeService.createAssociation(childAssocRef.getChildRef(), civilMeasuredQuantityAttachments, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
    }

    public void onCreateAssociation(AssociationRef nodeAssocRef) {
        // Called at commit when an attachment association is created; the handling is delegated to
        // the inherited helper.
        moveAttachmentToAttachmentFolder(nodeAssocRef);
    }

    public void onCreateMQAssociation(final AssociationRef nodeAssocRef) {
        // Runs as the system user at commit and gives the contractor role groups collaborator
        // rights on the linked document; the document must be inside a site, since getSite's
        // result is used directly.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() {
                NodeRef mqDocument = nodeAssocRef.getTargetRef();
                permissionService.setPermission(mqDocument, siteService.getSiteRoleGroup(siteService.getSite(mqDocument).getShortName(), "SiteContractorConstructionManagement"), "SiteCollaborator", true);
                permissionService.setPermission(mqDocument, siteService.getSiteRoleGroup(siteService.getSite(mqDocument).getShortName(), "SiteContractorRep"), "SiteCollaborator", true);
                return null;
            }
        });
    }

    public void setLyseActivityService(LyseActivityService lyseActivityService) {
        this.lyseActivityService = lyseActivityService;
    }

    public void setDatalistIDService(DatalistIDService datalistIDService) {
        this.datalistIDService = datalistIDService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }
}
