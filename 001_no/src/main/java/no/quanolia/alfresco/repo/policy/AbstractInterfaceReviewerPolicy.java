package no.quanolia.alfresco.repo.policy;

import java.util.List;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Grants and revokes site consumer and contributor permissions for interface reviewer groups on a
 * CDL item, its review documents, attachments and linked doclib folder.
 */
public abstract class AbstractInterfaceReviewerPolicy extends AbstractPolicy
{
	private static final Logger LOGGER = Logger.getLogger(AbstractInterfaceReviewerPolicy.class);

	protected SiteService siteService;
	protected ProjectService projectService;
	
	public void setSiteService(SiteService siteService) 
	{
		this.siteService = siteService;
	}
	
	public void setProjectService(ProjectService projectService) 
	{
		this.projectService = projectService;
	}

	/**
	 * Dispatches on the type of the newly created association: an interface reviewer, a review
	 * document or an attachment. Other association types are ignored.
	 */
	protected void setInterfacePermissions(AssociationRef createdAssociationRef, QName interfaceAssocQName, QName reviewDocAssocQName) 
	{
		NodeRef cdlNodeRef = createdAssociationRef.getSourceRef();
		//If the type is interface reviewer association, add permissions to the CDL items
		if (interfaceAssocQName.equals(createdAssociationRef.getTypeQName())) 
		{
			if (LOGGER.isTraceEnabled()) {LOGGER.trace("Interface reviewer added, adding interface permissions");}
			NodeRef authorityNodeRef = createdAssociationRef.getTargetRef();
			String authorityName = (String) nodeService.getProperty(authorityNodeRef, ContentModel.PROP_AUTHORITY_NAME);
			// Permissions go to every group returned for the reviewer authority, not only to the
			// authority itself.
			Set<String> authorities = projectService.getAllGroups(authorityName);
			
			//Add site consumer permission to cdl structure
			projectService.setPermissions(cdlNodeRef, authorities, SiteModel.SITE_CONSUMER, true);

			List<AssociationRef> cdlDocRefs = nodeService.getTargetAssocs(cdlNodeRef, reviewDocAssocQName);
			if (cdlDocRefs != null && !cdlDocRefs.isEmpty()) 
			{
				for (AssociationRef cdlDocRef : cdlDocRefs) 
				{
					// add permission to each reviewdocument association
					projectService.setPermissions(cdlDocRef.getTargetRef(), authorities, SiteModel.SITE_CONSUMER, true);
				}
			}

			List<AssociationRef> cdlAttachements = nodeService.getTargetAssocs(cdlNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
			if (cdlAttachements != null && !cdlAttachements.isEmpty()) 
			{
				for (AssociationRef cdlAttachment : cdlAttachements) 
				{
					// add permission to each attachment
					projectService.setPermissions(cdlAttachment.getTargetRef(), authorities, SiteModel.SITE_CONSUMER, true);
				}
			}

			//Find linked doclib folder (only one)
			List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(cdlNodeRef, LyseDatalistModel.ASSOC_LINKED_DOCLIB_FOLDER);
			NodeRef linkedDoclibFolder = null;
			// If several linked folders exist, only the last one in the list receives contributor
			// permission.
			for (AssociationRef assocRef : targetAssocs) 
			{
				linkedDoclibFolder = assocRef.getTargetRef();
			}

			// Add contributor permission to the linked doc library folder
			if (linkedDoclibFolder != null) 
			{
				// Contributor on the folder lets reviewers add files there, while the CDL item and
				// its documents stay consumer-only.
				projectService.setPermissions(linkedDoclibFolder, authorities, SiteModel.SITE_CONTRIBUTOR, true);
			}
		}
		//Else, if it is association between cdl and document, add permission to document
		else if (reviewDocAssocQName.equals(createdAssociationRef.getTypeQName()))
		{
			if (LOGGER.isTraceEnabled()) {LOGGER.trace("CDL document added, adding interface permissions");}
			// The review document's primary parent folder is granted contributor, so the document
			// must have a primary parent.
			NodeRef cdlDocFolder = nodeService.getPrimaryParent(createdAssociationRef.getTargetRef()).getParentRef();

			List<AssociationRef> interfaceReviewersAssocs = nodeService.getTargetAssocs(createdAssociationRef.getSourceRef(), interfaceAssocQName);
			// Only reviewers already attached to the CDL item get access to the new document;
			// reviewers added later are handled by the first branch.
			for (AssociationRef interfaceReviewerAssoc : interfaceReviewersAssocs) 
			{
				String interfaceReviewerAuthName = (String) nodeService.getProperty(interfaceReviewerAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_NAME);
				Set<String> authorities = projectService.getAllGroups(interfaceReviewerAuthName);
				
				//Set consumer permission on cdl document
				projectService.setPermissions(createdAssociationRef.getTargetRef(), authorities, SiteModel.SITE_CONSUMER, true);

				//Set contributor permission to doclib folder containing the cdl document
				projectService.setPermissions(cdlDocFolder, authorities, SiteModel.SITE_CONTRIBUTOR, true);
			}
		}
		else if (LyseDatalistModel.ASSOC_ATTACHMENTS.equals(createdAssociationRef.getTypeQName())) 
		{
			if (LOGGER.isTraceEnabled()) {LOGGER.trace("Review document attachment added, adding interface permissions");}
			NodeRef linkedDoclibFolder = nodeService.getPrimaryParent(createdAssociationRef.getTargetRef()).getParentRef();
			List<AssociationRef> interfaceReviewersAssocs = nodeService.getTargetAssocs(createdAssociationRef.getSourceRef(), interfaceAssocQName);
			for (AssociationRef interfaceReviewerAssoc : interfaceReviewersAssocs) 
			{
				String interfaceReviewerAuthName = (String) nodeService.getProperty(interfaceReviewerAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_NAME);
				Set<String> authorities = projectService.getAllGroups(interfaceReviewerAuthName);
				
				// Set consumer permission on the attachment
				projectService.setPermissions(createdAssociationRef.getTargetRef(), authorities, SiteModel.SITE_CONSUMER, true);

				// Set contributor permission to doclib folder containing the attachment
				projectService.setPermissions(linkedDoclibFolder, authorities, SiteModel.SITE_CONTRIBUTOR, true);
			}
		}
	}

	/**
	 * Only the interface reviewer association removal is handled; removal of documents or
	 * attachments revokes nothing.
	 */
	protected void revokeInterfacePermissionsForAttachedFiles(AssociationRef removedAssociationRef, QName interfaceAssocQName, QName reviewDocAssocQName) 
	{
		NodeRef cdlNodeRef = removedAssociationRef.getSourceRef();
		// Nothing is revoked when the CDL item has already been deleted.
		if (nodeService.exists(cdlNodeRef)) 
		{
			//if type is interface reviewer association, revoke interface permissions
			if (interfaceAssocQName.equals(removedAssociationRef.getTypeQName())) 
			{
				if (LOGGER.isTraceEnabled()) {LOGGER.trace("Interface reviewer removed, revoking all interface permissions for non site members");}
				//Find linked doclib folder
				List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(cdlNodeRef, LyseDatalistModel.ASSOC_LINKED_DOCLIB_FOLDER);
				NodeRef linkedDoclibFolder = null;
				if (!CollectionUtils.isEmpty(targetAssocs))
				{
					// Unlike the grant path, this uses the first linked folder, so the two differ
					// if more than one exists.
					linkedDoclibFolder = targetAssocs.get(0).getTargetRef();
				}

				String authorityName = (String) nodeService.getProperty(removedAssociationRef.getTargetRef(), ContentModel.PROP_AUTHORITY_NAME);
				Set<String> authorities = projectService.getAllGroups(authorityName);
				// Throws if the CDL item is not in a site, because site is then null.
				SiteInfo site = siteService.getSite(cdlNodeRef);
				
				// Revoke interface reviewer permissions for non site members
				for (String authority : authorities) 
				{
					// Non-members lose every permission on the CDL structure, including any not
					// granted by this policy.
					if (!siteService.isMember(site.getShortName(), authority)) 
					{
						//If not site member, remove all permissions from the CDL item
						permissionService.clearPermission(cdlNodeRef, authority);

						//Remove all permission from all review documents related to the CDL program
						List<AssociationRef> cdlDocRefs = nodeService.getTargetAssocs(cdlNodeRef, reviewDocAssocQName);
						if (cdlDocRefs != null && !cdlDocRefs.isEmpty()) 
						{
							for (AssociationRef cdlDocRef : cdlDocRefs) 
							{
								// remove all permissions from each reviewdocument
								permissionService.clearPermission(cdlDocRef.getTargetRef(), authority);
							}
						}

						//Remove all permissions from attached document
						List<AssociationRef> cdlAttachementAssocs = nodeService.getTargetAssocs(cdlNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
						if (cdlAttachementAssocs != null && !cdlAttachementAssocs.isEmpty()) 
						{
							for (AssociationRef cdlAttachment : cdlAttachementAssocs) 
							{
								// remove all permissions from each attachment
								permissionService.clearPermission(cdlAttachment.getTargetRef(), authority);
							}
						}

						//Remove all permission from linked doc library folder
						if (linkedDoclibFolder != null) 
						{
							permissionService.clearPermission(linkedDoclibFolder, authority);
						}
					}
					else 
					{
						//Remove contributor on linked doclib folder
						String membersRole = siteService.getMembersRole(site.getShortName(), authority);
						// Site consumers only lose the extra contributor role on the folder;
						// members with higher roles keep everything.
						if (linkedDoclibFolder != null && SiteModel.SITE_CONSUMER.equals(membersRole)) 
						{
							permissionService.deletePermission(linkedDoclibFolder, authority, SiteModel.SITE_CONTRIBUTOR);
						}
					}
				}
			}
		}
	}
}
