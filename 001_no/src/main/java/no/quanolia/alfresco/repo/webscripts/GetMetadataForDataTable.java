/*
 * Builds per-item metadata for a data table. executeImpl reads a JSON array of node references
 * from the request body. For each item it asks LyseWorkflowService for the assigned tasks, the
 * responsibles and the share responsibles, and wraps them in a Metadata object. The list goes into
 * the model under "data", in request order. Metadata is an inner class because it wraps tasks
 * using the enclosing instance's serviceRegistry.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.script.ExtendedJscriptWorkflowTask;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class GetMetadataForDataTable extends DeclarativeWebScript {
	private NodeService nodeService;
	private LyseWorkflowService lyseWorkflowService;
	private ServiceRegistry serviceRegistry;

	/**
	 * A read-only holder that the response template reads through its getters.
	 */
	public class Metadata{
		
		public Collection<ExtendedJscriptWorkflowTask> getWorkflowTasks() {
			return workflowTasks;
		}
		public List<Serializable> getResponsibles() {
			return responsibles;
		}
		public List<Serializable> getShareResponsibles() {
			return shareResponsibles;
		}
		public Object getPermissions() {
			return permissions;
		}

		/**
		 * This list is created here and filled by the constructor, so it is never null even when
		 * no tasks are passed.
		 */
		private Collection<ExtendedJscriptWorkflowTask> workflowTasks = new ArrayList<ExtendedJscriptWorkflowTask>();
		private List<Serializable> responsibles;
		private List<Serializable> shareResponsibles;
		private Object permissions;
		
		public Metadata(Collection<WorkflowTask> workflowTasks, List<Serializable> responsibles,
				List<Serializable> shareResponsibles, Object permissions){

			for(WorkflowTask wt : workflowTasks){
				// Each raw task is wrapped in the script-facing task type, using the outer web
				// script's serviceRegistry.
				this.workflowTasks.add(new ExtendedJscriptWorkflowTask(wt, serviceRegistry, null));
			}
			
			this.responsibles = responsibles;
			this.shareResponsibles = shareResponsibles;
			this.permissions = permissions;
		}
	}

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status,
			Cache cache){

		JSONParser jsonParser = new JSONParser();
		Map<String, Object> model = new HashMap<String, Object>();
		List<Metadata> data = new ArrayList<Metadata>();

		try {
			// The body must be a JSON array of node reference strings.
			List<String> refs = (List<String>)jsonParser.parse(req.getContent().getContent());

			for(String ref : refs){
				ref = ref.replaceAll("@.*@", "");
				NodeRef nodeRef = new NodeRef(ref);

				// Permissions are always passed as null here.
				data.add(new Metadata(lyseWorkflowService.getAssignedTasksForDatalistItem(nodeRef, true),
						lyseWorkflowService.getResponsiblesForDatalistItem(nodeRef),
						lyseWorkflowService.getShareResponsiblesForDatalistItem(nodeRef), null));
			}
		} catch (IOException | ParseException e) {
			// I/O and JSON parse errors are rethrown unchecked, so the request fails instead of
			// returning partial data.
			throw new AlfrescoRuntimeException("Failed to parse content!", e);
		}

		model.put("data", data);
		
		return model;
	}

	public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService) {
		this.lyseWorkflowService = lyseWorkflowService;
	}

    /**
	 * Set the node service
	 * 
	 * @param nodeService   the node service
	 */
	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setServiceRegistry(ServiceRegistry serviceRegistry){
		this.serviceRegistry = serviceRegistry;
	}

}
