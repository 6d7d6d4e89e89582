/*
 * Keeps the VOR datalist item's status in step with the path the VOR process takes. On each taken
 * transition, notify looks the transition ID up in a fixed table of status values. A match
 * triggers a system-user update of the item's status, and two submit transitions also stamp the
 * submit date on both the item and the execution. Transitions with no table entry leave the item
 * untouched, and a process without a related datalist item only logs an error.
 */
package no.quanolia.alfresco.workflow.civilvor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtil;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtilImpl;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.activiti.engine.impl.pvm.process.TransitionImpl;
import org.activiti.engine.impl.pvm.runtime.InterpretableExecution;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

/**
 * Transition listener for the VOR workflow process.
 * Sets status on the VOR and sets the submit date if necessary. 
 * 
 *
 */
public class VORTransitionListener implements ExecutionListener {
	
	private static final long serialVersionUID = 8879014079296521469L;
	
	private Logger LOG = Logger.getLogger(VORTransitionListener.class);
	
	/**
	 * The map is filled once in the static block and only read afterwards. Several IDs share a
	 * status: both flow_enterVor_approveVor and the self-loop flow_approveVor_approveVor give VOR,
	 * so repeating an approval step leaves the status unchanged.
	 */
	private static final Map<String, LyseWorkflowModel.CivilVariationOrderStatus> TRANSITION_STATUS_MAPPING 
			= new HashMap<String, LyseWorkflowModel.CivilVariationOrderStatus>();
	
	static {
		TRANSITION_STATUS_MAPPING.put("flow_startEvent_enterVor", LyseWorkflowModel.CivilVariationOrderStatus.VOR_DRAFT);
		TRANSITION_STATUS_MAPPING.put("flow_enterVor_enterVor", 
				LyseWorkflowModel.CivilVariationOrderStatus.VOR_DRAFT);
		TRANSITION_STATUS_MAPPING.put("flow_enterVor_approveVor", 
				LyseWorkflowModel.CivilVariationOrderStatus.VOR);
		TRANSITION_STATUS_MAPPING.put("flow_enterVor_eventEnd", 
				LyseWorkflowModel.CivilVariationOrderStatus.VOR_WITHDRAWN);
		TRANSITION_STATUS_MAPPING.put("flow_approveVor_enterVor", 
				LyseWorkflowModel.CivilVariationOrderStatus.VOR_RETURNED);
		TRANSITION_STATUS_MAPPING.put("flow_startEvent_signVo", LyseWorkflowModel.CivilVariationOrderStatus.VO_DRAFT);
		TRANSITION_STATUS_MAPPING.put("flow_approveVor_approveVor", 
				LyseWorkflowModel.CivilVariationOrderStatus.VOR);
		TRANSITION_STATUS_MAPPING.put("flow_approveVor_signDvo", LyseWorkflowModel.CivilVariationOrderStatus.DVO_NEW);
		TRANSITION_STATUS_MAPPING.put("flow_approveVor_signVo", LyseWorkflowModel.CivilVariationOrderStatus.VO);
		TRANSITION_STATUS_MAPPING.put("flow_signVo_contrasignVo", LyseWorkflowModel.CivilVariationOrderStatus.VO);
		TRANSITION_STATUS_MAPPING.put("flow_signDvo_contrasignDvo", LyseWorkflowModel.CivilVariationOrderStatus.DVO_NEW);
		TRANSITION_STATUS_MAPPING.put("flow_contrasignVo_approveContrasignedVo", LyseWorkflowModel.CivilVariationOrderStatus.VO_CONTRASIGNED);
		TRANSITION_STATUS_MAPPING.put("flow_approveContrasignedVo_contrasignVo", LyseWorkflowModel.CivilVariationOrderStatus.VO_RETURNED);
		TRANSITION_STATUS_MAPPING.put("flow_approveContrasignedVo_eventEnd", LyseWorkflowModel.CivilVariationOrderStatus.VO_CLOSED);
		TRANSITION_STATUS_MAPPING.put("flow_approveContrasignedDvo_eventEnd", LyseWorkflowModel.CivilVariationOrderStatus.DVO_CLOSED);
		TRANSITION_STATUS_MAPPING.put("flow_approveContrasignedDvo_contrasignDvo", LyseWorkflowModel.CivilVariationOrderStatus.DVO_RETURNED);
		TRANSITION_STATUS_MAPPING.put("flow_contrasignDvo_contrasignDvo", LyseWorkflowModel.CivilVariationOrderStatus.DVO_NEW);
		TRANSITION_STATUS_MAPPING.put("flow_contrasignDvo_approveContrasignedDvo", LyseWorkflowModel.CivilVariationOrderStatus.DVO_CONTRASIGNED);
		TRANSITION_STATUS_MAPPING.put("flow_contrasignVo_contrasignVo", LyseWorkflowModel.CivilVariationOrderStatus.VO);
		// Leaving for quantity reporting and returning set two different statuses, so the item
		// shows whether quantities are still outstanding or have been reported.
		TRANSITION_STATUS_MAPPING.put("flow_approveContrasignedVo_ReportQuantities", LyseWorkflowModel.CivilVariationOrderStatus.VOR_WAITING_FOR_QUANTITIES);
		TRANSITION_STATUS_MAPPING.put("flow_ReportQuantities_approveContrasignedVo", LyseWorkflowModel.CivilVariationOrderStatus.VOR_QUANTITIES_REPORTED);
	}

	@Override
	public void notify(final DelegateExecution execution) throws Exception
	{
		if (LOG.isTraceEnabled()) { LOG.trace("Entered"); }
		// Only "take" events on an InterpretableExecution carry a transition. Any other event or
		// execution type passes straight through to the exit trace.
		if ("take".equals(execution.getEventName()) && execution instanceof InterpretableExecution) {
			final TransitionImpl transition = ((InterpretableExecution) execution).getTransition();
			// For example, transition ID "flow_approveVor_signDvo" yields DVO_NEW. An ID missing
			// from the table yields null, and nothing is written.
			final LyseWorkflowModel.CivilVariationOrderStatus newVorStatus = TRANSITION_STATUS_MAPPING.get(transition.getId());
			
			if (LOG.isTraceEnabled()) { LOG.trace(String.format("Transition ID: %s, new VOR status: %s", 
																transition.getId(), newVorStatus)); }
			
			if (newVorStatus != null) {
				// The status update runs as the system user, not as the user who triggered the
				// transition.
				AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
					
					@Override
					public Void doWork() throws Exception
					{
						// Only submitting a VOR (enterVor to approveVor) and submitting a signed
						// VO (signVo to contrasignVo) refresh the submit date. For example,
						// flow_contrasignVo_contrasignVo sets VO but keeps the earlier date.
						boolean updateSubmitDate = "flow_enterVor_approveVor".equals(transition.getId()) ||
												   "flow_signVo_contrasignVo".equals(transition.getId());
						// getValue gives the string form of the status that is stored on the item.
						updateStatus(execution, newVorStatus.getValue(), updateSubmitDate);

						return null;
					}
				}, AuthenticationUtil.getSystemUserName());
			}
		}
		
		if (LOG.isTraceEnabled()) { LOG.trace("Finished"); }
	}
	
	/**
	 * Writes the status string onto the datalist item named by the execution's related-item
	 * variable, and stamps the submit date when asked. A missing item is reported only through the
	 * log; the caller gets no signal.
	 */
	private void updateStatus(final DelegateExecution execution, final String vorStatus, final boolean updateSubmitDate) 
	{
		if (LOG.isTraceEnabled()) { LOG.trace("Updating status"); }
		
		final LyseWorkflowUtil wfUtil = LyseWorkflowUtilImpl.getInstance();
		final ActivitiScriptNode relatedVorDatalistItem = (ActivitiScriptNode) wfUtil.getExecutionVar(execution,
                                                                                                      LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		if (relatedVorDatalistItem != null) {
			final NodeService nodeService = wfUtil.getServiceRegistry().getNodeService();
			nodeService.setProperty(relatedVorDatalistItem.getNodeRef(), 
					                LyseDatalistModel.PROP_CIVIL_VOR_STATUS,
					                vorStatus);
			if (updateSubmitDate) {
				if (LOG.isTraceEnabled()) { LOG.trace("Updating submitted date"); }
				// A single Date instance is written to both the node and the execution variable,
				// so the two values always match.
				final Date now = new Date();
				nodeService.setProperty(relatedVorDatalistItem.getNodeRef(), LyseDatalistModel.PROP_CIVIL_VOR_DATE, now);
				// Storing the date as an execution variable as well makes it readable by later
				// process steps without a node lookup.
				wfUtil.setExecutionVar(execution, LyseDatalistModel.PROP_CIVIL_VOR_DATE, now);				
			}
		} else {
			// The value labelled task ID in this message is the execution's current activity ID.
			LOG.error(String.format("Could not find the datalist item related to workflow with process ID=%s, task ID=%s",
	                                execution.getProcessInstanceId(), execution.getCurrentActivityId()));
		}
	}
}
