/*
 * Marks a comment node as done or not done. It builds the node reference from the URL template
 * variables, adds the document-comment aspect if the node lacks it, reads the JSON request body
 * into a CommentPutBean with Gson, and stores the bean's done flag as the node's is-done property.
 * The aspect check and update happen before the body is read.
 */
package no.quanolia.alfresco.repo.webscripts.document;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.bean.CommentPutBean;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.extensions.surf.util.Content;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class CommentPutWebScript extends DeclarativeWebScript {
	/**
	 * Injected through setNodeService, which must happen before any request is executed.
	 */
	private NodeService nodeService;
	private static Log logger = LogFactory.getLog(CommentPutWebScript.class);

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		NodeRef commentNodeRef = parseRequestForNodeRef(req);
		Content content = req.getContent();
		CommentPutBean putDataObject = null;
		logger.info(commentNodeRef.toString());
		// The aspect is added only once per node, with its document-version property set to an
		// empty string, so later calls skip this block.
		if(!nodeService.hasAspect(commentNodeRef, LyseModel.ASPECT_DOCUMENT_COMMENT_ASPECT)){
			logger.info("Does NOT have Aspect");
			Map<QName, Serializable> documentCommentAspectProperties = new HashMap<QName, Serializable>(1);
			documentCommentAspectProperties.put(LyseModel.PROP_DOCUMENT_COMMENT_DOCUMENT_VERSION, "");
			
			nodeService.addAspect(commentNodeRef, LyseModel.ASPECT_DOCUMENT_COMMENT_ASPECT, documentCommentAspectProperties);
		}
		try {
			String jsonString = content.getContent();
			logger.info("jsonString: "+jsonString);
			Gson gson = new Gson();
			// The anonymous TypeToken subclass records the target type for Gson; for this
			// non-generic bean it is the same as CommentPutBean.class.
			Type commentPutType = new TypeToken<CommentPutBean>() {
			}.getType();
			putDataObject = gson.fromJson(jsonString, commentPutType);
			if(putDataObject.isDone()){
				logger.info("isDone: True");
				
			}else{
				logger.info("isDone: False");
			}
		} catch (IOException e) {
			logger.error(e,e);
		}
		// The property is written after the try block, using the value parsed from the body.
		nodeService.setProperty(commentNodeRef, LyseModel.PROP_DOCUMENT_COMMENT_IS_DONE, putDataObject.isDone());
		// The model map is returned empty.
		return result;	
	}
	
	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}
	
	private NodeRef parseRequestForNodeRef(WebScriptRequest req) {
		Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
		String storeType = templateVars.get("store_type");
		String storeId = templateVars.get("store_id");
		String nodeId = templateVars.get("id");
		StoreRef storeRef = new StoreRef(storeType, storeId);
		return new NodeRef(storeRef, nodeId);
	}

}
