/*
 * Takes a JSON body listing datalist item nodes and, for each one, either closes the item or
 * starts a workflow on it. Items of seven datalist types whose purpose is INFO only get their
 * status or review status set to CLOSED. Every other item gets a workflow through
 * LyseWorkflowService, optionally starting at the named firstUserTask, and its workflow id,
 * nodeRef and currently assigned tasks are gathered into a JSON array. That array is serialised
 * into the "workflows" entry of the model; requests that are not application/json produce an empty
 * model.
 */
package no.quanolia.alfresco.repo.webscripts.workflow;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.workflow.WorkflowException;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

/**
 * Start workflow for multiple nodes.
 * 
 */
public class StartWorkflowWebScript extends DeclarativeWebScript implements InitializingBean
{
    private static final Logger LOG = Logger.getLogger(StartWorkflowWebScript.class);
    
    /**
     * Both services are injected by Spring and checked in afterPropertiesSet.
     */
    private LyseWorkflowService lyseWorkflowService;
    private NodeService nodeService;

    @Override
    public Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        // Stays empty unless a JSON body is processed; it then holds one key, "workflows", whose
        // value is a JSON string.
        HashMap<String, Object> result = new HashMap<String, Object>(1);
        
        if (LOG.isTraceEnabled()) 
        {
            LOG.trace("Entering executeImpl");
        }
        
        String contentType = req.getContentType();
        // Parameters after ';' are cut off, e.g. "application/json; charset=UTF-8" becomes
        // "application/json", so that the exact comparison below can match.
        if (contentType != null && contentType.indexOf(';') != -1) 
        {
        	contentType = contentType.substring(0, contentType.indexOf(';'));
        }
        
        // The comparison is case-sensitive; any other or missing content type skips all processing
        // and returns the empty model.
        if ("application/json".equals(contentType)) 
        {
            JSONParser parser = new JSONParser();
            try 
            {
                // The body must be a JSON object with a "nodes" array of objects; "firstUserTask"
                // may be absent, which selects the single-argument start below.
                JSONObject jsonObject = (JSONObject)parser.parse(req.getContent().getContent());
                JSONArray nodes = (JSONArray)jsonObject.get("nodes");
                String firstUserTask = (String)jsonObject.get("firstUserTask");
                JSONArray workflows = new JSONArray();
                
                for (@SuppressWarnings("unchecked")
				Iterator<JSONObject> it = nodes.iterator(); it.hasNext(); )
                {
                    JSONObject obj = it.next();
                    String nodeRefString = (String)obj.get("nodeRef");
                    // Entries without a nodeRef are skipped and produce no entry in the output.
                    if (nodeRefString != null) 
                    {
                        // The string must be in full NodeRef form, with store protocol, store id
                        // and node id.
                        NodeRef datalistNodeRef = new NodeRef(nodeRefString);
                        
                        // The branches are tried in order and at most one applies. An INFO-purpose
                        // item of a listed type is closed instead of getting a workflow, and it
                        // does not appear in the returned workflows array.
                        if(LyseDatalistModel.TYPE_ISSUE_LIST.isMatch(this.nodeService.getType(datalistNodeRef)) && 
                    			LyseDatalistModel.IssuePurpose.INFO.getValue().equals(this.nodeService.getProperty(datalistNodeRef, LyseDatalistModel.PROP_ISSUE_PURPOSE)))
                    	{
                    		this.nodeService.setProperty(datalistNodeRef, LyseDatalistModel.PROP_ISSUE_STATUS, LyseDatalistModel.IssueStatus.CLOSED.getValue());
                    	}
                        else if(LyseDatalistModel.TYPE_INTERFACE_ACTION.isMatch(this.nodeService.getType(datalistNodeRef)) && 
                    			LyseDatalistModel.IssuePurpose.INFO.getValue().equals(this.nodeService.getProperty(datalistNodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_PURPOSE)))
                    	{
                    		this.nodeService.setProperty(datalistNodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_STATUS, LyseDatalistModel.IssueStatus.CLOSED.getValue());
                    	}
                        else if(LyseDatalistModel.TYPE_HSE_ACTION_LIST.isMatch(this.nodeService.getType(datalistNodeRef)) && 
                    			LyseModel.HseActionPurpose.INFO.getValue().equals(this.nodeService.getProperty(datalistNodeRef, LyseModel.PROP_HSE_ACTION_PURPOSE)))
                    	{
                    		this.nodeService.setProperty(datalistNodeRef, LyseModel.PROP_HSE_ACTION_REVIEW_STATUS, LyseModel.HseActionReviewStatus.CLOSED.getValue());
                    	}
                        else if(LyseDatalistModel.TYPE_CIVIL_ACTION.isMatch(this.nodeService.getType(datalistNodeRef)) && 
                    			LyseModel.CivilActionPurpose.INFO.getValue().equals(this.nodeService.getProperty(datalistNodeRef, LyseModel.PROP_CIVIL_ACTION_PURPOSE)))
                    	{
                    		this.nodeService.setProperty(datalistNodeRef, LyseModel.PROP_CIVIL_ACTION_REVIEW_STATUS, LyseModel.CivilActionReviewStatus.CLOSED.getValue());
                    	}
                        else if(LyseDatalistModel.TYPE_MCC_ACTION_LIST.isMatch(this.nodeService.getType(datalistNodeRef)) && 
                    			LyseModel.MccActionPurpose.INFO.getValue().equals(this.nodeService.getProperty(datalistNodeRef, LyseModel.PROP_MCC_ACTION_PURPOSE)))
                    	{
                    		this.nodeService.setProperty(datalistNodeRef, LyseModel.PROP_MCC_ACTION_REVIEW_STATUS, LyseModel.MccActionReviewStatus.CLOSED.getValue());
                    	}
                        else if(LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST.isMatch(this.nodeService.getType(datalistNodeRef)) && 
                    			LyseModel.ActionWithProjectPurpose.INFO.getValue().equals(this.nodeService.getProperty(datalistNodeRef, LyseModel.PROP_ACTION_WITH_PROJECT_PURPOSE)))
                    	{
                    		this.nodeService.setProperty(datalistNodeRef, LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS, LyseModel.ActionWithProjectReviewStatus.CLOSED.getValue());
                    	}
                        else if(LyseDatalistModel.TYPE_SITE_QUERY_LIST.isMatch(this.nodeService.getType(datalistNodeRef)) && 
                    			LyseModel.SiteQueryPurpose.INFO.getValue().equals(this.nodeService.getProperty(datalistNodeRef, LyseModel.PROP_SITE_QUERY_PURPOSE)))
                    	{
                    		this.nodeService.setProperty(datalistNodeRef, LyseModel.PROP_SITE_QUERY_STATUS, LyseModel.SiteQueryStatus.CLOSED.getValue());
                    	}
                        else
                        {
	                        // Reached for every item that is none of the seven types, or whose
	                        // purpose is not INFO.
	                        String workflowId = null;
	                        // A firstUserTask in the body applies to every item alike; without it,
	                        // the service's other overload is used.
	                        if(firstUserTask != null)
	                        {
	                            workflowId = this.lyseWorkflowService.startWorkflow(datalistNodeRef, firstUserTask);
	                        }
	                        else
	                        {
	                            workflowId = this.lyseWorkflowService.startWorkflow(datalistNodeRef);
	                        }
	                        
                        
							// The map is added to the array before its tasks are filled in; since
							// both hold references, the later puts still appear in the serialised
							// output.
							HashMap<String, Object> workflow = new HashMap<String, Object>(1);
                        	workflow.put("workflowId", workflowId);
                        	workflow.put("nodeRef", nodeRefString);
                        	workflows.add(workflow);
                        	
                        	// Tasks are read right after the start, so the response lists what is
                        	// assigned for the item at that point; how the true flag is used is up
                        	// to LyseWorkflowService.
                        	Collection<WorkflowTask> currentTasks = this.lyseWorkflowService.getAssignedTasksForDatalistItem(datalistNodeRef, true);
                        	JSONArray tasks = new JSONArray();
                        	workflow.put("tasks", tasks);
                        	for(WorkflowTask currentTask : currentTasks) 
                        	{
                        		// Each task entry carries its id, name and title; an item with no
                        		// assigned tasks gets an empty tasks array.
                        		HashMap<String, Object> task = new HashMap<String, Object>(1);
                        		tasks.add(task);
                        		task.put("taskId", currentTask.getId());
                        		task.put("taskName", currentTask.getName());
                        		task.put("taskTitle", currentTask.getTitle());
                        	}
                    	}
                    }
                }
                
                // json-simple writes the nested HashMaps and arrays as JSON objects and arrays, so
                // the model holds finished text rather than objects.
                result.put("workflows", workflows.toJSONString());
            } 
            catch (IOException e) 
            {
                // A failure to read the request body maps to HTTP 500.
                throw new WebScriptException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "error.workflow", e);
            } 
            catch (ParseException e) 
            {
                // Malformed JSON is the caller's error and maps to HTTP 400.
                throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "error.parsing", e);
            } 
            catch (WorkflowException e) 
            {
                // A workflow failure aborts the loop; since the exception replaces the result, no
                // workflows are reported, not even those started before it.
                throw new WebScriptException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "error.workflow", e);
            }
        }
        
        return result;
    }

    public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService) {
        this.lyseWorkflowService = lyseWorkflowService;
    }

    /**
     * Spring calls this after the setters; a missing service fails the bean at startup rather than
     * partway through a request.
     */
    @Override
    public void afterPropertiesSet() throws Exception 
    {
        Assert.notNull(this.lyseWorkflowService);
        Assert.notNull(this.nodeService);
    }

    /**
     * Injected by Spring; afterPropertiesSet requires it to be set.
     */
    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }
}
