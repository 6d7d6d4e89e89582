/*
 * Repository behaviours for civil quality control items. afterPropertiesSet binds, once per class,
 * commit-time handlers for the attachments association being created or about to be removed, then
 * checks the injected services; init separately binds the property update handler. When an item is
 * created, onCreateNode makes a per-item folder under the site's Attachments/Quality control
 * folder, named from the item's datalist id. It then sets the folder's permissions as system and
 * links the folder to the item. Property updates keep week and month from both being set. Removing
 * an attachment link drops the attachment's secondary child links from its folder parent.
 */
package no.quanolia.alfresco.repo.policy;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.activities.LyseActivityService;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;
import org.springframework.util.Assert;

public class CivilQcPolicy extends AbstractPolicy implements NodeServicePolicies.OnCreateNodePolicy,
        NodeServicePolicies.OnCreateAssociationPolicy, NodeServicePolicies.BeforeDeleteAssociationPolicy,
        NodeServicePolicies.OnUpdatePropertiesPolicy {
    private static final Logger LOGGER = Logger.getLogger(CivilQcPolicy.class);

    /**
     * Static and set before binding, so the association behaviours are registered only by the
     * first instance to run afterPropertiesSet.
     */
    private static boolean isInitialized = false;

    private DatalistIDService datalistIDService;
    private LyseActivityService lyseActivityService;
    private SiteService siteService;
    private ProjectService projectService;
    private Behaviour onUpdateProperties;

    /**
     * MessageFormat pattern with the datalist id as {0}. Id 7 gives Qc-7-attachments. Because a
     * number argument is formatted with the default locale's grouping, id 1234 gives
     * Qc-1,234-attachments in an English locale.
     */
    public static final String ATTACHMENT_FOLDER_MESSAGE_KEY = "Qc-{0}-attachments";

    public void init() {
        // Unlike the association bindings, this has no static guard, so each call to init binds
        // the update handler again.
        this.onUpdateProperties = new JavaBehaviour(this, NodeServicePolicies.OnUpdatePropertiesPolicy.QNAME.getLocalName(),
        Behaviour.NotificationFrequency.TRANSACTION_COMMIT);

        // Bind to property update policy for civil quality control node
        policyComponent.bindClassBehaviour(
        		NodeServicePolicies.OnUpdatePropertiesPolicy.QNAME, LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL,
        		this.onUpdateProperties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        if (LOGGER.isTraceEnabled())
            LOGGER.trace("Entered afterPropertiesSet");

        if (!isInitialized) {
            isInitialized = true;

            // Both bindings are limited to the attachments association on quality control items,
            // so other associations of the item do not reach these handlers.
            policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME,
                    LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL,
                    LyseDatalistModel.ASSOC_ATTACHMENTS, new JavaBehaviour(this,
                            NodeServicePolicies.OnCreateAssociationPolicy.QNAME.getLocalName(),
                            Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            policyComponent.bindAssociationBehaviour(NodeServicePolicies.BeforeDeleteAssociationPolicy.QNAME,
                    LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL,
                    LyseDatalistModel.ASSOC_ATTACHMENTS, new JavaBehaviour(this,
                            NodeServicePolicies.BeforeDeleteAssociationPolicy.QNAME.getLocalName(),
                            Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
        }

        // Asserts
        Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
        Assert.notNull(lyseActivityService, "You must provide an instance of LyseActivityService.");
        Assert.notNull(siteService, "You must provide an instance of SiteService.");
        Assert.notNull(projectService, "You must provide an instance of ProjectService.");
    }

    /**
     * {@inheritDoc}
     */
    public void onCreateAssociation(AssociationRef nodeAssocRef) {
        if (LOGGER.isTraceEnabled())
            LOGGER.trace("Association created");

        // The whole association, with the source item and the target attachment, is handed to the
        // inherited moveAttachmentToAttachmentFolder.
        moveAttachmentToAttachmentFolder(nodeAssocRef);
    }

    /**
     * {@inheritDoc}
     *
     * @see org.alfresco.repo.node.NodeServicePolicies.OnCreateNodePolicy#onCreateNode(org.alfresco.service.cmr.repository.ChildAssociationRef)
     */
    @Override
    public void onCreateNode(final ChildAssociationRef childAssocRef) {
        // The chain expects the item to be in a site whose document library already holds
        // Attachments/Quality control; a null site fails at getShortName.
        final SiteInfo site = siteService.getSite(childAssocRef.getChildRef());
        final NodeRef doclib = siteService.getContainer(site.getShortName(), "documentLibrary");
        final NodeRef attachmentsFolder = nodeService.getChildByName(doclib, ContentModel.ASSOC_CONTAINS, "Attachments");
        final NodeRef attachmentContainer = nodeService.getChildByName(attachmentsFolder,
                ContentModel.ASSOC_CONTAINS, "Quality control");
        // The datalist id must already be set when this runs; a null property fails when it is
        // unboxed to int.
        int nextId = (Integer) nodeService.getProperty(childAssocRef.getChildRef(), DatalistIDService.PROP_DATALISTITEM_ID);

        // Create attachment folder
        final NodeRef qcAttachments = nodeService.createNode(
                attachmentContainer,
                ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, MessageFormat.format(
                        ATTACHMENT_FOLDER_MESSAGE_KEY, nextId)),
                ContentModel.TYPE_FOLDER)
                .getChildRef();

        // Set name, title and description
        nodeService.setProperty(qcAttachments, ContentModel.PROP_NAME,
                MessageFormat.format(ATTACHMENT_FOLDER_MESSAGE_KEY, nextId));
        // Name and title both hold the formatted folder name, so id 7 yields Qc-7-attachments for
        // each. The description is a localized message that receives the id as its argument.
        nodeService.setProperty(qcAttachments, ContentModel.PROP_TITLE,
                MessageFormat.format(ATTACHMENT_FOLDER_MESSAGE_KEY, nextId));
        nodeService.setProperty(qcAttachments, ContentModel.PROP_DESCRIPTION,
                I18NUtil.getMessage("civil.qc.attachment-folder-description", nextId));

        nodeService.addAspect(qcAttachments, LyseModel.ASPECT_CIVIL_QC_RELATED, null);

        // Set permissions
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                // The four group lookups and the permission call run with system authority, so
                // they succeed whatever rights the creating user has on the new folder or on the
                // project's groups.
                List<String> contractorGroups = projectService.getContractorGroups(site.getShortName());
                List<String> companyGroups = projectService.getCompanyGroups(site.getShortName());
                String contractorObsGroup = projectService.getContractorObsGroup(site.getShortName());
                String companyObsGroup = projectService.getCompanyObsGroup(site.getShortName());

                projectService.setQcPermissions(qcAttachments,
                        contractorGroups, companyGroups,
                        contractorObsGroup, companyObsGroup);
                return null;
            }
        });

        // Links the item to its new folder once the folder is named, has the aspect and has its
        // permissions set.
        nodeService.createAssociation(childAssocRef.getChildRef(), qcAttachments, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUpdateProperties(NodeRef nodeRef, Map<QName, Serializable> before, Map<QName, Serializable> after) {
        // Week and month are kept apart. A week appearing where none was clears the month to an
        // empty string, and a month becoming non-empty clears the week to null. Example: before
        // {week null, month null}, after {week set} sets month to "". If one update sets both,
        // both branches fire and both end up cleared.
        Object before_month = before.get(LyseModel.PROP_MONTH);
        Object before_week = before.get(LyseModel.PROP_WEEK);
        Object after_month = after.get(LyseModel.PROP_MONTH);
        Object after_week = after.get(LyseModel.PROP_WEEK);

        // Set month value to an empty string
        boolean bWeek = null == before_week && null != after_week;
        // Only the change from null matters; changing an existing week to another value does not
        // touch the month.
        if (bWeek) {
            nodeService.setProperty(nodeRef, LyseModel.PROP_MONTH, "");
            LOGGER.debug("set month value to \"\" on " + nodeRef.getId());
        }

        // Set week value to null
        boolean bMonth = ((null == before_month || before_month.equals("")) && null != after_month && !after_month.equals(""));
        // Month counts as unset when null or empty, which matches the empty string written by the
        // week branch above.
        if (bMonth) {
            nodeService.setProperty(nodeRef, LyseModel.PROP_WEEK, null);
            LOGGER.debug("set week value to null on " + nodeRef.getId());
        }
    }

    /**
     * Before an attachment association is removed, the attachment is detached from its primary
     * parent when that parent is a plain folder; only a secondary link is removed, as removing the
     * primary one would delete the attachment, which RemoveAttachment does once nothing references
     * it. This runs as system because the current user may lack rights on that parent.
     */
    public void beforeDeleteAssociation(AssociationRef nodeAssocRef) {
        final NodeRef attachmentNodeRef = nodeAssocRef.getTargetRef();

        // A target that is already deleted has nothing to detach, so the method does nothing for
        // it.
        if (nodeService.exists(attachmentNodeRef)) {
            final NodeRef parentNodeRef = nodeService.getPrimaryParent(attachmentNodeRef).getParentRef();
            QName type = nodeService.getType(parentNodeRef);
            // All child links of the primary parent are scanned, so every non-primary link from
            // that folder to the attachment is removed, while links from other parents are left
            // alone.
            final List<ChildAssociationRef> assRefs = nodeService.getChildAssocs(parentNodeRef);

            // Parents of any other type are skipped, including subtypes of folder, because the
            // type must equal the folder type exactly.
            if (!assRefs.isEmpty() && type.equals(ContentModel.TYPE_FOLDER)) {
                for (final ChildAssociationRef assRef : assRefs) {
                    if (assRef.getChildRef().equals(attachmentNodeRef) && !assRef.isPrimary())
                        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
                            @Override
                            public Void doWork() throws Exception {
                                nodeService.removeChild(parentNodeRef, assRef.getChildRef());
                                return null;
                            }
                        });
                }
            }
        }

    }

    /**
     * @param datalistIDService
     */
    public void setDatalistIDService(DatalistIDService datalistIDService) {
        this.datalistIDService = datalistIDService;
    }

    /**
     * @param lyseActivityService the lyseActivityService to set
     */
    public void setLyseActivityService(LyseActivityService lyseActivityService) {
        this.lyseActivityService = lyseActivityService;
    }

    /**
     * @param siteService the siteService to set
     */
    public void setSiteService(SiteService siteService) {
        // Used by onCreateNode to find the item's site and its documentLibrary container.
        this.siteService = siteService;
    }

    /**
     * @param projectService the projectService to set
     */
    public void setProjectService(ProjectService projectService) {
        // Used only inside the system-run block of onCreateNode, to read the site's groups and
        // apply the folder permissions.
        this.projectService = projectService;
    }

}
