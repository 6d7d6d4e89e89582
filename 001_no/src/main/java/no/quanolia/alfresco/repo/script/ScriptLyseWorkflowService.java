/*
 * Script extension that exposes the workflow checks and queries of the Lyse workflow service to
 * repository scripts. Arguments come from scripts as ScriptNode or plain values and are unwrapped
 * to NodeRefs before each call. Returned collections are converted with ValueConverter into script
 * arrays in this extension's scope. Tasks are wrapped as ExtendedJscriptWorkflowTask so scripts
 * can also read each task's workflow id.
 */
package no.quanolia.alfresco.repo.script;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.alfresco.repo.jscript.BaseScopableProcessorExtension;
import org.alfresco.repo.jscript.ScriptNode;
import org.alfresco.repo.jscript.ValueConverter;
import org.alfresco.repo.security.permissions.AccessDeniedException;
import org.alfresco.repo.workflow.jscript.JscriptWorkflowTask;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.mozilla.javascript.Scriptable;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class ScriptLyseWorkflowService extends BaseScopableProcessorExtension implements InitializingBean {

	private ServiceRegistry serviceRegistry;
	private LyseWorkflowService lyseWorkflowService;

	/**
	 * Spring calls this after injection; startup fails if either service was not wired, so later
	 * calls can use both without null checks.
	 */
	public void afterPropertiesSet() throws Exception {
        Assert.notNull(serviceRegistry);
        Assert.notNull(lyseWorkflowService);
	}
	
	public boolean canEdit(ScriptNode node){
		return lyseWorkflowService.canEdit(node.getNodeRef());
	}

	public boolean hasDeletePermission(ScriptNode node){
		return lyseWorkflowService.hasDeletePermission(node.getNodeRef());
	}

	public boolean isDraft(ScriptNode node){
		return lyseWorkflowService.isDraft(node.getNodeRef());
	}

	public boolean isMCCCommissioningPackageReady(ScriptNode node){
		return lyseWorkflowService.isMCCCommissioningPackageReady(node.getNodeRef());
	}
	
	public boolean canStartContractWorkflow(ScriptNode node) {
		return lyseWorkflowService.canStartContractWorkflow(node.getNodeRef());
	}
	
	/**
	 * Each task is wrapped with the shared registry and current scope, then the whole list is
	 * converted to one script array; no tasks gives an empty array.
	 */
	public Scriptable getAssignedTasksForDatalist(ScriptNode node, boolean includePooledTasks) {
		Collection<WorkflowTask> tasks = lyseWorkflowService.getAssignedTasksForDatalistItem(node.getNodeRef(), includePooledTasks);

		ArrayList<Serializable> scriptTasks = new ArrayList<Serializable>();
		for (WorkflowTask task : tasks) {
			scriptTasks.add(new ExtendedJscriptWorkflowTask(task, serviceRegistry, getScope()));
		}

		ValueConverter converter = new ValueConverter();

		// A null class name is passed to the converter, so it chooses the script form from the
		// value itself.
		return (Scriptable)converter.convertValueForScript(serviceRegistry, getScope(), null, scriptTasks);
	}

	/**
	 * Same conversion as for data list items, but the tasks are found from a workflow id instead
	 * of a node.
	 */
	public Scriptable getAssignedTasksForWorkflow(String workflowId, boolean includePooledTasks) {
		Collection<WorkflowTask> tasks = lyseWorkflowService.getAssignedTasks(workflowId, includePooledTasks);

		ArrayList<Serializable> scriptTasks = new ArrayList<Serializable>();
		for (WorkflowTask task : tasks) {
			scriptTasks.add(new ExtendedJscriptWorkflowTask(task, serviceRegistry, getScope()));
		}

		ValueConverter converter = new ValueConverter();

		return (Scriptable)converter.convertValueForScript(serviceRegistry, getScope(), null, scriptTasks);
	}

    public Scriptable getResponsiblesForDatalistItem(ScriptNode node){
        // The service already returns a serializable list, so it is converted without any wrapping
        // of its own.
        ArrayList<Serializable> users = lyseWorkflowService.getResponsiblesForDatalistItem(node.getNodeRef());
        ValueConverter converter = new ValueConverter();
        Scriptable scriptUsers = (Scriptable) converter.convertValueForScript(serviceRegistry, getScope(), null, users);
        return scriptUsers;
    }

    public Scriptable getResponsiblesForActionDatalistItem(ScriptNode node){
        ArrayList<Serializable> users = lyseWorkflowService.getResponsiblesForActionDatalistItem(node.getNodeRef());
        ValueConverter converter = new ValueConverter();
        Scriptable scriptUsers = (Scriptable) converter.convertValueForScript(serviceRegistry, getScope(), null, users);
        return scriptUsers;
    }

    public Scriptable getShareResponsiblesForDatalistItem(ScriptNode node){
        ArrayList<Serializable> users = lyseWorkflowService.getShareResponsiblesForDatalistItem(node.getNodeRef());
        ValueConverter converter = new ValueConverter();
        Scriptable scriptUsers = (Scriptable) converter.convertValueForScript(serviceRegistry, getScope(), null, users);
        return scriptUsers;
    }

	/**
	 * Returns null instead of throwing when the caller has no access to the workflow, so scripts
	 * can test the result.
	 */
	public JscriptWorkflowTask getStartTask(String workflowId){
		try{
			WorkflowTask startTask = this.serviceRegistry.getWorkflowService().getStartTask(workflowId);
			return new ExtendedJscriptWorkflowTask(startTask, this.serviceRegistry, getScope());
		}catch(AccessDeniedException ade){
			return null;
		}
	}
	
	public boolean canStartRiskReducingMeasuresWorkflow(ScriptNode node){
        return lyseWorkflowService.canStartRiskReducingMeasuresWorkflow(node.getNodeRef());
    }

    /**
     * Every element of the script array must be a ScriptNode; any other element makes the cast
     * throw a ClassCastException before the service is called.
     */
    public Scriptable nodesWithRunningWorkflowForRole(String roleName, Object[] object) {
        List<NodeRef> nodeRefs = new ArrayList<NodeRef>();
        for (Object node : object) {
            nodeRefs.add(((ScriptNode) node).getNodeRef());
        }
        ArrayList<Serializable> nodes = lyseWorkflowService.nodesWithRunningWorkflowForRole(roleName, nodeRefs);
        ValueConverter converter = new ValueConverter();
        Scriptable scriptNodes = (Scriptable) converter.convertValueForScript(serviceRegistry, getScope(), null, nodes);
        return scriptNodes;
    }

    /**
     * Unwraps the script nodes the same way as nodesWithRunningWorkflowForRole and returns
     * whatever node list the service gives back, as a script array.
     */
    public Scriptable isOwnerOfTasks(String userName, Object[] object) {
        List<NodeRef> nodeRefs = new ArrayList<NodeRef>();
        for (Object node : object) {
            nodeRefs.add(((ScriptNode) node).getNodeRef());
        }
        ArrayList<Serializable> nodes = lyseWorkflowService.isOwnerOfTasks(userName, nodeRefs);
        ValueConverter converter = new ValueConverter();
        Scriptable scriptNodes = (Scriptable) converter.convertValueForScript(serviceRegistry, getScope(), null, nodes);
        return scriptNodes;
    }

    public boolean isOwnerOfTask(ScriptNode nodeRef, String userName) {
        return lyseWorkflowService.isOwnerOfTask(nodeRef.getNodeRef(), userName);
    }

	public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService) {
		this.lyseWorkflowService = lyseWorkflowService;
	}
	
	public void setServiceRegistry(ServiceRegistry serviceRegistry) {
		this.serviceRegistry = serviceRegistry;
	}

}
