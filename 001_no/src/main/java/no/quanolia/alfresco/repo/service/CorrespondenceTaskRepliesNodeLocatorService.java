package no.quanolia.alfresco.repo.service;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;

/**
 * Custom node locator to place Correspondence List replies in the doclib
 * folder that belongs to the document that is being replied to (or possibly the
 * doclib folder that constitutes the list item).
 */
public class CorrespondenceTaskRepliesNodeLocatorService extends DoclibNamedNodeLocatorService {

	private static final Logger LOG = Logger.getLogger(CorrespondenceTaskRepliesNodeLocatorService.class);

	// The unique name of this node locator.
	public static final String NAME = "correspondence-replies";

	//Postname param
	public static final String PARAM_POSTNAME = "postfix";
	
	/*
	 * Base constructor.
	 */
	public CorrespondenceTaskRepliesNodeLocatorService() {
	}

	private FileFolderService fileFolderService;

	/**
	 * Injected by Spring.
	 * 
	 * @param fileFolderService
	 */
	public void setFileFolderService(FileFolderService fileFolderService) {
		this.fileFolderService = fileFolderService;
	}
	
	/**
	 * Replies go to the replies folder, then a folder named after the item ID, then an optional
	 * postfix subfolder.
	 */
	@Override
	public NodeRef getNode(NodeRef source, Map<String, Serializable> params) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Trying to find doclib container, source=" + source);
		}
		
		QName sourceType = nodeService.getType(source);
		// Workflow nodes are redirected to their related list item; an empty association list
		// throws IndexOutOfBoundsException here.
		if (!LyseDatalistModel.TYPE_CORRESPONDENCE_ITEM.isMatch(sourceType) &&
				!LyseDatalistModel.TYPE_CIVIL_CORRESPONDENCE_ITEM.isMatch(sourceType) &&
				!ContentModel.TYPE_FOLDER.isMatch(sourceType)) {
			List<AssociationRef> assocs = nodeService.getTargetAssocs(source, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
			source = assocs.get(0).getTargetRef();
		}

		NodeRef repliesRef = returnNodeRef(super.getNode(source, params));
		Integer itemId = (Integer) nodeService.getProperty(source, DatalistIDService.PROP_DATALISTITEM_ID );
		// Items without an ID are plain folders, so the replies folder itself is used.
		if (itemId == null) {
			// we are not dealing with a datalistitem, return the replies folder
			return repliesRef;
		}

		// The item ID as a string names the per-item folder, for example item 42 uses folder "42".
		NodeRef actualLocationRef = getOrCreateFolder(repliesRef, itemId.toString());
		
		String containerName = (String) params.get(PARAM_POSTNAME);
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("Doclib: %s, container name: %s", repliesRef, containerName));
		}
		if (null != containerName){
			actualLocationRef = getOrCreateFolder(actualLocationRef, containerName);
		}
		
		actualLocationRef = returnNodeRef(actualLocationRef);
		return actualLocationRef;
	}

	private NodeRef getOrCreateFolder(NodeRef repliesRef, Serializable name) {
		NodeRef specificRepliesFolder = super.getChildByNamePath(repliesRef, (String)name);
		
		// getChildByNamePath returns its starting folder when nothing matches, which signals that
		// the folder has to be created.
		if (repliesRef.equals(specificRepliesFolder)) {
			//no child found - we must create the folder
			specificRepliesFolder = fileFolderService.create(repliesRef, (String)name, ContentModel.TYPE_FOLDER, null).getNodeRef();
		}
		return specificRepliesFolder;
	}

	private NodeRef returnNodeRef(NodeRef actualLocationRef) {
		// A null location falls back to company home so callers always get a node.
		return (null != actualLocationRef) ? actualLocationRef : repositoryHelper.getCompanyHome();
	}
	

	@Override
	public List<ParameterDefinition> getParameterDefinitions() {
		// Null means this locator declares no parameter definitions.
		return null;
	}

	@Override
	public String getName() {
		return NAME;
	}

}
