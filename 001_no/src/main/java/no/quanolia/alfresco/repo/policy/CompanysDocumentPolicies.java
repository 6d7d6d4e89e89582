/*
 * Keeps companys document list items in step with a placeholder file kept in the site's document
 * library. When an item is created, onCreateNode sets its review status to draft, builds a folder
 * for the item that holds a locked, versioned placeholder file, and links both back to the item.
 * Deletion happens in two steps on one thread: beforeDeleteNode runs at once, refuses to delete a
 * placeholder that is still linked, and records the item's linked documents in a thread-local set;
 * onDeleteNode runs at commit and deletes the ones that still exist. Association changes at commit
 * run as system: they update interface reviewer permissions and remove attachments or documents
 * that have been unlinked.
 */
package no.quanolia.alfresco.repo.policy;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import no.quanolia.alfresco.repo.activities.LyseActivityService;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseModel.CompanysDocumentReviewStatus;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies.BeforeDeleteNodePolicy;
import org.alfresco.repo.node.NodeServicePolicies.OnCreateAssociationPolicy;
import org.alfresco.repo.node.NodeServicePolicies.OnCreateNodePolicy;
import org.alfresco.repo.node.NodeServicePolicies.OnDeleteAssociationPolicy;
import org.alfresco.repo.node.NodeServicePolicies.OnDeleteNodePolicy;
import org.alfresco.repo.policy.Behaviour.NotificationFrequency;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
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

/**
 * nodeService, siteService and policyComponent are used but not declared here, so they come from
 * the superclass.
 */
public class CompanysDocumentPolicies extends AbstractInterfaceReviewerPolicy implements OnCreateNodePolicy, InitializingBean, BeforeDeleteNodePolicy, OnDeleteNodePolicy, OnCreateAssociationPolicy, OnDeleteAssociationPolicy
{
	private static final Logger LOGGER = Logger.getLogger(CompanysDocumentPolicies.class);
	
	/**
	 * This flag is static, so the behaviours are bound only once per class loader, even when
	 * Spring builds several instances, and the callbacks stay tied to the first instance.
	 */
	private static boolean isInitialized = false;
	/**
	 * Per thread, because beforeDeleteNode collects the targets and onDeleteNode consumes them on
	 * the same thread. The set is replaced when a new transaction first uses it, so entries do
	 * not carry over to later deletes on the same thread.
	 */
	private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<Set<NodeRef>>();
	
	private WorkflowService workflowService;
	private ContentService contentService;
	private DatalistIDService datalistIDService;
	private VersionService versionService;
	private LyseActivityService lyseActivityService;
	
	/**
	 * Spring calls this after the setters have run.
	 */
	@Override
	public void afterPropertiesSet() throws Exception
	{
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Entered afterPropertiesSet");
		
		if (!isInitialized)
		{
			//Bind policies
			
			policyComponent.bindClassBehaviour(
					BeforeDeleteNodePolicy.QNAME,
					LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST,
					new JavaBehaviour(this, "beforeDeleteNode", NotificationFrequency.FIRST_EVENT));
			
			// This is also bound to the plain content type, so deleting a placeholder file reaches
			// the link check in beforeDeleteNode. FIRST_EVENT runs it at once, while the node and
			// its associations still exist.
			policyComponent.bindClassBehaviour(
					BeforeDeleteNodePolicy.QNAME,
					LyseModel.TYPE_CONTENT,
					new JavaBehaviour(this, "beforeDeleteNode", NotificationFrequency.FIRST_EVENT));
			
			// This is deferred to commit, by which time beforeDeleteNode has recorded every target
			// for the transaction.
			policyComponent.bindClassBehaviour(
					OnDeleteNodePolicy.QNAME,
					LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST,
					new JavaBehaviour(this, "onDeleteNode", NotificationFrequency.TRANSACTION_COMMIT));
			
			//When reviewers are added to or removed from the Interface Reviewers field, update their permissions on the related documents
			policyComponent.bindAssociationBehaviour(
					OnCreateAssociationPolicy.QNAME,
					LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST,
					LyseDatalistModel.ASSOC_COMPANYS_DOCUMENT_INTERFACE_REVIEWERS,
					new JavaBehaviour(this, "onCreateAssociation", NotificationFrequency.TRANSACTION_COMMIT));
			
			policyComponent.bindAssociationBehaviour(
					OnDeleteAssociationPolicy.QNAME,
					LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST,
					LyseDatalistModel.ASSOC_COMPANYS_DOCUMENT_INTERFACE_REVIEWERS,
					new JavaBehaviour(this, "onDeleteAssociation", NotificationFrequency.TRANSACTION_COMMIT));
			
			// This fires when the link made at the end of onCreateNode is created, or when it is
			// later removed.
			policyComponent.bindAssociationBehaviour(
					OnCreateAssociationPolicy.QNAME,
					LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST,
					LyseModel.ASSOC_COMPANY_DOCUMENT,
					new JavaBehaviour(this, "onCreateAssociation", NotificationFrequency.TRANSACTION_COMMIT));
			
			policyComponent.bindAssociationBehaviour(
					OnDeleteAssociationPolicy.QNAME,
					LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST,
					LyseModel.ASSOC_COMPANY_DOCUMENT,
					new JavaBehaviour(this, "onDeleteAssociation", NotificationFrequency.TRANSACTION_COMMIT));
			
			// Removing an attachment link ends in onDeleteAssociation deleting the attachment node
			// itself.
			policyComponent.bindAssociationBehaviour(
					OnCreateAssociationPolicy.QNAME,
					LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST,
					LyseDatalistModel.ASSOC_ATTACHMENTS,
					new JavaBehaviour(this, "onCreateAssociation", NotificationFrequency.TRANSACTION_COMMIT));
			
			policyComponent.bindAssociationBehaviour(
					OnDeleteAssociationPolicy.QNAME,
					LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST,
					LyseDatalistModel.ASSOC_ATTACHMENTS,
					new JavaBehaviour(this, "onDeleteAssociation", NotificationFrequency.TRANSACTION_COMMIT));
			
			isInitialized = true;
		}
		
		// These checks run on every instance, even when the binding above was skipped.
		Assert.notNull(workflowService, "You must provide an instance of WorkflowService.");
		Assert.notNull(contentService, "You must provide an instance of ContentService.");
		Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
	}
	
	/**
	 * The site's document library must already hold Attachments/Companys Documents, because
	 * getChildByName gives null for a missing child and the folder below could not then be
	 * created.
	 */
	@Override
	public void onCreateNode(ChildAssociationRef childAssocRef)
	{
		//Set review status to draft
		nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS, CompanysDocumentReviewStatus.DRAFT.getValue());
		
		//A new companys document has been created, also create the related record and attachments folder.
		nodeService.addAspect(childAssocRef.getChildRef(), LyseModel.ASPECT_REPLICATE_SHORTNAME, null);
		
		SiteInfo site = siteService.getSite(childAssocRef.getChildRef());
		NodeRef doclib = siteService.getContainer(site.getShortName(), SiteService.DOCUMENT_LIBRARY);
		NodeRef attachmentsFolder = nodeService.getChildByName(doclib, ContentModel.ASSOC_CONTAINS, "Attachments");
		NodeRef companysDocumentContainer = nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, "Companys Documents");
		
		//Create attachments folder for the companys document
		String attachmentFolderName = QName.createValidLocalName(String.valueOf((childAssocRef.getChildRef().getId())));
		// The child association local name and cm:name both come from the item's node id, made
		// into a valid local name, so each item gets its own folder.
		NodeRef cdlAttachments = nodeService.createNode(companysDocumentContainer, ContentModel.ASSOC_CONTAINS, QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, attachmentFolderName), ContentModel.TYPE_FOLDER).getChildRef();
		nodeService.setProperty(cdlAttachments, ContentModel.PROP_NAME, attachmentFolderName);
		
		nodeService.addAspect(childAssocRef.getChildRef(), LyseDatalistModel.ASPECT_LINKED_DOCLIB_FOLDER, null);
		// This links the item to its new folder through the linked-doclib-folder aspect added just
		// above.
		nodeService.createAssociation(childAssocRef.getChildRef(), cdlAttachments, LyseDatalistModel.ASSOC_LINKED_DOCLIB_FOLDER);
		
		PropertyMap properties = new PropertyMap();
		// The cast unboxes the datalist id the item must already carry. With id 42 the file is
		// named 42-fileholder.txt and its association local name is 42.
		int nextId = (Integer)nodeService.getProperty(childAssocRef.getChildRef(), DatalistIDService.PROP_DATALISTITEM_ID);
		properties.put(ContentModel.PROP_NAME, (String.valueOf(nextId) + "-fileholder.txt"));
		
		NodeRef companysDocumentNodeRef = nodeService.createNode(cdlAttachments, ContentModel.ASSOC_CONTAINS, QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(String.valueOf(nextId))), ContentModel.TYPE_CONTENT, properties).getChildRef();
		// With update set to true, the text is stored on cm:content when putContent closes the
		// writer.
		ContentWriter contentWriter = contentService.getWriter(companysDocumentNodeRef, ContentModel.PROP_CONTENT, true); 
        contentWriter.setMimetype("text/plain");  
        contentWriter.putContent("This is a placeholder file for a companys document. Use upload new revision in the Companys Document list to update the content");
		
        // beforeDeleteNode checks this aspect to refuse deleting the file while an item still
        // links to it.
        nodeService.addAspect(companysDocumentNodeRef, LyseModel.ASPECT_COMPANY_DOCUMENT_RELATED, null);
        nodeService.addAspect(companysDocumentNodeRef, LyseModel.ASPECT_LOCKED, null);
        
        //Create a version history starting with a minor version
		versionService.createVersion(companysDocumentNodeRef, Collections.singletonMap("versionType", (Serializable)VersionType.MINOR));
		
		// The link is made last, once the file has content, aspects and a first version. Because
		// the item is the source, onCreateAssociation fires at commit and sets reviewer
		// permissions.
		nodeService.createAssociation(childAssocRef.getChildRef(), companysDocumentNodeRef, LyseModel.ASSOC_COMPANY_DOCUMENT);
	}
	
	@Override
	public void beforeDeleteNode(final NodeRef nodeRef)
	{
		// A ThreadLocal outlives a transaction, so the resource bound under this instance marks
		// whether this transaction has already started the set. If the marker is absent, a fresh
		// set replaces anything left over from an earlier delete on this thread.
		if (nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(this) == null)
		{
			nodesToDelete.set(new HashSet<NodeRef>());
			AlfrescoTransactionSupport.bindResource(this, Boolean.TRUE);
		}
		
		// Only content carrying the related aspect is guarded. Any source association means a list
		// item still points at the file, and the exception cancels the whole delete with the
		// message key error.linkedCdl.
		if (LyseModel.TYPE_CONTENT.equals(nodeService.getType(nodeRef)) && nodeService.hasAspect(nodeRef, LyseModel.ASPECT_COMPANY_DOCUMENT_RELATED))
		{
			List<AssociationRef> companyDocumentAssocs = nodeService.getSourceAssocs(nodeRef, LyseModel.ASSOC_COMPANY_DOCUMENT);
			
			if (companyDocumentAssocs != null && !companyDocumentAssocs.isEmpty())
			{
				//The document is linked to a companys document, an exception should be thrown
				LOGGER.warn(AuthenticationUtil.getFullyAuthenticatedUser() + " tried to delete " + nodeService.getProperty(nodeRef, ContentModel.PROP_NAME) + " which is linked to a contractors document record.");
				throw new AlfrescoRuntimeException("error.linkedCdl");
			}
		}
		
		// The targets are only recorded here. They are deleted at commit in onDeleteNode, once the
		// item's own delete has gone through.
		final List<AssociationRef> documents = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_COMPANY_DOCUMENT);
		
		for (final AssociationRef documentAssoc : documents)
		{
			nodesToDelete.get().add(documentAssoc.getTargetRef());
		}
		
		//Add activity when the item is deleted
		if (LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST.equals(nodeService.getType(nodeRef)))
			lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.company-document-deleted", true);
	}
	
	@Override
	public void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived)
	{
    	// This relies on the set that beforeDeleteNode filled on this thread. The exists check
    	// skips documents already removed, for example by onDeleteAssociation when the item's
    	// links went away with it.
    	Iterator<NodeRef> iterator = nodesToDelete.get().iterator();
    	while (iterator.hasNext())
    	{
    		NodeRef nodeRef = iterator.next();
    		if(nodeService.exists(nodeRef))
    		{
    			nodeService.deleteNode(nodeRef);
    		}
    	}
	}
	
	@Override
	public void onDeleteAssociation(final AssociationRef nodeAssocRef)
	{
		// It runs as system so that permission changes and deletions of linked nodes work whatever
		// the current user's rights.
		AuthenticationUtil.runAsSystem(new RunAsWork<Void>()
		{
			@Override
			public Void doWork() throws Exception
			{
				// This is called for each of the three bound association types, not only for
				// changes to the reviewers field.
				revokeInterfacePermissionsForAttachedFiles(nodeAssocRef, LyseDatalistModel.ASSOC_COMPANYS_DOCUMENT_INTERFACE_REVIEWERS, LyseModel.ASSOC_COMPANY_DOCUMENT);
				
				//Handle deleting the removed attachment
				if (LyseDatalistModel.ASSOC_ATTACHMENTS.equals(nodeAssocRef.getTypeQName()))
				{
					NodeRef attachmentNodeRef = nodeAssocRef.getTargetRef();
					
					// The target may already be deleted by the time commit handlers run, so it is
					// deleted only if it still exists.
					if (nodeService.exists(attachmentNodeRef))
						nodeService.deleteNode(attachmentNodeRef);
				}
				
				//Handle deleting the companys document that is related to the companys document list item
				if (LyseModel.ASSOC_COMPANY_DOCUMENT.equals(nodeAssocRef.getTypeQName()))
				{
					NodeRef companyDocNodeRef = nodeAssocRef.getTargetRef();
					
					// Once the link is removed, the placeholder no longer has a source
					// association, so the guard in beforeDeleteNode lets this delete through.
					if (nodeService.exists(companyDocNodeRef))
						nodeService.deleteNode(companyDocNodeRef);
				}
				
				return null;
			}
		});
	}
	
	@Override
	public void onCreateAssociation(final AssociationRef nodeAssocRef)
	{
		// It runs as system for all three bound association types; here only permission setting
		// follows.
		AuthenticationUtil.runAsSystem(new RunAsWork<Void>()
		{
			@Override
			public Void doWork() throws Exception
			{
				setInterfacePermissions(nodeAssocRef, LyseDatalistModel.ASSOC_COMPANYS_DOCUMENT_INTERFACE_REVIEWERS, LyseModel.ASSOC_COMPANY_DOCUMENT);
				
				return null;
			}
		});
	}
	
	/**
	 * This overrides the superclass setter without calling it, so only this class's field gets the
	 * service.
	 */
	@Override
	public void setWorkflowService(WorkflowService workflowService)
	{
		this.workflowService = workflowService;
	}
	
	public void setContentService(ContentService contentService)
	{
		this.contentService = contentService;
	}
	
	public void setDatalistIDService(DatalistIDService datalistIDService)
	{
		this.datalistIDService = datalistIDService;
	}
	
	public void setVersionService(VersionService versionService)
	{
		this.versionService = versionService;
	}
	
	public void setLyseActivityService(LyseActivityService lyseActivityService)
	{
		this.lyseActivityService = lyseActivityService;
	}
	
}
