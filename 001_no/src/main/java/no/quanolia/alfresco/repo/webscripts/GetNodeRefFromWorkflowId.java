/*
 * Finds the node that a workflow id belongs to, by searching three workflow-id properties through
 * an Alfresco full-text query. It returns that node's reference and its current workflow-id
 * property. A blank id yields a null "nodeRef", and no match yields a 404.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.SearchParameters;
import org.alfresco.service.cmr.search.SearchService;
import org.apache.commons.lang.StringUtils;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class GetNodeRefFromWorkflowId extends DeclarativeWebScript{

	private SearchService searchService;
	private NodeService nodeService;
	
	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
		Map<String, Object> model = new HashMap<String, Object>();
		
		Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
		String workflowId = templateVars.get("workflowId");
		
		// An empty id, or the literal text "null", gives a model whose "nodeRef" is null and which
		// has no "isActive" key.
		if(StringUtils.isEmpty(workflowId) || "null".equals(workflowId)){
			model.put("nodeRef",null);
			return model;
		}

		SearchParameters sp = new SearchParameters();
        sp.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
		sp.setLanguage(SearchService.LANGUAGE_FTS_ALFRESCO);		
        // Quote the id so it is matched as a single term value
        String quotedWorkflowId = "\"" + workflowId.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        // The "=" prefix asks for an exact match on each property, and the colon in each property
        // name is escaped so it is not read as the field separator. A node matches if the id is
        // its current id or appears in either history property.
        String query = "=lysedl\\:workflowId:"+quotedWorkflowId+
        		" OR =lyse\\:shareHistoryWorkflowIds:"+quotedWorkflowId+
        		" OR =lysedl\\:historicalWorkflowIds:"+quotedWorkflowId;
        sp.setQuery(query);
        ResultSet results = searchService.query(sp);
        try {

        if (results.length() > 0) {
            // Only the first hit is used; if several nodes match, which one comes first depends on
            // the search result order.
            String nodeRef = results.getNodeRef(0).toString();
            model.put("nodeRef",nodeRef);
            // "isActive" holds the node's current workflow-id value, which can differ from the
            // requested id, or be null, when the match came from a history property.
            model.put("isActive",nodeService.getProperty(new NodeRef(nodeRef), LyseDatalistModel.PROP_WORKFLOW_ID));
            return model;
        } else {
            throw new WebScriptException(404, "We couldn't find your item with workflow ID: " + workflowId + ". Sorry :(");
        }
        } finally {
            // The result set is closed on every path, including the 404 thrown above.
            results.close();
        }
	}
	
	/**
	 * @param searchService the searchService to set
	 */
	public void setSearchService(SearchService searchService)  {
		this.searchService = searchService;
	}
	
	/**
	 * @param nodeService the nodeService to set
	 */
	public void setNodeService(NodeService nodeService)  {
		this.nodeService = nodeService;
	}
	
		
}
