/*
 * Counts the visible content files under a folder, at any depth, for the node in the nodeRef
 * request parameter. The total is returned as "fileCount". isContainer decides whether counting
 * happens at all, and listDeep walks the tree, using isFile to choose between collecting a child
 * and descending into it.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.model.ForumModel;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class GetNumberOfFilesWebScript extends DeclarativeWebScript {

	private DictionaryService dictionaryService;
	private NodeService nodeService;
	
	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
		
		HashMap<String, Object> result = new HashMap<String,Object>();
        String nodeRefString = req.getParameter("nodeRef");
        
		// A blank parameter, or the literal text "null", gives a null count.
		if(StringUtils.isEmpty(nodeRefString) || "null".equals(nodeRefString)){
			result.put("fileCount", null);
			return result;
		}
		
		NodeRef nodeRef = new NodeRef(nodeRefString);
		List<NodeRef> allFiles = new ArrayList<NodeRef>();
		// Anything that is not a regular folder, including system folders and documents, yields an
		// empty string instead of a number.
		if (isContainer(nodeRef)) {
			listDeep(nodeRef, allFiles);
			// For example, a folder holding two documents and a subfolder with one more gives 3.
			result.put("fileCount", allFiles.size());	
		} else {
			result.put("fileCount", "");
		}

		return result;
	}

	/**
	 * Children that fail isFile are all descended into, so the walk goes through folders and also
	 * through hidden content or forum posts. Only nodes that pass isFile are collected.
	 */
	private void listDeep(NodeRef nodeRef, List<NodeRef> allFiles) {
		List<ChildAssociationRef> childAssocs;
		childAssocs = nodeService.getChildAssocs(nodeRef);

		for (ChildAssociationRef childAssoc : childAssocs) {
			NodeRef childNodeRef = childAssoc.getChildRef();

			if (isFile(childNodeRef)) {
				allFiles.add(childNodeRef);
			} else {
				listDeep(childNodeRef, allFiles);
			}
		}
	}
	
	private boolean isContainer(NodeRef nodeRef) {
		QName type = nodeService.getType(nodeRef);
		// Subtypes of folder count, but system folders and their subtypes are excluded.
		boolean isContainer = dictionaryService.isSubClass(type, ContentModel.TYPE_FOLDER) &&
				!dictionaryService.isSubClass(type, ContentModel.TYPE_SYSTEM_FOLDER);
		return isContainer;
	}
	
	private boolean isFile(NodeRef nodeRef) {
		QName type = nodeService.getType(nodeRef);
		// A file must be content or a subtype of it, must lack the hidden aspect, and must not be
		// exactly a forum post, which keeps comment posts out of the count.
		boolean isFile = dictionaryService.isSubClass(type, ContentModel.TYPE_CONTENT) &&
							!nodeService.hasAspect(nodeRef, ContentModel.ASPECT_HIDDEN) &&
							!ForumModel.TYPE_POST.equals(nodeService.getType(nodeRef));
		return isFile;
	}

	/**
	 * @param dictionaryService the dictionaryService to set
	 */
	public void setDictionaryService(DictionaryService dictionaryService) {
		this.dictionaryService = dictionaryService;
	}
	
	/**
	 * @param nodeService the nodeService to set
	 */
	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}
}
