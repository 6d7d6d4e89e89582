/*
 * Lists the names of files that were generated from templates for a data list named in the request
 * URL. The "nodeName" URL template variable is passed to DatalistTemplateService. Each returned
 * node's name is then read through NodeService. The names are returned to the web script's
 * template as a list of single-entry maps under the "result" key. Both services are injected by
 * setters and checked once at startup.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.service.DatalistTemplateService;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

/**
 * A web script that returns the names of the files generated from templates for the given list.
 */
public class GetTemplatesAppliedForListWebScript extends DeclarativeWebScript implements InitializingBean
{   
    private DatalistTemplateService datalistTemplateService;
    private NodeService nodeService;

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache)
    {
        Map<String, Object> result = new HashMap<String, Object>();
        
        Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
        String nodeName = templateVars.get("nodeName");
        List<NodeRef> files = new ArrayList<NodeRef>();
        List<Map<String, String>> rowData = new ArrayList<Map<String, String>>();
        // When the URL has no nodeName, the service is not called, but "result" still holds an
        // empty list so the template always finds the key.
        if(nodeName != null) {
        	files = datalistTemplateService.getGeneratedFilesForList(nodeName);
        	for (NodeRef file : files) {
				Map<String, String> row = new HashMap<String, String>();
				// The cast expects cm:name to be stored as a String; a node without that property
				// yields a null filename.
				row.put("filename", (String)nodeService.getProperty(file, ContentModel.PROP_NAME));
				rowData.add(row);
			}        	
        }
        result.put("result", rowData);
        
        return result;
    }

    /**
     * Spring calls this after the setters, so a missing service fails at startup with
     * IllegalArgumentException instead of a NullPointerException on the first request.
     */
    public void afterPropertiesSet() throws Exception
    {
        Assert.notNull(this.datalistTemplateService, "You must provide an instance of DatalistTemplateService");
        Assert.notNull(this.nodeService, "You must provide an instance of NodeService");
    }
    
    public void setDatalistTemplateService(DatalistTemplateService datalistTemplateService)
    {
        this.datalistTemplateService = datalistTemplateService;
    }

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}
}
