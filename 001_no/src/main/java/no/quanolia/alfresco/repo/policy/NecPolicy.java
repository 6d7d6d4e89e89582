/*
 * Ties NEC datalist items to a per-item attachments folder inside the site document library. After
 * bean setup, the create and before-delete association behaviours are bound for the attachments
 * association on NEC list items, and they fire at transaction commit. onCreateNode builds a folder
 * named from the item's datalist id, gives the project groups access to it as the system user, and
 * links the item to that folder. Creating an attachments association hands off to
 * moveAttachmentToAttachmentFolder, and removing one detaches the file from a secondary folder
 * parent.
 */
package no.quanolia.alfresco.repo.policy;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.text.MessageFormat;
import java.util.List;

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
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;
import org.springframework.util.Assert;

public class NecPolicy extends AbstractPolicy implements NodeServicePolicies.OnCreateNodePolicy, NodeServicePolicies.OnCreateAssociationPolicy, NodeServicePolicies.BeforeDeleteAssociationPolicy {
	private static final Logger LOGGER = Logger.getLogger(NecPolicy.class);
	/**
	 * Static, so the bindings below are made once per class load even when several beans of this
	 * class are created; later instances skip the binding but still run the null checks after the
	 * block.
	 */
	private static boolean isInitialized = false;
	private DatalistIDService datalistIDService;
	private LyseActivityService lyseActivityService;
	private SiteService siteService;
	private ProjectService projectService;

	@Override
	public void afterPropertiesSet() throws Exception {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Entered afterPropertiesSet");
		}
		if (!isInitialized) {
			isInitialized = true;
			// TRANSACTION_COMMIT queues each call until the transaction commits, so the handler
			// runs after the rest of the transaction's changes.
			this.policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME, LyseDatalistModel.TYPE_NEC_LIST, LyseDatalistModel.ASSOC_ATTACHMENTS, new JavaBehaviour(this, NodeServicePolicies.OnCreateAssociationPolicy.QNAME.getLocalName(),
					Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

			policyComponent.bindAssociationBehaviour(NodeServicePolicies.BeforeDeleteAssociationPolicy.QNAME, LyseDatalistModel.TYPE_NEC_LIST, LyseDatalistModel.ASSOC_ATTACHMENTS, new JavaBehaviour(this, NodeServicePolicies.BeforeDeleteAssociationPolicy.QNAME.getLocalName(),
					Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
		}
		// Assert.notNull throws IllegalArgumentException with the given message, so a missing
		// injection makes bean startup fail here.
		Assert.notNull(this.datalistIDService, "You must provide an instance of DatalistIDService.");
		Assert.notNull(this.lyseActivityService, "You must provide an instance of LyseActivityService.");
		Assert.notNull(this.siteService, "You must provide an instance of SiteService.");
		Assert.notNull(this.projectService, "You must provide an instance of ProjectService.");

	}

	@Override
	public void onCreateAssociation(final AssociationRef nodeAssocRef) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Association created");
		}

		moveAttachmentToAttachmentFolder(nodeAssocRef);

	}

	/**
	 * MessageFormat pattern whose {0} takes the datalist item id, so id 7 gives NEC-7-attachments.
	 * Numbers go through locale number formatting, so 1234 gives NEC-1,234-attachments under an
	 * English locale.
	 */
	public static final String ATTACHMENT_FOLDER_MESSAGE_KEY = "NEC-{0}-attachments";

	@Override
	public void onCreateNode(ChildAssociationRef childAssocRef) {

		// The new item must lie in a site whose documentLibrary contains an Attachments folder,
		// which in turn holds a Natural environment control folder. Each lookup uses the result of
		// the one before it.
		final SiteInfo site = siteService.getSite(childAssocRef.getChildRef());

		final NodeRef doclib = siteService.getContainer(site.getShortName(), "documentLibrary");
		final NodeRef attachmentsFolder = nodeService.getChildByName(doclib, ContentModel.ASSOC_CONTAINS, "Attachments");
		final NodeRef attachmentContainer = nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, "Natural environment control");

		// The cast and unboxing to int require the datalist item id property to be set on the item
		// already, as an Integer.
		final int nextId = (Integer) nodeService.getProperty(childAssocRef.getChildRef(), DatalistIDService.PROP_DATALISTITEM_ID);
		// The association QName uses the content model namespace and the same formatted text as
		// cm:name below, so both read, for example, NEC-7-attachments.
		final NodeRef necAttachments = nodeService.createNode(attachmentContainer, ContentModel.ASSOC_CONTAINS, QName.createQName("http://www.alfresco.org/model/content/1.0", MessageFormat.format(ATTACHMENT_FOLDER_MESSAGE_KEY, nextId)),
				ContentModel.TYPE_FOLDER).getChildRef();

		nodeService.setProperty(necAttachments, ContentModel.PROP_NAME, MessageFormat.format(ATTACHMENT_FOLDER_MESSAGE_KEY, nextId));
		nodeService.setProperty(necAttachments, ContentModel.PROP_TITLE, MessageFormat.format(ATTACHMENT_FOLDER_MESSAGE_KEY, nextId));
		// The description is the hse.nec.attachment-folder-description message with the id as its
		// only argument, resolved in the current thread's locale.
		nodeService.setProperty(necAttachments, ContentModel.PROP_DESCRIPTION, I18NUtil.getMessage("hse.nec.attachment-folder-description", new Object[]{nextId}));
		nodeService.addAspect(necAttachments, LyseModel.ASPECT_HSE_NEC_RELATED, null);

		// Group lookup and setNecPermissions run as the system user, so the permissions of the
		// user creating the item do not limit them.
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {

			@Override
			public Void doWork() throws Exception {
				List<String> contractorGroups = projectService.getContractorGroups(site.getShortName());
				List<String> companyGroups = projectService.getCompanyGroups(site.getShortName());
				String contractorObsGroup = projectService.getContractorObsGroup(site.getShortName());
				String companyObsGroup = projectService.getCompanyObsGroup(site.getShortName());
				projectService.setNecPermissions(necAttachments, contractorGroups, companyGroups, contractorObsGroup, companyObsGroup);
				return null;
			}
		});

		// The item is linked to its folder only after the folder has been named, marked with the
		// aspect and given its permissions.
		nodeService.createAssociation(childAssocRef.getChildRef(), necAttachments, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
	}

	@Override
	public void beforeDeleteAssociation(AssociationRef nodeAssocRef) {
		NodeRef attachmentNodeRef = nodeAssocRef.getTargetRef();
		// If the attachment node no longer exists, there is no parent association to detach.
		if (!nodeService.exists(attachmentNodeRef)) {
			return;
		}

		// Acts only when the attachment's primary parent is a plain folder. The loop removes just
		// a secondary child association that points at the attachment: removing the primary one
		// would delete the attachment, which RemoveAttachment does once nothing references it.
		final NodeRef parentNodeRef = nodeService.getPrimaryParent(attachmentNodeRef).getParentRef();
		QName type = nodeService.getType(parentNodeRef);

		List<ChildAssociationRef> assRefs = nodeService.getChildAssocs(parentNodeRef);
		if (!assRefs.isEmpty() && type.equals(ContentModel.TYPE_FOLDER)) {
			// The child list is read once before any removal, so the removals do not change what
			// this loop walks over.
			for (final ChildAssociationRef assRef : assRefs) {
				if (assRef.getChildRef().equals(attachmentNodeRef) && !assRef.isPrimary()) {
					// Removal runs as the system user, so the current user's rights on the parent
					// folder do not block it.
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
}
