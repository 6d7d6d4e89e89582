/*
 * Declares operations that work between Activiti tasks or executions and the Alfresco repository:
 * reading and writing process variables keyed by QName, converting between String-keyed workflow
 * property maps and QName-keyed repository property maps, copying data onto data list nodes, and
 * locking or unlocking nodes singly or as lists.
 */
package no.quanolia.alfresco.workflow.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.VariableScope;
import org.alfresco.repo.workflow.WorkflowQNameConverter;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface LyseWorkflowUtil {
	
	ServiceRegistry getServiceRegistry();
	
	Object getAlfrescoContextBean(String name);
	
	ActivitiScriptNodeList getDatalistContentAssocAsScriptNodeList(NodeRef datalist, Collection<QName> contentQName);
	
	WorkflowQNameConverter getWorkflowQNameConverter();
	
	/**
	 * Both the result parameter and the return value are QName-keyed maps, so a returned map can
	 * be passed into the next call, one property key at a time.
	 */
	Map<QName, Serializable> taskPropertyToMap(Map<String, Object> wfProperties, Map<QName, Serializable> result, QName propertyQNameKey);
	
	/**
	 * Works in the opposite direction to taskPropertyToMap, from QName-keyed data list properties
	 * into a String-keyed workflow map, with the node reference given as a String.
	 */
	Map<String, Object> mapPropertiesToTaskMap(Map<QName, Serializable> dataListProperties, Map<String, Object> wfProperties, String nodeRef);
	
	Serializable getPropertyValueFromMap(QName key, Map<String, Object> properties);
	
	Object getTaskVar(DelegateTask task, QName variable);
	
	Object getTaskVarAssocAdded(DelegateTask task, QName variable);
	
	Object getTaskVarAssocRemoved(DelegateTask task, QName variable);
	
	Object getExecutionVar(DelegateExecution execution, QName variable);
	
	void setExecutionVar(DelegateExecution execution, QName variable, Object value);
	
	void setTaskVar(DelegateTask task, QName variable, Object value);
	
	void copyTaskVariablesToExecutionScope(DelegateTask task);
	
	Map<QName, Serializable> copyWfPropertiesToCmProperites(DelegateExecution execution, Map<QName, QName> wfPropertiesToCopy);
	
	NodeRef getNodeRef(DelegateExecution execution, QName variable);
	
	void logVariables(DelegateTask task);
	
	/**
	 * Takes a VariableScope, which both DelegateTask and DelegateExecution extend, so either can
	 * be passed.
	 */
	void updateDatalist(VariableScope execution, NodeRef targetNode, Collection<QName> targetAssociationQName, Collection<QName> sourceAssociationQName);
	
	void copyAspectProperties(DelegateTask task, NodeRef targetNode, QName aspectProperty);
	
	/**
	 * Both take a VariableScope and a QName; this one yields script nodes, while getNodeArrayList
	 * yields plain NodeRefs.
	 */
	ActivitiScriptNodeList getNodeList(VariableScope execution, QName variable);
	
	ArrayList<NodeRef> getNodeArrayList(VariableScope execution, QName variable);
	
	/**
	 * Each lock and unlock has overloads for the script node wrapper and for a raw NodeRef.
	 */
	void lockNode(ActivitiScriptNode node);
	
	void lockNode(NodeRef nodeRef);
	
	void unlockNode(ActivitiScriptNode node);
	
	void unlockNode(NodeRef nodeRef);
	
	void lockNodes(ActivitiScriptNodeList nodes);
	
	void unlockNodes(ActivitiScriptNodeList nodes);
	
	void setCandidates(DelegateTask task);
	
}
