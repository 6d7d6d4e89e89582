/*
 * Helpers that Activiti workflow delegates in an Alfresco repository use to move values between
 * process or task variables and repository nodes. Most variable access turns a QName into a
 * variable name through one cached WorkflowQNameConverter, which is built from the namespace
 * service that getServiceRegistry takes from the active process engine configuration. For that
 * reason most methods only work while an Activiti context is active. Node-facing methods read and
 * write properties and associations through NodeService. lockNode and unlockNode toggle a marker
 * aspect with auditable behaviour suspended, and setCandidates turns the related datalist item's
 * responsible users and groups into an assignee or candidates.
 */
package no.quanolia.alfresco.workflow.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.utils.ApplicationContextHolder;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.VariableScope;
import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.activiti.engine.impl.context.Context;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowQNameConverter;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.dictionary.AspectDefinition;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * Holds no per-instance state; the only shared state is the two static fields below, so every
 * instance sees the same converter.
 */
public class LyseWorkflowUtilImpl implements LyseWorkflowUtil
{
	/**
	 * Assigned by getInstance; getDatalistContentAssocAsScriptNodeList reads it directly rather
	 * than through this.
	 */
	private static LyseWorkflowUtil instance = null;
	/**
	 * Created on the first getWorkflowQNameConverter call from the namespace service of the engine
	 * active at that moment, then reused by all later calls.
	 */
	private static WorkflowQNameConverter qNameConverter = null;
	
	
	private static final Logger logger = Logger.getLogger(LyseWorkflowUtilImpl.class);
	
	
	/**
	 * Simple lazily created singleton that returns the shared instance of this class
	 */
	public static LyseWorkflowUtil getInstance()
	{
		if (instance == null) instance = new LyseWorkflowUtilImpl();
		return instance;
	}
	
	/**
	 * Flattens the targets of every given association into one list, in association order and then
	 * in target order. Null associations yields null, and an empty collection yields an empty
	 * list.
	 */
	@Override
	public ActivitiScriptNodeList getDatalistContentAssocAsScriptNodeList(NodeRef nodeRef, Collection<QName> associations)
	{
		NodeService nodeService = getServiceRegistry().getNodeService();
		ActivitiScriptNodeList result = null;
		if (associations != null)
		{
			result = new ActivitiScriptNodeList();
			for (QName association: associations)
			{
				List<AssociationRef> associationRefs = nodeService.getTargetAssocs(nodeRef, association);
				Collection<NodeRef> nodeRefs = new ArrayList<NodeRef>(associationRefs.size());
				for (AssociationRef associationRef: associationRefs)
				{
					ActivitiScriptNode node = new ActivitiScriptNode(associationRef.getTargetRef(), instance.getServiceRegistry());
					result.add(node);
				}
				if (logger.isTraceEnabled()) logger.trace(String.format("copyFromDatalist: association %s: %s", association, nodeRefs));
			}
		}
		return result;
	}
	
	/**
	 * This helper method gets the ServiceRegistry from the Activiti ProcessEngineConfiguration
	 * @return The current service registry
	 */
    @Override
    public ServiceRegistry getServiceRegistry()
    {
    	// Context returns the configuration of the Activiti command currently running on this
    	// thread, so this throws IllegalStateException when called outside engine execution.
    	ProcessEngineConfigurationImpl config = Context.getProcessEngineConfiguration();
    	if (config != null)
    	{
    		// The registry must be registered under the bean name "services" in the engine's beans
    		// map; if it is missing, a RuntimeException is raised instead of returning null.
    		ServiceRegistry registry = (ServiceRegistry)config.getBeans().get("services");
    		if (registry == null)
    		{
    			throw new RuntimeException("services not present in ProcessEngineConfiguration beans.");
    		}
    		return registry;
    	}    	
    	throw new IllegalStateException("No ProcessEngineConfiguration found in active context");
    }

	@Override
	public Object getAlfrescoContextBean(String beanName) {
		// Uses the Spring context kept by ApplicationContextHolder rather than the engine beans,
		// so it does not need an Activiti context; getBean throws if the name is unknown.
		ApplicationContext applicationContext = ApplicationContextHolder.getApplicationContext();
		return applicationContext.getBean(beanName);
	}

	@Override
	public WorkflowQNameConverter getWorkflowQNameConverter() 
	{
		if ( qNameConverter == null )
			qNameConverter = new WorkflowQNameConverter(getServiceRegistry().getNamespaceService());
		return qNameConverter;
	}

	@Override
	public Map<QName, Serializable> taskPropertyToMap(Map<String, Object> sourceMap, Map<QName, Serializable> targetMap, QName property) 
	{
		// The converter maps a prefixed QName to the underscore form used for variables, for
		// example lysewf:foo to "lysewf_foo". An absent key puts null into targetMap, which is
		// mutated and also returned.
		targetMap.put(property, (Serializable)sourceMap.get(getWorkflowQNameConverter().mapQNameToName(property)));
		return targetMap;
	}

	@Override
	public Map<String, Object> mapPropertiesToTaskMap (Map<QName, Serializable> sourceMap, Map<String, Object> targetMap, String property) 
	{
		// Reverse direction of taskPropertyToMap: the variable name is turned back into a QName to
		// look up sourceMap.
		targetMap.put(property, sourceMap.get(getWorkflowQNameConverter().mapNameToQName(property)));
		return targetMap;
	}
	
	@Override
	public Serializable getPropertyValueFromMap(QName property, Map<String, Object> sourceMap) 
	{
		Serializable propertyValue = (Serializable)sourceMap.get(getWorkflowQNameConverter().mapQNameToName(property));
		return propertyValue;
	}
	
	@Override
	public Object getTaskVar(DelegateTask task, QName qname)
	{
		// task.getVariable falls back from task-local variables to the execution scope, so this
		// finds values set at either level.
		return task.getVariable(getWorkflowQNameConverter().mapQNameToName(qname));
	}
	
	/* (non-Javadoc)
     * @see no.quanolia.alfresco.workflow.utils.LyseWorkflowUtil#getTaskVarAssocAdded(org.activiti.engine.delegate.DelegateTask, org.alfresco.service.namespace.QName)
     */
    @Override
    public Object getTaskVarAssocAdded(DelegateTask task, QName qname)
    {
    	// Reads the companion variable with "_added" appended to the converted name, for example
    	// "lysewf_reviewers_added".
    	return task.getVariable(getWorkflowQNameConverter().mapQNameToName(qname)+"_added");
    }
    
    /* (non-Javadoc)
     * @see no.quanolia.alfresco.workflow.utils.LyseWorkflowUtil#getTaskVarAssocRemoved(org.activiti.engine.delegate.DelegateTask, org.alfresco.service.namespace.QName)
     */
    @Override
    public Object getTaskVarAssocRemoved(DelegateTask task, QName qname)
    {
    	// Same as getTaskVarAssocAdded, but with the "_removed" suffix.
    	return task.getVariable(getWorkflowQNameConverter().mapQNameToName(qname)+"_removed");
    }
    
    @Override
	public Object getExecutionVar(DelegateExecution execution, QName qname)
	{
		return execution.getVariable(getWorkflowQNameConverter().mapQNameToName(qname));
	}
	
    
    @Override
    public void setExecutionVar(DelegateExecution execution, QName qname, Object value) {
    	String name = getWorkflowQNameConverter().mapQNameToName(qname);
    	if (logger.isTraceEnabled()) logger.trace("Setting execution variable "+name+"="+value+"");
    	execution.setVariable(name, value);
    }

	@Override
	public void setTaskVar(DelegateTask task, QName qname, Object value)
	{
		String name = getWorkflowQNameConverter().mapQNameToName(qname);
		if (logger.isTraceEnabled()) logger.trace("Setting task variable "+name+"="+value+"");
		task.setVariable(name, value);
	}
	
	@Override
	public void copyTaskVariablesToExecutionScope(DelegateTask task)
	{
		DelegateExecution execution = task.getExecution();
		// Only variables stored locally on the task are considered; values inherited from the
		// execution are not re-copied.
		Set<String> variableNames = task.getVariableNamesLocal();
		Iterator<String> it = variableNames.iterator();
		while (it.hasNext()) 
		{
			String name = it.next();					
			// Only names starting with one of these five prefixes are copied; any other local
			// variable stays task-only.
			if ((name.startsWith("lysewf_") ||
				 name.startsWith("lyse_") ||
				 name.startsWith("lysep_") ||
				 name.startsWith("lysedl_") ||					 
				 name.startsWith("cm_")						 
				))
			{
				Object value = task.getVariableLocal(name);
				// lysedl_attachments is never copied, even when it matches a prefix; it is only
				// logged with its runtime type.
				if (name.equals("lysedl_attachments"))
				{
					logger.warn("Skipping lysedl_attachments, value="+value+", type="+(value!=null?value.getClass():null));
				}
				else
				{
					if (logger.isTraceEnabled()) logger.trace("Copying property "+name+"="+value+" from task scope to execution scope, type="+(value!=null?value.getClass():null));
					execution.setVariable(name, value);
				}
			}				
		}
	}
	
	@Override
	public Map<QName, Serializable> copyWfPropertiesToCmProperites(DelegateExecution delegateExecution, Map<QName, QName> MAPPING) {
		Map<QName, Serializable> properties = new HashMap<QName, Serializable>();
		// Builds a fresh converter here instead of using the cached one, so this method only
		// depends on getServiceRegistry succeeding.
		WorkflowQNameConverter qNameConverter = new WorkflowQNameConverter(getServiceRegistry().getNamespaceService());
		Map<String,Object> variables = delegateExecution.getVariables();
		for (String variableName: variables.keySet())
		{
			// Null-valued variables are skipped, so they never reach the result map.
			Serializable value = (Serializable)delegateExecution.getVariable(variableName);
			if (value != null)
			{
				QName wfProperty = qNameConverter.mapNameToQName(variableName);
				if (wfProperty != null)
				{
					// MAPPING is keyed by workflow property and gives the target property. If two
					// workflow properties map to the same target, whichever is iterated last wins,
					// because the variables map has no guaranteed order.
					QName property = MAPPING.get(wfProperty);
					if (property != null) 
					{
						if (logger.isTraceEnabled()) logger.trace(String.format("Workflow property %s maps to property %s, value=%s", wfProperty, property, value));
						properties.put(property, value);
					}
					else
					{
						if (logger.isTraceEnabled()) logger.trace(String.format("Workflow property %s is not mapped to a property", wfProperty));
					}
				}
				else logger.debug("Could not map variable name to QName: "+variableName);
			}			
		}
		return properties;
	}

	@Override
	public void logVariables(DelegateTask task)
	{
		// Logs each visible variable twice: its effective value, possibly inherited, and its
		// task-local value, which is null when it is inherited.
		if (logger.isTraceEnabled())
		{
			for (String var: task.getVariableNames())
			{
				logger.trace(String.format("Task %s, variable %s: %s, local: %s", task.getName(), var, task.getVariable(var), task.getVariableLocal(var)));
			}
		}
	}
	
	@Override
	public void updateDatalist(final VariableScope scope, final NodeRef datalistItemNodeRef, final Collection<QName> properties, final Collection<QName> associations) {
		// Runs as the system user, so the node writes below do not depend on the permissions of
		// the user completing the task.
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {			
			@Override
			public Void doWork() throws Exception {
				if (logger.isTraceEnabled()) logger.trace(String.format("Updating datalist with nodeRef %s", datalistItemNodeRef));
				for (QName property: properties)
				{		
					String variableName = getWorkflowQNameConverter().mapQNameToName(property);
					// Only properties with a variable present in the scope are written. A variable
					// present with a null value sets the node property to null.
					if (scope.hasVariable(variableName))
					{
						Serializable value = (Serializable)scope.getVariable(variableName);					
						if (logger.isTraceEnabled()) logger.trace(String.format("Copying property %s, class=%s, value=%s", variableName, value!=null ? value.getClass() : null, value));
						getServiceRegistry().getNodeService().setProperty(datalistItemNodeRef,property,value);
					}
				}
				// Associations are handled after all properties have been written.
				for (QName assoc: associations)
				{
					String variableName = getWorkflowQNameConverter().mapQNameToName(assoc);
					if (scope.hasVariable(variableName))
					{
						Serializable value = (Serializable)scope.getVariable(variableName);
						if (logger.isTraceEnabled()) logger.trace(String.format("Copying association %s, class=%s, value=%s", variableName, value!=null ? value.getClass() : null, value));
						if (value instanceof ActivitiScriptNode)
						{
							ActivitiScriptNode target = (ActivitiScriptNode)value;
							// setAssociations replaces every existing target of this association
							// type, so a single node leaves exactly one target.
							getServiceRegistry().getNodeService().setAssociations(datalistItemNodeRef, assoc, Collections.singletonList(target.getNodeRef()));
						}
						else if (value instanceof ActivitiScriptNodeList)
						{
							ActivitiScriptNodeList targets = (ActivitiScriptNodeList)value;
							// A list replaces the current targets with exactly the listed nodes.
							getServiceRegistry().getNodeService().setAssociations(datalistItemNodeRef, assoc, targets.getNodeReferences());
						}
						else if (value!=null) logger.warn("Don't know how to handle this type: "+value.getClass());
					}
				}				
				return null;
			}
		}, AuthenticationUtil.getSystemUserName());
	}
	
	@Override
	public NodeRef getNodeRef(DelegateExecution execution, QName property)
	{
		// Accepts a raw NodeRef or an ActivitiScriptNode; any other type, including a String,
		// gives null.
		Object nodeRefObject = getExecutionVar(execution, property);
		NodeRef nodeRef = null;
		if (nodeRefObject instanceof NodeRef)
		{
			nodeRef = (NodeRef)nodeRefObject;
		}
		else if (nodeRefObject instanceof ActivitiScriptNode)
		{
			ActivitiScriptNode nodeRefSN = (ActivitiScriptNode)nodeRefObject;
			nodeRef = nodeRefSN.getNodeRef();
		}
		return nodeRef;
	}
	
	@Override
	public void copyAspectProperties(DelegateTask task, NodeRef destinationNode, QName aspect)
	{
		NodeService nodeService = getServiceRegistry().getNodeService();		
		AspectDefinition aspectDefinition = getServiceRegistry().getDictionaryService().getAspect(aspect);
		// An aspect unknown to the dictionary leaves the node untouched.
		if (aspectDefinition != null)
		{
			Set<QName> definedProperties = aspectDefinition.getProperties().keySet();
			// Starts from the node's full current property map, so properties outside the aspect
			// survive the setProperties call that replaces them all.
			Map<QName, Serializable> properties = nodeService.getProperties(destinationNode);
			for (QName property: definedProperties)
			{
				// Each property defined by the aspect is overwritten with the task variable. A
				// missing variable yields null, so that property is cleared on the node.
				Object value = getTaskVar(task, property);
				if (logger.isTraceEnabled()) logger.trace(String.format("Setting property %s: %s", property, value));
				properties.put(property, (Serializable)value);
			}
			nodeService.setProperties(destinationNode, properties);
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public ActivitiScriptNodeList getNodeList(VariableScope scope, QName variable)
	{
		ActivitiScriptNodeList result = null;
		// Converts whatever shape the variable holds into a script node list. A null or absent
		// variable returns null.
		Object value = scope.getVariable(getWorkflowQNameConverter().mapQNameToName(variable));
		if (value instanceof ActivitiScriptNode)
		{
			result = new ActivitiScriptNodeList();
			result.add((ActivitiScriptNode)value);
		}
		else if (value instanceof ActivitiScriptNodeList)
		{
			result = (ActivitiScriptNodeList)value;
		}
		else if (value instanceof String)
		{
			List<NodeRef> nodeRefs = NodeRef.getNodeRefs(value.toString());
			result = new ActivitiScriptNodeList();
			for (NodeRef nodeRef: nodeRefs)
			{
				result.add(new ActivitiScriptNode(nodeRef, getServiceRegistry()));
			}
		}
		else if (value instanceof Collection)
		{
			result = new ActivitiScriptNodeList();
			// Each element of a generic collection must be a NodeRef or an ActivitiScriptNode; any
			// other element aborts the whole conversion, and the message reports the collection's
			// class.
			for (Object v: (Collection)value)
			{
				if (v instanceof NodeRef)
				{
					result.add(new ActivitiScriptNode((NodeRef)v, getServiceRegistry()));
				}
				else if (v instanceof ActivitiScriptNode)
				{
					result.add((ActivitiScriptNode)v);					
				}
				else throw new IllegalArgumentException("Unknown property type in collection: "+value.getClass());
			}
		}
		else if (value != null)
		{
			throw new IllegalArgumentException("Unknown property type: "+value.getClass());
		}
		return result;
	}
	
	@Override
	public ArrayList<NodeRef> getNodeArrayList(VariableScope scope, QName variable)
	{
		// A null or absent variable returns this empty list, never null.
		ArrayList<NodeRef> result = new ArrayList<NodeRef>();
		ActivitiScriptNodeList scriptNodeList =null;
		
		Object value = scope.getVariable(getWorkflowQNameConverter().mapQNameToName(variable));
		if(value !=null)
		{
			if (value instanceof ActivitiScriptNode)
			{
				scriptNodeList = new ActivitiScriptNodeList();
				scriptNodeList.add((ActivitiScriptNode)value);			
			}
			else if (value instanceof ActivitiScriptNodeList)
			{
				scriptNodeList = (ActivitiScriptNodeList)value;
			}
			else if (value instanceof ArrayList)
			{
				// Any ArrayList reaching this branch is returned as is, with its elements assumed
				// to be NodeRefs.
				return (ArrayList<NodeRef>)value;
			}
			else
			{
				scriptNodeList = getNodeList(scope, variable);
			}

			// Any other type is converted by getNodeList, which throws for unknown types.
			for (ActivitiScriptNode scriptNode: scriptNodeList)
			{
				result.add(scriptNode.getNodeRef());			
			}
		}
				
		
		
		return result;
	}
	
	@Override
	public void lockNodes(ActivitiScriptNodeList nodeList)
	{	
		// Null or empty lists do nothing, and each node is locked independently.
		if (nodeList != null && nodeList.size()> 0)
		{
			for (ActivitiScriptNode node: nodeList)
			{
				lockNode(node);
			}
		}		
	}
	
	@Override
	public void unlockNodes(ActivitiScriptNodeList nodeList)
	{	
		if (nodeList != null && nodeList.size()> 0)
		{
			for (ActivitiScriptNode node: nodeList)
			{
				unlockNode(node);
			}
		}		
	}
	
	@Override
	public void lockNode(ActivitiScriptNode node)
	{	
		lockNode(node.getNodeRef());		
	}
	
	@Override
	public void lockNode(NodeRef nodeRef)
	{	
		NodeService nodeService = getServiceRegistry().getNodeService();		
		// Adding the aspect only when it is missing makes repeated locks harmless. The trace below
		// still runs for a node that was already locked.
		if (!nodeService.hasAspect(nodeRef,LyseModel.ASPECT_LOCKED))
		{
			// Auditable behaviour is switched off for this node only, so adding the marker aspect
			// does not change its modifier or modified date.
			BehaviourFilter behaviourFilter = (BehaviourFilter)getAlfrescoContextBean("policyBehaviourFilter");
			//Disable auditable behaviour while adding the aspect
			behaviourFilter.disableBehaviour(nodeRef, ContentModel.ASPECT_AUDITABLE);
			nodeService.addAspect(nodeRef, LyseModel.ASPECT_LOCKED, null);
			//Enable auditable behaviour again
			behaviourFilter.enableBehaviour(nodeRef, ContentModel.ASPECT_AUDITABLE);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Locked document " + nodeService.getProperty(nodeRef, ContentModel.PROP_NAME));
		}
	}
	
	@Override
	public void unlockNode(ActivitiScriptNode node)
	{	
		unlockNode(node.getNodeRef());		
	}
	
	@Override
	public void unlockNode(NodeRef nodeRef)
	{	
		NodeService nodeService = getServiceRegistry().getNodeService();		
		// Removal mirrors lockNode; a node that is not locked is left unchanged.
		if (nodeService.hasAspect(nodeRef,LyseModel.ASPECT_LOCKED))
		{
			BehaviourFilter behaviourFilter = (BehaviourFilter)getAlfrescoContextBean("policyBehaviourFilter");
			//Disable auditable behaviour while removing the aspect
			behaviourFilter.disableBehaviour(nodeRef, ContentModel.ASPECT_AUDITABLE);
			nodeService.removeAspect(nodeRef, LyseModel.ASPECT_LOCKED);
			//Enable auditable behaviour again
			behaviourFilter.enableBehaviour(nodeRef, ContentModel.ASPECT_AUDITABLE);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Unlocked document " + nodeService.getProperty(nodeRef, ContentModel.PROP_NAME));
		}
	}
	
	
	@Override
	public void setCandidates(DelegateTask task)
	{
		NodeService nodeService = getServiceRegistry().getNodeService();
		// The execution variable is cast to ActivitiScriptNode, so a related datalist item stored
		// as another type raises ClassCastException here.
		ActivitiScriptNode dlItem = (ActivitiScriptNode)getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// The patterns match associations in any namespace whose local name ends with
		// ResponsibleUser or ResponsibleGroup.
		List<AssociationRef> refs = nodeService.getTargetAssocs(dlItem.getNodeRef(), new RegexQNamePattern(".*", ".*ResponsibleUser$"));
		List<AssociationRef> groupRefs = nodeService.getTargetAssocs(dlItem.getNodeRef(), new RegexQNamePattern(".*", ".*ResponsibleGroup$"));

		PersonService personService = getServiceRegistry().getPersonService();
		
		// Set assignee, or candidate groups and users
		if (refs.size() == 1 && groupRefs.isEmpty())
		{
			// Only the case of exactly one user and no group assigns directly, using the person's
			// user name. For example, 2 users and 1 group instead give two candidate users and one
			// candidate group, and none of either sets nothing.
			task.setAssignee(personService.getPerson(refs.get(0).getTargetRef()).getUserName());
		}
		else
		{
			setCandidateGroups(task, groupRefs);
			setCandidateUsers(task, refs);
		}
	}
	
	/**
	 * Collects the authority name of each group node and adds them all to the task as candidate
	 * groups in one call.
	 */
	private void setCandidateGroups(DelegateTask task, List<AssociationRef> candidates) {
		NodeService nodeService = getServiceRegistry().getNodeService();
		if (candidates != null && candidates.size() > 0) {
			Collection<String> candidateGroups = new ArrayList<String>(candidates.size());
			for (AssociationRef associationRef : candidates) {
				String authorityName = (String) nodeService.getProperty(associationRef.getTargetRef(), ContentModel.PROP_AUTHORITY_NAME);
				
				// Blank authority names are dropped; if every name is blank, an empty collection
				// is still passed to the task.
				if (StringUtils.isNotBlank(authorityName)) {
					candidateGroups.add(authorityName);
				}
			}
			logger.trace("Setting candidateGroups: " + candidateGroups);
			task.addCandidateGroups(candidateGroups);
		}
	}

	/**
	 * Same pattern as setCandidateGroups, but reads each person node's user name property.
	 */
	private void setCandidateUsers(DelegateTask task, List<AssociationRef> responsibleUsers) {
		NodeService nodeService = getServiceRegistry().getNodeService();
		if (responsibleUsers != null && !responsibleUsers.isEmpty()) {
			Collection<String> candidateUsers = new ArrayList<String>(responsibleUsers.size());
			for (AssociationRef associationRef : responsibleUsers) {
				String username = (String) nodeService.getProperty(associationRef.getTargetRef(), ContentModel.PROP_USERNAME);
				if (StringUtils.isNotBlank(username)) {
					candidateUsers.add(username);
				}
			}
			logger.trace("Setting candidateUsers: " + candidateUsers);
			task.addCandidateUsers(candidateUsers);
		}
	}
}
