/*
 * Keeps contract list items paired with a placeholder contract document in the site's document
 * library. When an item is created, onCreateNode sets its review status to draft and, under
 * Attachments/Contract, makes a folder for the item holding a locked, minor-versioned placeholder
 * file. The item is linked to that file by the CDL document association. Deletion happens in two
 * steps on one thread: beforeDeleteNode runs at once, refuses to delete a placeholder still linked
 * from an item, and records the item's linked documents in a thread-local set; onDeleteNode runs
 * at commit and deletes the ones still present.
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
import no.quanolia.alfresco.repo.model.LyseModel.CdlReviewStatus;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies.BeforeDeleteNodePolicy;
import org.alfresco.repo.node.NodeServicePolicies.OnCreateNodePolicy;
import org.alfresco.repo.node.NodeServicePolicies.OnDeleteNodePolicy;
import org.alfresco.repo.policy.Behaviour.NotificationFrequency;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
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
 * nodeService and policyComponent come from AbstractPolicy. This class binds no association
 * behaviours and declares its own siteService.
 */
public class ContractPolicies extends AbstractPolicy implements OnCreateNodePolicy, InitializingBean, BeforeDeleteNodePolicy, OnDeleteNodePolicy
{
	private static final Logger LOGGER = Logger.getLogger(ContractPolicies.class);
	
	/**
	 * This flag is static, so binding happens once per class loader, and the behaviours stay tied
	 * to the first instance built.
	 */
	private static boolean isInitialized = false;
	/**
	 * Same ThreadLocal handoff from beforeDeleteNode to onDeleteNode. It is renewed for each
	 * transaction.
	 */
	private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<Set<NodeRef>>();
	/**
	 * The key is a fixed string, so all instances share one marker per transaction, kept apart
	 * from other classes' markers.
	 */
	private static final String TXN_KEY = ContractPolicies.class.getName() + ".nodesToDelete";
	
	private WorkflowService workflowService;
	private SiteService siteService;
	private ContentService contentService;
	private DatalistIDService datalistIDService;
	private VersionService versionService;
	private LyseActivityService lyseActivityService;
	private ProjectService projectService;
	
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
					LyseDatalistModel.TYPE_CONTRACT_LIST,
					new JavaBehaviour(this, "beforeDeleteNode", NotificationFrequency.FIRST_EVENT));
			
			// Binding to the plain content type lets beforeDeleteNode guard placeholder files as
			// well as list items.
			policyComponent.bindClassBehaviour(
					BeforeDeleteNodePolicy.QNAME,
					LyseModel.TYPE_CONTENT,
					new JavaBehaviour(this, "beforeDeleteNode", NotificationFrequency.FIRST_EVENT));
			
			// This is deferred to commit, so it sees every target that beforeDeleteNode recorded
			// in the transaction.
			policyComponent.bindClassBehaviour(
					OnDeleteNodePolicy.QNAME,
					LyseDatalistModel.TYPE_CONTRACT_LIST,
					new JavaBehaviour(this, "onDeleteNode", NotificationFrequency.TRANSACTION_COMMIT));
			
			isInitialized = true;
		}
		
		// These checks run for every instance, even when binding was skipped.
		Assert.notNull(workflowService, "You must provide an instance of WorkflowService.");
		Assert.notNull(siteService, "You must provide an instance of SiteService.");
		Assert.notNull(contentService, "You must provide an instance of ContentService.");
		Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
		Assert.notNull(projectService, "You must provide an instance of ProjectService.");
	}
	
	/**
	 * The site's document library must already contain Attachments/Contract; otherwise
	 * getChildByName returns null and the folder cannot be created.
	 */
	@Override
	public void onCreateNode(ChildAssociationRef childAssocRef)
	{
		//Set review status to draft
		nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_CDL_REVIEW_STATUS, CdlReviewStatus.DRAFT.getValue());
		
		//A new contract has been created, also create the related contract document
		SiteInfo site = siteService.getSite(childAssocRef.getChildRef());
		NodeRef doclib = siteService.getContainer(site.getShortName(), SiteService.DOCUMENT_LIBRARY);
		NodeRef attachmentsFolder = nodeService.getChildByName(doclib, ContentModel.ASSOC_CONTAINS, "Attachments");
		NodeRef cdlContainer = nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, "Contract");
		
		//Create folder for the contract
		NodeRef cdlParent = nodeService.createNode(cdlContainer, ContentModel.ASSOC_CONTAINS, QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(String.valueOf((childAssocRef.getChildRef().getId())))), ContentModel.TYPE_FOLDER).getChildRef();
				
		PropertyMap properties = new PropertyMap();
		// The item must already carry its datalist id, and the cast unboxes it.
		int nextId = (Integer)nodeService.getProperty(childAssocRef.getChildRef(), DatalistIDService.PROP_DATALISTITEM_ID);
		// nextId + "-fileholder.txt" is already a String, so valueOf returns the same text: id 7
		// gives 7-fileholder.txt.
		properties.put(ContentModel.PROP_NAME, (String.valueOf(nextId +"-fileholder.txt")));
		
		// The association local name is the bare id, for example 7, while cm:name holds the full
		// file name.
		NodeRef cdlDocumentNodeRef = nodeService.createNode(cdlParent, ContentModel.ASSOC_CONTAINS, QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(String.valueOf(nextId))), ContentModel.TYPE_CONTENT, properties).getChildRef();
		// With update set to true, putContent stores the text on cm:content when it closes the
		// writer.
		ContentWriter contentWriter = contentService.getWriter(cdlDocumentNodeRef, ContentModel.PROP_CONTENT, true);
        contentWriter.setMimetype("text/plain");
        contentWriter.putContent("This is a placeholder file for a contract. Use upload new revision in the Contract list to update the content");
		
        // beforeDeleteNode looks for this aspect to block deleting the file while it is linked.
        nodeService.addAspect(cdlDocumentNodeRef, LyseModel.ASPECT_CONTRACT_RELATED, null);
        nodeService.addAspect(cdlDocumentNodeRef, LyseModel.ASPECT_LOCKED, null);
        
        //Create a version history starting with a minor version
		versionService.createVersion(cdlDocumentNodeRef, Collections.singletonMap("versionType", (Serializable)VersionType.MINOR));
		
		// The link is created last, after the content and the first version exist.
		nodeService.createAssociation(childAssocRef.getChildRef(), cdlDocumentNodeRef, LyseModel.ASSOC_CDL_DOCUMENT);
	}
	
	@Override
	public void beforeDeleteNode(final NodeRef nodeRef)
	{
		// The set is replaced when this transaction has no marker yet, so targets from an earlier
		// transaction on this thread are dropped.
		if (nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(TXN_KEY) == null)
		{
			nodesToDelete.set(new HashSet<NodeRef>());
			AlfrescoTransactionSupport.bindResource(TXN_KEY, Boolean.TRUE);
		}
		
		// A linked placeholder must not be removed on its own. The exception cancels the whole
		// delete and carries the key error.linkedCdl.
		if (LyseModel.TYPE_CONTENT.equals(nodeService.getType(nodeRef)) && nodeService.hasAspect(nodeRef, LyseModel.ASPECT_CONTRACT_RELATED))
		{
			List<AssociationRef> cdlAssocs = nodeService.getSourceAssocs(nodeRef, LyseModel.ASSOC_CDL_DOCUMENT);
			
			if (cdlAssocs != null && !cdlAssocs.isEmpty())
			{
				//The document is linked to a contract, an exception should be thrown
				LOGGER.warn(AuthenticationUtil.getFullyAuthenticatedUser() + " tried to delete " + nodeService.getProperty(nodeRef, ContentModel.PROP_NAME) + " which is linked to a contractors document record.");
				throw new AlfrescoRuntimeException("error.linkedCdl");
			}
		}
		
		// For a list item these are its placeholder documents. They are only recorded here and
		// deleted later in onDeleteNode.
		final List<AssociationRef> documents = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_CDL_DOCUMENT);
		
		for (final AssociationRef documentAssoc : documents)
		{
			nodesToDelete.get().add(documentAssoc.getTargetRef());
		}
		
		//Add activity when the item is deleted
		if (LyseDatalistModel.TYPE_CONTRACT_LIST.equals(nodeService.getType(nodeRef)))
			lyseActivityService.addDatalistItemActivity(nodeRef, -1, "no.quanolia.datalist.cdl-contract-deleted", true);
	}
	
	@Override
	public void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived)
	{
    	// Entries already gone are skipped.
    	Iterator<NodeRef> iterator = nodesToDelete.get().iterator();
    	while (iterator.hasNext())
    	{
    		NodeRef nodeRef = iterator.next();
    		if(nodeService.exists(nodeRef))
    		{
    			// By commit the item is already deleted, so the placeholder has no source link
    			// left and the guard in beforeDeleteNode does not stop this delete.
    			nodeService.deleteNode(nodeRef);
    		}
    	}
	}
	
	/**
	 * This overrides the superclass setter without calling it, so only this class's field receives
	 * the service.
	 */
	@Override
	public void setWorkflowService(WorkflowService workflowService)
	{
		this.workflowService = workflowService;
	}
	
	public void setSiteService(SiteService siteService)
	{
		this.siteService = siteService;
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

	public void setProjectService(ProjectService projectService)
	{
		this.projectService = projectService;
	}
	
}
