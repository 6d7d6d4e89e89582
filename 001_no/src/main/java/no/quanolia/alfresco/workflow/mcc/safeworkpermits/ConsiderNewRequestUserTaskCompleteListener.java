/*
 * Runs when the "Consider new request" task completes, and does its work as the system user. It
 * takes the related datalist item from an execution variable and passes the listed properties and
 * an empty association list to copyToDatalist. It then copies the task's outcome to the execution
 * and sets the item's status to FOR_APPROVAL or COMPLETED. After that it calls
 * postTaskTransitionActivity and then handleWorkflowAttachments on the same item.
 */
package no.quanolia.alfresco.workflow.mcc.safeworkpermits;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseModel.SafeWorkPermitStatus;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Listener on the "Consider new request" user task in the mcc.safeWorkPermit process.
 * Copies task data (requested permit info) to the related datalist item. Also sets
 * status to completed or for approval, depending on user's choice.
 */
@Component("lyse.workflow.mcc.safeWorkPermit.ConsiderNewRequestUserTaskCompleteListener")
public class ConsiderNewRequestUserTaskCompleteListener extends AbstractTaskListener {

	private static final Logger LOG = Logger.getLogger(ConsiderNewRequestUserTaskCompleteListener.class);

	/**
	 * Arrays.asList returns a fixed-size list, so adding to or removing from this public constant
	 * throws UnsupportedOperationException.
	 */
	public static final Collection<QName> PROPERTIES = Arrays.asList(new QName[] {
			LyseModel.PROP_SWP_DESCRIPTION,
			LyseModel.PROP_SWP_AREA,
			LyseModel.PROP_SWP_ROOM,
			LyseModel.PROP_SWP_REQUESTED_START_DATE,
			LyseModel.PROP_SWP_REQUESTED_END_DATE,
			LyseModel.PROP_SWP_REQUESTED_START_TIME,
			LyseModel.PROP_SWP_REQUESTED_END_TIME,
			LyseModel.PROP_SWP_RISK_LEVEL,
			LyseModel.PROP_SWP_WORK_ACTIVITY_LEAD,
			LyseModel.PROP_SWP_WORK_ACTIVITY_LEAD_PHONE,
	});

	/**
	 * Immutable and empty, so copyToDatalist gets no associations to copy for this task.
	 */
	public static final Collection<QName> ASSOCIATIONS = Collections.emptyList();

	private static final long serialVersionUID = -5120209496570694950L;

	@Autowired
	private NodeService nodeService;

	@Override
	protected void	notifyInternal(final DelegateTask task) {
		if (LOG.isTraceEnabled())
			LOG.trace("Entered notifyInternal");

		// runAsSystem runs the block at once, in this thread, under the system user, so the node
		// writes below do not depend on the assignee's permissions.
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {

			@Override
			public Void doWork() throws Exception {
				// The cast throws ClassCastException if the execution variable holds anything
				// other than an ActivitiScriptNode.
				ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
				copyToDatalist(relatedDatalistItem.getNodeRef(), task, PROPERTIES, ASSOCIATIONS);

				String outcome = (String)getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_SAFE_WORK_PERMIT_CONSIDER_NEW_REQUEST_OUTCOME);
				// The outcome is copied from task scope to the execution, so code that runs on the
				// execution after this task can read it.
				getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.PROP_SAFE_WORK_PERMIT_CONSIDER_NEW_REQUEST_OUTCOME, outcome);

				// COMPLETED is the default. Any outcome other than the FOR_APPROVAL value, null
				// included, leaves it unchanged, and equals is called on the constant so a null
				// outcome cannot throw.
				SafeWorkPermitStatus newStatus = SafeWorkPermitStatus.COMPLETED;
				if (LyseWorkflowModel.SafeWorkPermitConsiderNewRequestOutcome.FOR_APPROVAL.getValue().equals(outcome))
					newStatus = SafeWorkPermitStatus.FOR_APPROVAL;

				nodeService.setProperty(relatedDatalistItem.getNodeRef(), LyseModel.PROP_SWP_STATUS, newStatus.getValue());

				// The status is written before these two calls, so they see the item with its new
				// status.
				postTaskTransitionActivity(task, relatedDatalistItem.getNodeRef(), outcome);

				handleWorkflowAttachments(task, relatedDatalistItem.getNodeRef(), "Safe Work Permits");

				return null;
			}
		});
	}

}
