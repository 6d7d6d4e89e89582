/*
 * Base for repository behaviours, holding the services they share through setters. Spring calls
 * afterPropertiesSet after injection, which asserts every service except the dictionary service is
 * set. Subclasses then use its helpers: a null-tolerant before/after property comparison, a
 * system-run update of a property on a workflow's tasks, and the attachment-folder helpers, which
 * unlink, locate or move attachment nodes. A recursive helper strips the undeletable aspect from
 * descendant folders.
 */
package no.quanolia.alfresco.repo.policy;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.service.namespace.QName;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Abstract policy class for building specific behaviours 
 * registered as policies with the Alfresco repository.  
 */
public abstract class AbstractPolicy implements InitializingBean
{
	protected NodeService nodeService;
	protected PermissionService permissionService;
	protected PolicyComponent policyComponent;
	protected BehaviourFilter behaviourFilter;
	protected DictionaryService dictionaryService;
	protected LockService lockService;
	protected LyseNodeUtils lyseNodeUtils;
	protected WorkflowService workflowService;

	public void setPolicyComponent(PolicyComponent policyComponent) 
	{
		this.policyComponent = policyComponent;
	}

	public void setNodeService(NodeService nodeService) 
	{
		this.nodeService = nodeService;
	}
	
	public void setPermissionService(PermissionService permissionService) 
	{
		this.permissionService = permissionService;
	}
	
	public void setBehaviourFilter(BehaviourFilter behaviourFilter) 
	{
		this.behaviourFilter = behaviourFilter;
	}

	public void setDictionaryService(DictionaryService dictionaryService) 
	{
		this.dictionaryService = dictionaryService;
	}
	
	public void setLockService(LockService lockService) 
	{
		this.lockService = lockService;
	}
	
	public void setLyseNodeUtils(LyseNodeUtils lyseNodeUtils) 
	{
		this.lyseNodeUtils = lyseNodeUtils;
	}
	public void setWorkflowService(WorkflowService workflowService) 
	{
		this.workflowService = workflowService;
	}

	/**
	 * Assert.notNull throws IllegalArgumentException, so a missing service fails bean creation
	 * instead of failing later inside a behaviour.
	 */
	public void afterPropertiesSet() throws Exception 
	{
		Assert.notNull(nodeService, "You must provide an instance of NodeService.");
		Assert.notNull(permissionService, "You must provide an instance of PermissionService.");
		Assert.notNull(workflowService, "You must provide an instance of WorkflowService.");
		Assert.notNull(policyComponent, "You must provide an instance of PolicyComponent.");
		Assert.notNull(behaviourFilter, "You must provide an instance of BehaviourFilter.");
		Assert.notNull(lockService, "You must provide an instance of LockService.");
		Assert.notNull(lyseNodeUtils, "You must provide an instance of LyseNodeUtils.");
	}
		
	/**
	 * Determine if the specified property has changed due to the update.
	 * @param propertyToCheck
	 * @param before
	 * @param after
	 * @return true if the property value differs between before and after
	 */
	protected boolean propertyChanged(QName propertyToCheck, Map<QName, Serializable> before, Map<QName, Serializable> after)
	{
		// A missing key and a null value both read as null, so both count as unchanged. Examples:
		// before "a", after absent gives true; before absent, after "b" gives true; both absent
		// gives false.
		Object propertyBefore = before.get(propertyToCheck);
		Object propertyAfter = after.get(propertyToCheck);
		if (propertyBefore != null) {
			return (!propertyBefore.equals(propertyAfter));
		}
		if (propertyAfter != null) {
			return (!propertyAfter.equals(propertyBefore));
		}
		return false;
	}
	
	protected void updateWorkflowProperty(String workflowId, final QName qname, final Serializable value)
	{
		// Selects the tasks of the given process id; each one found is rewritten below.
		WorkflowTaskQuery query = new WorkflowTaskQuery();
		query.setProcessId(workflowId);
		List<WorkflowTask> tasks = workflowService.queryTasks(query, false);
		for(final WorkflowTask	task : tasks)
		{
			// The task's own property map gets the new value, and the whole map is written back,
			// so the other properties are resent as they were read.
			final Map<QName, Serializable> taskProperties=task.getProperties();
			// The update runs as the system user, so it does not depend on the caller's rights
			// over the task.
			AuthenticationUtil.runAsSystem(new RunAsWork<Void>()
			{
				public Void doWork() throws Exception
				{
					taskProperties.put(qname, value);
					workflowService.updateTask(task.getId(), taskProperties, null, null);
					return null;
				};
			});
		}
	}	
	/**
	 * Removes the target of the given association from its parent folder, dropping the undeletable aspect first.
	 * Only a secondary link is removed: removing the primary one would delete the target, which
	 * RemoveAttachment does once nothing references it.
	 * 
	 * @param nodeAssocRef
	 */
	protected void deleteAssociationFromAttachmentFolder(AssociationRef nodeAssocRef) 
	{
		final NodeRef attachmentNodeRef = nodeAssocRef.getTargetRef();
		if (!nodeService.exists(attachmentNodeRef)) {
			return;
		}
		
		// Only the attachment's primary parent is searched for matching child associations.
		final NodeRef parentNodeRef = nodeService.getPrimaryParent(attachmentNodeRef).getParentRef();
		QName type = nodeService.getType(parentNodeRef);
		final List<ChildAssociationRef> assRefs = nodeService.getChildAssocs(parentNodeRef);
		
		// The type check is an exact match, so a parent of a folder subtype is left alone.
		if(!assRefs.isEmpty() && type.equals(ContentModel.TYPE_FOLDER)){
			for(final ChildAssociationRef assRef : assRefs){
				if(assRef.getChildRef().equals(attachmentNodeRef) && !assRef.isPrimary()){
					AuthenticationUtil.runAsSystem(new RunAsWork<Void>() {
						public Void doWork() throws Exception 
						{
							if (nodeService.hasAspect(assRef.getChildRef(), ContentModel.ASPECT_UNDELETABLE)) 
							{
								nodeService.removeAspect(assRef.getChildRef(), ContentModel.ASPECT_UNDELETABLE);
							}
							nodeService.removeChild(parentNodeRef, assRef.getChildRef());
							return null;
						}
					}); 
				}
			}
		}
	}
	
	/**
	 * Returns true if any of the parents of the specified attachment node has an association to the attachment folder.
	 * 
	 * @param targetRef The attachment document
	 * @return True if any of its parents has an association to the attachment folder.  Otherwise, false.
	 */
	protected boolean hasParentWithAttachmentFolderAssoc(NodeRef targetRef)
	{
		// Walks up primary parents until one is the target of an attachment-folder association or
		// the root is reached, where the parent is null. Example: for a document in A/B, where an
		// item links to A, B has no such source, then A does, so the result is true.
		NodeRef primaryParent = nodeService.getPrimaryParent(targetRef).getParentRef();
		if (primaryParent == null) {
			return false;
		}
		List<AssociationRef> sourceAssocs = nodeService.getSourceAssocs(primaryParent, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
		if (CollectionUtils.isNotEmpty(sourceAssocs)) {
			return true;
		}

		return hasParentWithAttachmentFolderAssoc(primaryParent);
	}
	
	/**
	 * Moves the specified attachment from its parent folder to the attachment folder if its parent folders
	 * do not have an association to it.
	 * 
	 * @param nodeAssocRef
	 */
	protected void moveAttachmentToAttachmentFolder(AssociationRef nodeAssocRef) 
	{
		// Nothing moves if an ancestor is already linked as an attachment folder, or if the
		// association's source has no attachment-folder target.
		if (!hasParentWithAttachmentFolderAssoc(nodeAssocRef.getTargetRef())) 
		{
			List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(nodeAssocRef.getSourceRef(), LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
			if (CollectionUtils.isNotEmpty(targetAssocs)) 
			{
				// When several attachment folders are linked, only the first returned one is used.
				final NodeRef attachmentsFolder = targetAssocs.get(0).getTargetRef();
				AuthenticationUtil.runAsSystem(new RunAsWork<Void>() 
				{
					public Void doWork() throws Exception 
					{
						// The node is re-parented under cm:contains, with an association name
						// built from its cm:name and carrying no namespace.
						nodeService.moveNode(nodeAssocRef.getTargetRef(), attachmentsFolder, ContentModel.ASSOC_CONTAINS, QName.createQName((String) nodeService.getProperty(nodeAssocRef.getTargetRef(), ContentModel.PROP_NAME)));
						return null;
					}
				});
			}
		}
	}
	
	/**
	 * Depth-first over every descendant of nodeRef, not nodeRef itself. A descendant loses the
	 * undeletable aspect only if its type is exactly cm:folder, yet content children are still
	 * descended into. It runs with the caller's permissions, with no system block.
	 */
	protected void removeUndeletedAspectFromFolders(NodeRef nodeRef){
		
		List<ChildAssociationRef> children = nodeService.getChildAssocs(nodeRef);
		if(!children.isEmpty()){
			for(ChildAssociationRef child : children){
				if(ContentModel.TYPE_FOLDER.equals(nodeService.getType(child.getChildRef())) && nodeService.hasAspect(child.getChildRef(), ContentModel.ASPECT_UNDELETABLE)){
					nodeService.removeAspect(child.getChildRef(), ContentModel.ASPECT_UNDELETABLE);
				}
				removeUndeletedAspectFromFolders(child.getChildRef());
			}
		}
	}
}
