/*
 * Keeps workflow tasks in step with a risk list item. When a transaction that changed the item's
 * properties commits, each task that the query finds for the item's stored workflow gets the
 * item's current risk fields. afterPropertiesSet binds onUpdateProperties to the risk list type
 * once and checks that both services are set. onUpdateProperties then checks the aspect and
 * workflow id, queries that process's tasks and writes the values back through WorkflowService.
 */
package no.quanolia.alfresco.repo.policy;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * When updating the status of a certain risk list item we make sure to update the
 * information that might also be stored in the task.
 * 
 * Only risk items that have a corresponding task are updated.
 */
public class RiskPolicy extends AbstractPolicy implements
		NodeServicePolicies.OnUpdatePropertiesPolicy, InitializingBean {
	
	private static final Logger logger = Logger.getLogger(RiskPolicy.class);
	/**
	 * This flag is static, so all instances share it. The first instance to initialise binds the
	 * behaviour; later ones skip the binding but still run the null checks.
	 */
	private static boolean isInitialized = false;
	
	private WorkflowService workflowService;
	private SiteService siteService;

	
	@Override
	public void setWorkflowService(WorkflowService workflowService) {
		this.workflowService = workflowService;
	}


	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}


	public void afterPropertiesSet() throws Exception {
		if (logger.isTraceEnabled())
			logger.trace("Entered afterPropertiesSet");
		
		if (!isInitialized) {
			// TRANSACTION_COMMIT defers the call until the transaction commits rather than running
			// it inside each property update.
			policyComponent.bindClassBehaviour(
					NodeServicePolicies.OnUpdatePropertiesPolicy.QNAME,
					LyseDatalistModel.TYPE_RISK_LIST,
					new JavaBehaviour(this, "onUpdateProperties", 
							Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
			
			isInitialized = true;
		}
		
		Assert.notNull(workflowService);
		Assert.notNull(siteService);
	}


	public void onUpdateProperties(final NodeRef nodeRef,
			final Map<QName, Serializable> before,
			final Map<QName, Serializable> after) {
		
		// Runs as the system user, so reading the item and querying and updating its tasks do not
		// depend on the editor's permissions.
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			
			public Void doWork() throws Exception {
			
				// An item without the workflow-related aspect, or with the aspect but no workflow
				// id, leaves every task untouched.
				if(nodeService.hasAspect(nodeRef, LyseDatalistModel.ASPECT_WORKFLOW_RELATED)) {
					String workflowId = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
					
					if(workflowId != null) {
									
						WorkflowTaskQuery query = new WorkflowTaskQuery();
						// The stored workflow id is used as the process id filter. A query that
						// matches nothing leaves the loop with no work.
						query.setProcessId(workflowId);
						
						List<WorkflowTask> tasks = workflowService.queryTasks(query, false);
						for(WorkflowTask task : tasks) {
							
							Map<QName, Serializable> taskProperties = task.getProperties();
							
							// Values are read from the after map only. A key missing there writes
							// null, which clears the task property instead of keeping it.
							taskProperties.put(LyseDatalistModel.PROP_RISK_DESCRIPTION, after.get(LyseDatalistModel.PROP_RISK_DESCRIPTION));
							taskProperties.put(LyseDatalistModel.PROP_RISK_ACTIONS, after.get(LyseDatalistModel.PROP_RISK_ACTIONS));
							taskProperties.put(LyseDatalistModel.PROP_RISK_AREA, after.get(LyseDatalistModel.PROP_RISK_AREA));
							taskProperties.put(LyseDatalistModel.PROP_RISK_CATEGORY, after.get(LyseDatalistModel.PROP_RISK_CATEGORY));
							taskProperties.put(LyseDatalistModel.PROP_RISK_COMPLETED_CORRECTIVE_ACTION, after.get(LyseDatalistModel.PROP_RISK_COMPLETED_CORRECTIVE_ACTION));
							taskProperties.put(LyseDatalistModel.PROP_RISK_CONSEQUENCE, after.get(LyseDatalistModel.PROP_RISK_CONSEQUENCE));
							taskProperties.put(LyseDatalistModel.PROP_RISK_REFERENCE, after.get(LyseDatalistModel.PROP_RISK_REFERENCE));
							
							// in case we have a dueDate we also need to get
							// this from the risk properties. We might have a null in here which can ok.
							taskProperties.put(LyseDatalistModel.PROP_RISK_DUE_DATE, after.get(LyseDatalistModel.PROP_RISK_DUE_DATE));
							// The risk due date goes into three task properties: the risk one and
							// both workflow due dates. All three stay equal, and a null due date
							// clears all three.
							taskProperties.put(WorkflowModel.PROP_DUE_DATE, after.get(LyseDatalistModel.PROP_RISK_DUE_DATE));
							taskProperties.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, after.get(LyseDatalistModel.PROP_RISK_DUE_DATE));
							
							taskProperties.put(LyseDatalistModel.PROP_RISK_HEADING, after.get(LyseDatalistModel.PROP_RISK_HEADING));
							taskProperties.put(LyseDatalistModel.PROP_RISK_PROBABILITY, after.get(LyseDatalistModel.PROP_RISK_PROBABILITY));
							taskProperties.put(LyseDatalistModel.PROP_RISK_VALUE, after.get(LyseDatalistModel.PROP_RISK_VALUE));
							
							// Both association arguments are null, so only properties change and
							// the task's associations are left as they are.
							workflowService.updateTask(task.getId(), taskProperties, null, null);
						}
					}
				}
				
				return null;
			}
		});
	}
}
