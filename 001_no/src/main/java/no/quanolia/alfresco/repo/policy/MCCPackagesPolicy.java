/*
 * Keeps MCC packages datalist items in step with their attachments, attachment folders, punch
 * items and commissioning packages by binding repository behaviours in afterPropertiesSet, which
 * must run before any of them can fire. On creation an item gets a status, a copied commissioning
 * status and its own permission-controlled attachment folder. Punch-list links recount PA and PB
 * items, and commissioning-package links are mirrored in both directions. Deletion works in two
 * steps: beforeDeleteNode collects attached documents into a per-thread set, and onDeleteNode
 * deletes them at commit. A transaction resource marks when that set has to be cleared.
 */
package no.quanolia.alfresco.repo.policy;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.text.MessageFormat;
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

/**
 * Each bound callback takes the node or association handed over by the policy component and reads
 * or writes through the inherited nodeService, switching to the system user where permissions
 * could block the work.
 */
public class MCCPackagesPolicy extends AbstractPolicy implements OnCreateAssociationPolicy, OnCreateNodePolicy, InitializingBean, BeforeDeleteNodePolicy, OnDeleteNodePolicy, OnUpdatePropertiesPolicy, BeforeDeleteAssociationPolicy {

    private static final Logger LOGGER = Logger.getLogger(MCCPackagesPolicy.class);

    /**
     * Guards the bindings so that a second call to afterPropertiesSet does not register every
     * behaviour again.
     */
    private boolean isInitialized = false;
    /**
     * Holds the nodes that beforeDeleteNode collects, for onDeleteNode to delete later on the same
     * thread. It is created lazily and only cleared at the first delete of each transaction.
     */
    private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<Set<NodeRef>>();
    /**
     * Names the transaction-bound marker resource. Its absence tells beforeDeleteNode that a new
     * transaction has started and the thread's set must be emptied.
     */
    private static final String NODES_TO_DELETE_TXN_KEY = MCCPackagesPolicy.class.getName() + ".nodesToDelete";

    private LyseActivityService lyseActivityService;
    private DatalistIDService datalistIDService;
    private SiteService siteService;
    private ProjectService projectService;
    private OwnableService ownableService;

    /**
     * MessageFormat pattern used for the attachment folder's association name, name and title. For
     * example, an item ID of 7 gives "Packages-7-attachments", and the number is formatted with
     * the default locale's grouping, so 1234 gives "Packages-1,234-attachments" in an English
     * locale.
     */
    public static final String ATTACHMENT_FOLDER_MESSAGE_KEY = "Packages-{0}-attachments";

    @Override
    public void afterPropertiesSet() throws Exception {
        if (LOGGER.isTraceEnabled())
            LOGGER.trace("Entered afterPropertiesSet");

        if (!isInitialized) {
            // FIRST_EVENT lets this run while the item and its attachment associations still
            // exist, so they can be read before the node is gone. The commit-time behaviours below
            // instead see the final state of the transaction.
            this.policyComponent.bindClassBehaviour(BeforeDeleteNodePolicy.QNAME, LyseDatalistModel.TYPE_MCC_PACKAGES, new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));
            // Also bound to the generic content type, which is why beforeDeleteNode checks the
            // node type before recording the deletion activity.
            this.policyComponent.bindClassBehaviour(BeforeDeleteNodePolicy.QNAME, LyseModel.TYPE_CONTENT, new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));
            this.policyComponent.bindClassBehaviour(OnDeleteNodePolicy.QNAME, LyseDatalistModel.TYPE_MCC_PACKAGES, new JavaBehaviour(this, "onDeleteNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
            this.policyComponent.bindClassBehaviour(OnUpdatePropertiesPolicy.QNAME, LyseDatalistModel.TYPE_MCC_PACKAGES, new JavaBehaviour(this, "onUpdateProperties", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            this.policyComponent.bindAssociationBehaviour(OnCreateAssociationPolicy.QNAME, LyseDatalistModel.TYPE_MCC_PACKAGES, LyseDatalistModel.ASSOC_ATTACHMENTS, new JavaBehaviour(this, "onCreateAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
            this.policyComponent.bindAssociationBehaviour(OnCreateAssociationPolicy.QNAME, LyseDatalistModel.TYPE_MCC_PACKAGES, LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE, new JavaBehaviour(this, "onCreateCommissioningPackageAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
            this.policyComponent.bindAssociationBehaviour(OnDeleteAssociationPolicy.QNAME, LyseDatalistModel.TYPE_MCC_PACKAGES, LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE, new JavaBehaviour(this, "onDeleteCommissioningPackageAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
            this.policyComponent.bindAssociationBehaviour(OnDeleteAssociationPolicy.QNAME, LyseDatalistModel.TYPE_MCC_PACKAGES, LyseModel.ASSOC_MCC_PACKAGES_CONTRACT, new JavaBehaviour(this, "onDeleteContractAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
            // The method name is taken from the policy QName's local name, so the
            // beforeDeleteAssociation method below must keep exactly that name for the behaviour
            // to resolve.
            this.policyComponent.bindAssociationBehaviour(BeforeDeleteAssociationPolicy.QNAME, LyseDatalistModel.TYPE_MCC_PACKAGES, LyseDatalistModel.ASSOC_ATTACHMENTS, new JavaBehaviour(this, BeforeDeleteAssociationPolicy.QNAME.getLocalName(), Behaviour.NotificationFrequency.TRANSACTION_COMMIT));


            // Creating and deleting a punch link both call the same recount, so both punch list
            // types share one pair of handlers.
            this.policyComponent.bindAssociationBehaviour(OnDeleteAssociationPolicy.QNAME, LyseDatalistModel.TYPE_PUNCH_LIST, LyseModel.ASSOC_PUNCH_MC_PACKAGE, new JavaBehaviour(this, "onDeletePunchAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
            this.policyComponent.bindAssociationBehaviour(OnCreateAssociationPolicy.QNAME, LyseDatalistModel.TYPE_PUNCH_LIST, LyseModel.ASSOC_PUNCH_MC_PACKAGE, new JavaBehaviour(this, "onCreatePunchAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            this.policyComponent.bindAssociationBehaviour(OnDeleteAssociationPolicy.QNAME, LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST, LyseModel.ASSOC_CIVIL_PUNCH_MC_PACKAGE, new JavaBehaviour(this, "onDeletePunchAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
            this.policyComponent.bindAssociationBehaviour(OnCreateAssociationPolicy.QNAME, LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST, LyseModel.ASSOC_CIVIL_PUNCH_MC_PACKAGE, new JavaBehaviour(this, "onCreatePunchAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            isInitialized = true;
        }


        // These checks run after the bindings have been made, so a missing service fails bean
        // startup only once the behaviours are already registered.
        Assert.notNull(this.datalistIDService, "You must provide an instance of DatalistIDService.");
        Assert.notNull(this.lyseActivityService, "You must provide an instance of lyseActivityService.");
        Assert.notNull(this.siteService, "You must provide an instance of siteService.");
        Assert.notNull(this.projectService, "You must provide an instance of projectService.");
        Assert.notNull(this.ownableService, "You must provide an instance of ownableService.");
    }

    public void onCreatePunchAssociation(AssociationRef nodeAssocRef) {
        this.updatePunchItemsCount(nodeAssocRef.getTargetRef());
    }

    public void onDeletePunchAssociation(AssociationRef nodeAssocRef) {
        this.updatePunchItemsCount(nodeAssocRef.getTargetRef());
    }

    /**
     * Recounts from scratch instead of adding or subtracting one, so the same code serves link
     * creation and link deletion and fixes any drift. For example, punch items with categories PA,
     * PA, PB and none give PA = 2 and PB = 1, and the uncategorised item is ignored.
     */
    private void updatePunchItemsCount(final NodeRef mcPackagesItem) {
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() {
                int totalPAPunchItems = 0;
                int totalPBPunchItems = 0;

                // Normal punch items store their category in one property and civil punch items in
                // another, so the two links are counted in separate loops into the same totals.
                for (AssociationRef assRef : nodeService.getSourceAssocs(mcPackagesItem, LyseModel.ASSOC_PUNCH_MC_PACKAGE)) {
                    NodeRef punchItem = assRef.getSourceRef();
                    String punchCategory = (String) nodeService.getProperty(punchItem, LyseModel.PROP_PUNCH_CATEGORY);
                    if ("PA".equals(punchCategory)) {
                        totalPAPunchItems++;
                    } else if ("PB".equals(punchCategory)) {
                        totalPBPunchItems++;
                    }
                }

                for (AssociationRef assRef : nodeService.getSourceAssocs(mcPackagesItem, LyseModel.ASSOC_CIVIL_PUNCH_MC_PACKAGE)) {
                    NodeRef punchItem = assRef.getSourceRef();
                    String punchCategory = (String) nodeService.getProperty(punchItem, LyseModel.PROP_CIVIL_PUNCH_CATEGORY);
                    if ("PA".equals(punchCategory)) {
                        totalPAPunchItems++;
                    } else if ("PB".equals(punchCategory)) {
                        totalPBPunchItems++;
                    }
                }

                // Both counts are written even when zero, so an item whose last punch link was
                // removed shows 0 and not a stale value.
                nodeService.setProperty(mcPackagesItem, LyseModel.PROP_MCC_PACKAGES_PA_PUNCH_ITEMS, totalPAPunchItems);
                nodeService.setProperty(mcPackagesItem, LyseModel.PROP_MCC_PACKAGES_PB_PUNCH_ITEMS, totalPBPunchItems);
                return null;
            }
        });

    }


    @Override
    public void onUpdateProperties(final NodeRef nodeRef, Map<QName, Serializable> before, Map<QName, Serializable> after) {
        if (before.get(LyseModel.PROP_MCC_PACKAGES_MC_PACKAGE) != after.get(LyseModel.PROP_MCC_PACKAGES_MC_PACKAGE)) {
            AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
                @Override
                public Void doWork() throws Exception {

                    List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE);

                    // With no commissioning package linked, nothing is written.
                    if (!targetAssocs.isEmpty()) {
                        for (AssociationRef assoc : targetAssocs) {

                            // Rebuilds each linked commissioning package's text form of this item
                            // from the message key, using the item ID and the new MC package value
                            // taken from the after map.
                            String newName = I18NUtil.getMessage("datalist.mcc.packages.description", nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID), after.get(LyseModel.PROP_MCC_PACKAGES_MC_PACKAGE));

                            nodeService.setProperty(assoc.getTargetRef(), LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE_AS_TEXT, newName);
                        }
                    }

                    return null;
                }
            });
        }
    }


    /**
     * Bound at TRANSACTION_COMMIT, so it runs after every beforeDeleteNode of the transaction has
     * added to the set.
     */
    @Override
    public void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived) {
        // nodesToDelete is filled only in beforeDeleteNode on this thread; if this runs on a
        // thread where it was never set, get() returns null and this throws. The set is reset at
        // the first delete of each transaction, and the exists check skips refs already gone.
        Iterator<NodeRef> iterator = nodesToDelete.get().iterator();
        NodeRef nodeRef;
        while (iterator.hasNext()) {
            nodeRef = iterator.next();
            if (nodeService.exists(nodeRef)) {
                nodeService.deleteNode(nodeRef);
            }
        }
    }

    @Override
    public void beforeDeleteNode(NodeRef nodeRef) {
        if (nodesToDelete.get() == null)
            nodesToDelete.set(new HashSet<NodeRef>());
        // The first delete in a transaction finds no marker, empties what an earlier transaction
        // left on this pooled thread, and binds the marker so later deletes in the same
        // transaction add to the set.
        if (AlfrescoTransactionSupport.getResource(NODES_TO_DELETE_TXN_KEY) == null) {
            nodesToDelete.get().clear();
            AlfrescoTransactionSupport.bindResource(NODES_TO_DELETE_TXN_KEY, Boolean.TRUE);
        }

        List<AssociationRef> documents = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        for (AssociationRef documentAssoc : documents) {
            // The undeletable aspect is removed first so that deleteNode in onDeleteNode can
            // succeed on documents an earlier link had locked.
            nodeService.removeAspect(documentAssoc.getTargetRef(), ContentModel.ASPECT_UNDELETABLE);
            nodesToDelete.get().add(documentAssoc.getTargetRef());
        }

        // Attachment folders are not queued here. Each is passed to the inherited
        // removeUndeletedAspectFromFolders.
        List<AssociationRef> folders = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
        for (AssociationRef folder : folders) {
            removeUndeletedAspectFromFolders(folder.getTargetRef());
        }

        // The item deleted activity is recorded only for MCC packages items, not for content nodes
        // that reach this method through the second binding.
        if (LyseDatalistModel.TYPE_MCC_PACKAGES.equals(nodeService.getType(nodeRef))) {
            this.lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.mcc-packages-deleted", true);
        }
    }

    @Override
    public void beforeDeleteAssociation(AssociationRef nodeAssocRef) {
        this.deleteAssociationFromAttachmentFolder(nodeAssocRef);
    }

    @Override
    public void onCreateNode(final ChildAssociationRef childAssocRef) {

        int nextId = (Integer) nodeService.getProperty(childAssocRef.getChildRef(), DatalistIDService.PROP_DATALISTITEM_ID);
        // Every new item starts in the NEW status, whatever the caller supplied.
        nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_MCC_PACKAGES_STATUS, LyseModel.MCCPackagesStatus.NEW.getValue());

        //Put the status from the commissioning package in MC-Package status:
        List<AssociationRef> commissioningPackageRef = nodeService.getTargetAssocs(childAssocRef.getChildRef(), LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE);

        // If several commissioning packages are linked, only the first one's status is copied, and
        // a null status leaves the item's commissioning status unset.
        if (commissioningPackageRef != null && !commissioningPackageRef.isEmpty()) {
            NodeRef commissioningNodeRef = commissioningPackageRef.get(0).getTargetRef();
            String commissioningPackageStatus = (String) nodeService.getProperty(commissioningNodeRef, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS);

            if (commissioningPackageStatus != null) {
                nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_MCC_PACKAGES_COMMISSIONING_STATUS, commissioningPackageStatus);
            }
        }

        // The item must live in a site whose document library holds an Attachments folder with an
        // MC packages folder inside. With no site, getShortName throws.
        final SiteInfo site = siteService.getSite(childAssocRef.getChildRef());
        NodeRef doclib = siteService.getContainer(site.getShortName(), "documentLibrary");
        NodeRef attachmentsFolder = nodeService.getChildByName(doclib, ContentModel.ASSOC_CONTAINS, "Attachments");
        NodeRef attachmentContainer = nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, "MC packages");

        // The association QName, name and title all come from the same pattern and ID, so item 7
        // always gets a folder named "Packages-7-attachments".
        NodeRef mccPackagesAttachments = nodeService.createNode(attachmentContainer, ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, MessageFormat.format(ATTACHMENT_FOLDER_MESSAGE_KEY, nextId)),
                ContentModel.TYPE_FOLDER).getChildRef();

        nodeService.setProperty(mccPackagesAttachments, ContentModel.PROP_NAME, MessageFormat.format(ATTACHMENT_FOLDER_MESSAGE_KEY, nextId));
        nodeService.setProperty(mccPackagesAttachments, ContentModel.PROP_TITLE, MessageFormat.format(ATTACHMENT_FOLDER_MESSAGE_KEY, nextId));
        nodeService.setProperty(mccPackagesAttachments, ContentModel.PROP_DESCRIPTION, I18NUtil.getMessage("mcc.packages.attachment-folder-description", nextId));
        nodeService.addAspect(mccPackagesAttachments, LyseModel.ASPECT_HSE_NEC_RELATED, null);

        // Group lookups, ownership and permissions are done as system so that the creating user's
        // own rights cannot block them. The folder ends up owned by the admin user.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {

                List<String> companyGroups = projectService.getCompanyGroups(site.getShortName());
                List<String> contractors = projectService.getGroupsInsideContainerGroup(site.getShortName(), "SiteMCCContractors");
                List<String> contractorMC = projectService.getGroupsInsideContainerGroup(site.getShortName(), "SiteMCCContractorMC");
                List<String> contractorObs = projectService.getGroupsInsideContainerGroup(site.getShortName(), "SiteMCCContractorObs");
                List<String> contractorTech = projectService.getGroupsInsideContainerGroup(site.getShortName(), "SiteMCCContractorTech");
                ownableService.setOwner(mccPackagesAttachments, AuthenticationUtil.getAdminUserName());
                projectService.setMCCPermissions(mccPackagesAttachments, contractors, companyGroups, contractorMC, contractorObs, contractorTech);
                return null;
            }
        });

        // This association lets beforeDeleteNode find the folder again when the item is deleted.
        nodeService.createAssociation(childAssocRef.getChildRef(), mccPackagesAttachments, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
    }

    @Override
    public void onCreateAssociation(AssociationRef nodeAssocRef) {
        NodeRef packagesItem = nodeAssocRef.getSourceRef();

        this.moveAttachmentToAttachmentFolder(nodeAssocRef);

        // The document stays deletable only while the item is NEW, has no workflow ID and is not
        // COMPLETION_APPROVED. For example, a NEW item with a workflow ID set locks the new
        // attachment, and a NEW item with none leaves it free.
        if (!(LyseModel.MCCPackagesStatus.NEW.getValue().equals(nodeService.getProperty(packagesItem, LyseModel.PROP_MCC_PACKAGES_STATUS))
                && nodeService.getProperty(packagesItem, LyseDatalistModel.PROP_WORKFLOW_ID) == null
                &&
                !LyseModel.MCCPackagesStatus.COMPLETION_APPROVED.getValue().equals(nodeService.getProperty(packagesItem, LyseModel.PROP_MCC_PACKAGES_STATUS)))) {

            // The hasAspect check avoids adding the aspect again to a document already locked by
            // another item.
            if (!nodeService.hasAspect(nodeAssocRef.getTargetRef(), ContentModel.ASPECT_UNDELETABLE))
                nodeService.addAspect(nodeAssocRef.getTargetRef(), ContentModel.ASPECT_UNDELETABLE, null);
        }
    }

    /**
     * Called at commit after an item loses its commissioning package. It removes the reverse link
     * from that package, if the package still exists, and clears the copied commissioning status
     * on the item.
     */
    public void onDeleteCommissioningPackageAssociation(AssociationRef nodeAssocRef) {
        if (nodeService.exists(nodeAssocRef.getTargetRef())) {
            List<AssociationRef> mcPackagesList = nodeService.getTargetAssocs(nodeAssocRef.getTargetRef(), LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);
            for (AssociationRef mcPackage : mcPackagesList) {
                // Only the reverse link that points back at this item is removed. The package's
                // links to other items stay.
                if (mcPackage.getTargetRef().equals(nodeAssocRef.getSourceRef())) {
                    nodeService.removeAssociation(nodeAssocRef.getTargetRef(), mcPackage.getTargetRef(), LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);
                    nodeService.setProperty(mcPackage.getTargetRef(), LyseModel.PROP_MCC_PACKAGES_COMMISSIONING_STATUS, null);
                }
            }
        }
    }

    /**
     * Both ends must still exist because the contract name and the punch links are read from them.
     * If either was deleted in the same transaction, nothing is done.
     */
    public void onDeleteContractAssociation(AssociationRef nodeAssocRef) {

        if (nodeService.exists(nodeAssocRef.getTargetRef()) &&
                nodeService.exists(nodeAssocRef.getSourceRef())) {

            // A null display name would make the contains test in removeLinkedPunchItems throw.
            final String contractName = (String) nodeService.getProperty(nodeAssocRef.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME);

            removeLinkedPunchItems(nodeAssocRef, contractName, LyseModel.ASSOC_PUNCH_MC_PACKAGE);
            removeLinkedPunchItems(nodeAssocRef, contractName, LyseModel.ASSOC_CIVIL_PUNCH_MC_PACKAGE);
        }
    }

    /**
     * Unlinks each punch item of the given link type whose site title appears inside the contract
     * name. For example, the contract "North Site main contract" contains the site title "North
     * Site", so that punch item is unlinked, while one from "South Site" stays linked.
     */
    private void removeLinkedPunchItems(final AssociationRef nodeAssocRef, final String contractName, final QName associationQName) {
        List<AssociationRef> punchItems = nodeService.getSourceAssocs(nodeAssocRef.getSourceRef(), associationQName);
        for (final AssociationRef punchItem : punchItems) {
            // The variable is named for the short name but holds the site title, and the match is
            // a plain case-sensitive substring test.
            String siteShortName = siteService.getSite(punchItem.getSourceRef()).getTitle();
            if (contractName.contains(siteShortName)) {
                AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
                    @Override
                    public Void doWork() throws Exception {
                        // Each removal runs as system so that punch items in other sites can be
                        // unlinked whatever the current user's rights.
                        nodeService.removeAssociation(punchItem.getSourceRef(), nodeAssocRef.getSourceRef(), associationQName);
                        return null;
                    }
                });
            }
        }
    }


    /**
     * Mirrors a new item-to-package link with a package-to-item link, copies the package status
     * onto the item, and then prunes other packages' links to this item.
     */
    public void onCreateCommissioningPackageAssociation(AssociationRef nodeAssocRef) {

        List<AssociationRef> mcPackagesList = nodeService.getTargetAssocs(nodeAssocRef.getTargetRef(), LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);

        boolean associationExists = false;

        // Scans the whole list without stopping early. It only records whether the reverse link is
        // already there, so a repeated event does not create a duplicate association.
        for (AssociationRef mcPackage : mcPackagesList) {
            if (mcPackage.getTargetRef().equals(nodeAssocRef.getSourceRef()))
                associationExists = true;
        }

        if (!associationExists) {
            nodeService.createAssociation(nodeAssocRef.getTargetRef(), nodeAssocRef.getSourceRef(), LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);
            // The commissioning status is copied only when the reverse link is new. A duplicate
            // event leaves the item's status as it was.
            nodeService.setProperty(nodeAssocRef.getSourceRef(), LyseModel.PROP_MCC_PACKAGES_COMMISSIONING_STATUS, nodeService.getProperty(nodeAssocRef.getTargetRef(), LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS));

            // A workflow ID on the item means a commissioning workflow has started, so the new
            // package is also pushed to that workflow through updateWorkflowProperty.
            String workflowId = (String) nodeService.getProperty(nodeAssocRef.getSourceRef(), LyseDatalistModel.PROP_WORKFLOW_ID);

            if (workflowId != null) {
                //commissioning workflow is started
                updateWorkflowProperty(workflowId, LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE, nodeAssocRef.getSourceRef());
            }
        }

        // Runs even when the reverse link already existed, so packages that used to be linked lose
        // their back link to this item.
        this.syncAssociations(nodeAssocRef.getSourceRef());
    }

    /**
     * Keeps at most one commissioning package pointing back at this item: every source other than
     * the first forward target loses its link to this item. With no forward target,
     * syncedAssoc stays null and all sources are pruned.
     */
    private void syncAssociations(NodeRef mccPackagesItem) {
        List<AssociationRef> cmList = nodeService.getSourceAssocs(mccPackagesItem, LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);
        List<AssociationRef> syncedAssocList = nodeService.getTargetAssocs(mccPackagesItem, LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE);
        NodeRef syncedAssoc = null;
        if (!syncedAssocList.isEmpty()) {
            syncedAssoc = syncedAssocList.get(0).getTargetRef();
        }
        for (AssociationRef cmItem : cmList) {
            NodeRef cmNode = cmItem.getSourceRef();
            if (!cmNode.equals(syncedAssoc)) {
                List<AssociationRef> cmMCPackages = nodeService.getTargetAssocs(cmNode, LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);
                if (!cmMCPackages.isEmpty()) {
                    // Removes that package's link to this item.
                    nodeService.removeAssociation(cmNode, mccPackagesItem, LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);
                }
            }
        }
    }

    /**
     * The setters are called by Spring before afterPropertiesSet, which asserts that every one of
     * these services was given.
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
