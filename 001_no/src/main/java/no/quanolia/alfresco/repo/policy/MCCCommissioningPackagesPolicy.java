/*
 * Keeps commissioning-package data-list items in step with their linked MC packages and their
 * attachment documents and folders, using repository policy callbacks. afterPropertiesSet binds
 * the handlers to the commissioning-package type, to generic content for before-delete, and to the
 * MC package and attachment associations. onCreateNode sets an item's status to START, copies it
 * to the linked packages, and creates a per-item attachments folder with system-set owner and
 * permissions. Deletion takes two steps: beforeDeleteNode collects attached documents in a
 * per-thread set and clears their undeletable aspect, and onDeleteNode deletes them at commit. MC
 * package links are mirrored by a reverse association and a copied status property.
 */
package no.quanolia.alfresco.repo.policy;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.activities.LyseActivityService;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies.BeforeDeleteAssociationPolicy;
import org.alfresco.repo.node.NodeServicePolicies.BeforeDeleteNodePolicy;
import org.alfresco.repo.node.NodeServicePolicies.OnCreateAssociationPolicy;
import org.alfresco.repo.node.NodeServicePolicies.OnCreateNodePolicy;
import org.alfresco.repo.node.NodeServicePolicies.OnDeleteAssociationPolicy;
import org.alfresco.repo.node.NodeServicePolicies.OnDeleteNodePolicy;
import org.alfresco.repo.node.NodeServicePolicies.OnUpdatePropertiesPolicy;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.OwnableService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.surf.util.I18NUtil;
import org.springframework.util.Assert;

public class MCCCommissioningPackagesPolicy extends AbstractPolicy
        implements OnCreateAssociationPolicy, OnCreateNodePolicy, InitializingBean, BeforeDeleteNodePolicy, OnDeleteNodePolicy, OnUpdatePropertiesPolicy, BeforeDeleteAssociationPolicy {

    private static final Logger LOGGER = Logger.getLogger(MCCCommissioningPackagesPolicy.class);
    /**
     * Guards the bindings, so a repeated afterPropertiesSet on the same instance does not register
     * every handler a second time; the service asserts below still run on each call.
     */
    private boolean isInitialized = false;
    /**
     * Per-thread set of attachment nodes collected in beforeDeleteNode and deleted in
     * onDeleteNode. It is replaced with a new set at the first beforeDeleteNode of each
     * transaction, so entries from earlier transactions on the same thread are not kept.
     */
    private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<>();
    /**
     * Key of a marker bound to the current transaction. When the marker is absent,
     * beforeDeleteNode knows it is the first call in this transaction and starts a fresh set.
     */
    private static final String NODES_TO_DELETE_TXN_KEY = MCCCommissioningPackagesPolicy.class.getName() + ".nodesToDelete";
    private LyseActivityService lyseActivityService;
    private DatalistIDService datalistIDService;
    private SiteService siteService;
    private ProjectService projectService;
    private OwnableService ownableService;
    /**
     * MessageFormat pattern for the per-item folder; {0} becomes the item's data-list ID, so ID 7
     * gives "Commissioning packages-7-attachments".
     */
    public static final String ATTACHMENT_FOLDER_MESSAGE_KEY = "Commissioning packages-{0}-attachments";

    @Override
    public void afterPropertiesSet() throws Exception {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entered afterPropertiesSet");
        }


        if (!isInitialized) {
            // FIRST_EVENT runs the handler as soon as the delete starts, while the item's
            // attachment and folder associations can still be read.
            this.policyComponent.bindClassBehaviour(
                    QName.createQName(BeforeDeleteNodePolicy.QNAME.getNamespaceURI(),
                            BeforeDeleteNodePolicy.QNAME.getLocalName()), LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES,
                    new JavaBehaviour(this, BeforeDeleteNodePolicy.QNAME.getLocalName(), Behaviour.NotificationFrequency.FIRST_EVENT));

            // The same beforeDeleteNode handler is also bound to generic content nodes. The
            // handler only reads attachment and folder associations, so for plain content those
            // lists are usually empty, and no deleted activity is logged for them.
            this.policyComponent.bindClassBehaviour(
                    QName.createQName(BeforeDeleteNodePolicy.QNAME.getNamespaceURI(),
                            BeforeDeleteNodePolicy.QNAME.getLocalName()), LyseModel.TYPE_CONTENT,
                    new JavaBehaviour(this, BeforeDeleteNodePolicy.QNAME.getLocalName(), Behaviour.NotificationFrequency.FIRST_EVENT));

            // Runs at commit on the same thread, after beforeDeleteNode has filled the per-thread
            // set that this handler drains.
            this.policyComponent.bindClassBehaviour(
                    QName.createQName(OnDeleteNodePolicy.QNAME.getNamespaceURI(),
                            OnDeleteNodePolicy.QNAME.getLocalName()), LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES,
                    new JavaBehaviour(this, OnDeleteNodePolicy.QNAME.getLocalName(), Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            // Status changes are pushed to the linked MC packages once, at commit.
            this.policyComponent.bindClassBehaviour(
                    QName.createQName(OnUpdatePropertiesPolicy.QNAME.getNamespaceURI(),
                            OnUpdatePropertiesPolicy.QNAME.getLocalName()), LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES,
                    new JavaBehaviour(this, OnUpdatePropertiesPolicy.QNAME.getLocalName(), Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            // Creating an item-to-package link triggers onCreateMCPackageAssociation, which adds
            // the reverse link.
            this.policyComponent.bindAssociationBehaviour(OnCreateAssociationPolicy.QNAME, LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES,
                    LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE,
                    new JavaBehaviour(this, "onCreateMCPackageAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            // Removing an item-to-package link triggers onDeleteMCPackageAssociation, which
            // removes the reverse link and the package's copied status.
            this.policyComponent.bindAssociationBehaviour(OnDeleteAssociationPolicy.QNAME, LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES,
                    LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE,
                    new JavaBehaviour(this, "onDeleteMCPackageAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            // Removing an attachment link is passed to the inherited attachment-folder helper
            // through beforeDeleteAssociation.
            this.policyComponent.bindAssociationBehaviour(
                    QName.createQName(BeforeDeleteAssociationPolicy.QNAME.getNamespaceURI(),
                            BeforeDeleteAssociationPolicy.QNAME.getLocalName()), LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES, LyseDatalistModel.ASSOC_ATTACHMENTS,
                    new JavaBehaviour(this, BeforeDeleteAssociationPolicy.QNAME.getLocalName(), Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            // Adding an attachment link moves the document and may lock it; see
            // onCreateAssociation.
            this.policyComponent.bindAssociationBehaviour(OnCreateAssociationPolicy.QNAME, LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES, LyseDatalistModel.ASSOC_ATTACHMENTS,
                    new JavaBehaviour(this, OnCreateAssociationPolicy.QNAME.getLocalName(), Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            isInitialized = true;
        }

        // The asserts run after binding, so a missing service fails bean setup even when the
        // handlers are already registered.
        Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
        Assert.notNull(lyseActivityService, "You must provide an instance of LyseActivityService.");
        Assert.notNull(siteService, "You must provide an instance of SiteService.");
        Assert.notNull(projectService, "You must provide an instance of ProjectService.");
        Assert.notNull(ownableService, "You must provide an instance of OwnableService.");
    }


    /**
     * If the item's status entry differs between the before and after maps, writes the new status
     * onto every package linked through the MC package association. Other property changes do
     * nothing.
     */
    @Override
    public void onUpdateProperties(NodeRef nodeRef, Map<QName, Serializable> before, Map<QName, Serializable> after) {

        if (before.get(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS) != after.get(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS)) {
            List<AssociationRef> mcPackages = this.nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);

            for (final AssociationRef mcPackage : mcPackages) {
                // Each write runs as the system user, so the update goes through whatever rights
                // the current user has on the package node.
                AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
                    public Void doWork() throws Exception {
                        nodeService.setProperty(mcPackage.getTargetRef(), LyseModel.PROP_MCC_PACKAGES_COMMISSIONING_STATUS, after.get(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS));
                        return null;
                    }
                });

            }
        }
    }

    /**
     * Deletes every collected attachment that still exists. The exists check skips nodes already
     * removed in this transaction. The set is not cleared here; the next transaction's first
     * beforeDeleteNode replaces it.
     */
    @Override
    public void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived) {
        Iterator<NodeRef> iterator = nodesToDelete.get().iterator();
        while (iterator.hasNext()) {
            NodeRef nodeRef = iterator.next();

            if (this.nodeService.exists(nodeRef)) {
                this.nodeService.deleteNode(nodeRef);
            }

        }
    }

    @Override
    public void beforeDeleteNode(NodeRef nodeRef) {

        // Creates a new per-thread set at the first call in each transaction.
        if (nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(NODES_TO_DELETE_TXN_KEY) == null) {
            // A set left on this thread by an earlier transaction is discarded here, because that
            // transaction's marker is gone.
            nodesToDelete.set(new HashSet<>());
            AlfrescoTransactionSupport.bindResource(NODES_TO_DELETE_TXN_KEY, Boolean.TRUE);
        }

        List<AssociationRef> documents = this.nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);


        for (AssociationRef documentAssoc : documents) {
            // The undeletable aspect is removed first, since a node carrying it cannot be deleted
            // by onDeleteNode at commit.
            this.nodeService.removeAspect(documentAssoc.getTargetRef(), ContentModel.ASPECT_UNDELETABLE);
            // A set, so a document reached twice within one transaction is deleted once.
            nodesToDelete.get().add(documentAssoc.getTargetRef());
        }


        List<AssociationRef> folders = this.nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
        for (AssociationRef folder : folders) {
            // Each linked attachment folder goes to the inherited helper; the folders themselves
            // are not added to the delete set.
            removeUndeletedAspectFromFolders(folder.getTargetRef());
        }


        if (LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES.equals(this.nodeService.getType(nodeRef))) {
            // Only real commissioning-package items log a deleted activity; content nodes reaching
            // this handler through the second binding skip it.
            lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.mcc-commissioning-packages-deleted", true);
        }
    }

    @Override
    public void beforeDeleteAssociation(AssociationRef nodeAssocRef) {
        deleteAssociationFromAttachmentFolder(nodeAssocRef);
    }

    /**
     * The order matters: status, package status, site folder lookup, folder creation, permissions,
     * and only then the link from item to folder.
     */
    @Override
    public void onCreateNode(ChildAssociationRef childAssocRef) {
        // Every new item starts in START, whatever status it was created with.
        this.nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS, LyseModel.MCCCommissioningPackagesStatus.START.getValue());
        List<AssociationRef> mcPackages = this.nodeService.getTargetAssocs(childAssocRef.getChildRef(), LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);
        List<NodeRef> commissioningPackageList = new ArrayList<>();
        commissioningPackageList.add(childAssocRef.getChildRef());

        // Each package already linked at creation gets the same START status.
        for (AssociationRef mcPackage : mcPackages) {
            this.nodeService.setProperty(mcPackage.getTargetRef(), LyseModel.PROP_MCC_PACKAGES_COMMISSIONING_STATUS, LyseModel.MCCCommissioningPackagesStatus.START.getValue());
        }

        // The folder is looked up by name under the site's document library: Attachments, then
        // Commissioning packages inside it.
        final SiteInfo site = siteService.getSite(childAssocRef.getChildRef());
        NodeRef doclib = siteService.getContainer(site.getShortName(), SiteService.DOCUMENT_LIBRARY);

        NodeRef attachmentsFolder = this.nodeService.getChildByName(doclib, ContentModel.ASSOC_CONTAINS, "Attachments");
        final NodeRef attachmentContainer = this.nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, "Commissioning packages");

        // The data-list ID read from the new item names the folder. The same formatted text is
        // used for the association name, cm:name and title.
        int nextId = (Integer) this.nodeService.getProperty(childAssocRef.getChildRef(), DatalistIDService.PROP_DATALISTITEM_ID);
        final NodeRef mccCommissioningPackagesAttachments = this.nodeService.createNode(attachmentContainer, ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, MessageFormat.format(ATTACHMENT_FOLDER_MESSAGE_KEY ,nextId)), ContentModel.TYPE_FOLDER).getChildRef();

        this.nodeService.setProperty(mccCommissioningPackagesAttachments, ContentModel.PROP_NAME, MessageFormat.format(ATTACHMENT_FOLDER_MESSAGE_KEY, nextId));
        this.nodeService.setProperty(mccCommissioningPackagesAttachments, ContentModel.PROP_TITLE, MessageFormat.format(ATTACHMENT_FOLDER_MESSAGE_KEY, nextId));
        // The description comes from the message bundle, with the ID passed as its argument.
        this.nodeService.setProperty(mccCommissioningPackagesAttachments, ContentModel.PROP_DESCRIPTION, I18NUtil.getMessage("mcc.commissioning.packages.attachment-folder-description", nextId));
        this.nodeService.addAspect(mccCommissioningPackagesAttachments, LyseModel.ASPECT_HSE_NEC_RELATED, null);

        // Runs as system so the folder's owner and permissions can be set regardless of the
        // creating user's rights. The owner is set to the admin user, and the project service
        // applies permissions built from the site's company groups and four MCC contractor
        // container groups.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            public Void doWork() throws Exception {

                List<String> companyGroups = projectService.getCompanyGroups(site.getShortName());
                List<String> contractors = projectService.getGroupsInsideContainerGroup(site.getShortName(), "SiteMCCContractors");
                List<String> contractorMC = projectService.getGroupsInsideContainerGroup(site.getShortName(), "SiteMCCContractorMC");
                List<String> contractorObs = projectService.getGroupsInsideContainerGroup(site.getShortName(), "SiteMCCContractorObs");
                List<String> contractorTech = projectService.getGroupsInsideContainerGroup(site.getShortName(), "SiteMCCContractorTech");

                ownableService.setOwner(mccCommissioningPackagesAttachments, AuthenticationUtil.getAdminUserName());
                projectService.setMCCPermissions(mccCommissioningPackagesAttachments, contractors, companyGroups, contractorMC, contractorObs, contractorTech);
                return null;
            }
        });

        // This link is what beforeDeleteNode follows later to find the folder when the item is
        // deleted.
        this.nodeService.createAssociation(childAssocRef.getChildRef(), mccCommissioningPackagesAttachments, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
    }

    /**
     * Handles a new attachment link: the document is moved by the inherited helper first, then
     * locked unless the item is still open for editing.
     */
    @Override
    public void onCreateAssociation(AssociationRef nodeAssocRef) {
        NodeRef packagesItem = nodeAssocRef.getSourceRef();

        moveAttachmentToAttachmentFolder(nodeAssocRef);

        // The document is locked when the status is not START, or a workflow ID is set. For
        // example, START with no workflow leaves it deletable, while READY_FOR_TAKE_OVER, or START
        // with a workflow ID, locks it.
        if (!LyseModel.MCCCommissioningPackagesStatus.START.getValue().equals(this.nodeService.getProperty(packagesItem, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS))
                || this.nodeService.getProperty(packagesItem, LyseDatalistModel.PROP_WORKFLOW_ID) != null
                || LyseModel.MCCCommissioningPackagesStatus.READY_FOR_TAKE_OVER.getValue().equals(this.nodeService.getProperty(packagesItem, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS))) {
            // sjekk om noden ikke allerede er låst
            if (!nodeService.hasAspect(nodeAssocRef.getTargetRef(), ContentModel.ASPECT_UNDELETABLE)) {
                this.nodeService.addAspect(nodeAssocRef.getTargetRef(), ContentModel.ASPECT_UNDELETABLE, null);
            }
        }
    }

    /**
     * Undoes onCreateMCPackageAssociation. If the package still exists, it removes the
     * package-to-item reverse link that points back at this item and clears the package's copied
     * status.
     */
    public void onDeleteMCPackageAssociation(AssociationRef nodeAssocRef) {
        if (this.nodeService.exists(nodeAssocRef.getTargetRef())) {

            List<AssociationRef> commissioningPackagesList = this.nodeService.getTargetAssocs(nodeAssocRef.getTargetRef(), LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE);

            for (AssociationRef commissioningPackage : commissioningPackagesList) {
                if (commissioningPackage.getTargetRef().equals(nodeAssocRef.getSourceRef())) {
                    this.nodeService.removeAssociation(nodeAssocRef.getTargetRef(), commissioningPackage.getTargetRef(), LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE);
                    this.nodeService.setProperty(nodeAssocRef.getTargetRef(), LyseModel.PROP_MCC_PACKAGES_COMMISSIONING_STATUS, null);
                }
            }
        }
    }

    /**
     * Adds the package-to-item reverse link only if it is not already present. This keeps a
     * repeated call from creating a duplicate.
     */
    public void onCreateMCPackageAssociation(AssociationRef nodeAssocRef) {

        List<AssociationRef> commissioningPackagesList = this.nodeService.getTargetAssocs(nodeAssocRef.getTargetRef(), LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE);

        boolean associationExists = false;

        for (AssociationRef commissioningPackage : commissioningPackagesList) {
            if (commissioningPackage.getTargetRef().equals(nodeAssocRef.getSourceRef())) {
                associationExists = true;
            }
        }

        if (!associationExists) {
            this.nodeService.createAssociation(nodeAssocRef.getTargetRef(), nodeAssocRef.getSourceRef(), LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE);
            // The package takes the item's current status, and a package with a workflow ID also
            // has that workflow updated with the item through the inherited helper.
            this.nodeService.setProperty(nodeAssocRef.getTargetRef(), LyseModel.PROP_MCC_PACKAGES_COMMISSIONING_STATUS, this.nodeService.getProperty(nodeAssocRef.getSourceRef(), LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS));
            String workflowId = (String) this.nodeService.getProperty(nodeAssocRef.getTargetRef(), LyseDatalistModel.PROP_WORKFLOW_ID);
            if (workflowId != null) {
                updateWorkflowProperty(workflowId, LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE, nodeAssocRef.getSourceRef());
            }
        }

    }

    /**
     * Injected services. Each is checked for null in afterPropertiesSet.
     */
    public void setDatalistIDService(DatalistIDService datalistIDService) {
        this.datalistIDService = datalistIDService;
    }

    public void setLyseActivityService(LyseActivityService lyseActivityService) {
        this.lyseActivityService = lyseActivityService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setOwnableService(OwnableService ownableService) {
        this.ownableService = ownableService;
    }
}
