/*
 * When the set current risk task completes, writes the task's risk details onto the related
 * datalist item and moves the item to the for-action status. All work runs as the system user.
 * Fields and associations are copied, and the status is fixed to FOR_ACTION whatever the outcome.
 * A transition activity is posted with the task's outcome, and any attachments from the task
 * variable are moved into the item's folder, associated and locked.
 */
package no.quanolia.alfresco.workflow.riskreducingmeasures;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.Arrays;
import java.util.Collection;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseModel.RiskReducingMeasuresStatus;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Copies task values to the related datalistitem and sets its status to for action
 * when the set current risk task is completed.
 */
@Component("lyse.workflow.rrm_SetCurrentRiskCompleteListener")
public class SetCurrentRiskCompleteListener extends AbstractTaskListener {

	private static final Logger LOG = Logger.getLogger(SetCurrentRiskCompleteListener.class);

	private static final long serialVersionUID = -5137528586149526858L;
	/**
	 * Task properties copied onto the datalist item. The list is wider than in the closing step,
	 * as it also carries phase, area, category, heading, description and identified risk.
	 */
	private static final Collection<QName> PROPERTIES = Arrays.asList(
			LyseModel.PROP_RRM_RISK_SHA,
			LyseModel.PROP_RRM_PHASE,
			LyseModel.PROP_RRM_AREA,
			LyseModel.PROP_RRM_CATEGORY,
			LyseModel.PROP_HSE_HEADING,
			LyseModel.PROP_HSE_DESCRIPTION,
			LyseModel.PROP_RRM_IDENTIFIED_RISK,
			LyseModel.PROP_RRM_RISK_REDUCING_MEASURES,
			LyseModel.PROP_HSE_DUE_DATE,
			LyseModel.PROP_HSE_ACTION_MEETING_NOTES
			);
	/**
	 * Associations copied along with the properties, including relevant-for and risk assessment
	 * report besides the responsible group and user.
	 */
	private static final Collection<QName> ASSOCIATIONS = Arrays.asList(
			LyseModel.ASSOC_RRM_RELEVANT_FOR,
			LyseModel.ASSOC_RRM_RISK_ASSESSMENT_REPORT,
			LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP,
			LyseModel.ASSOC_HSE_RESPONSIBLE_USER);

	@Autowired
	private NodeService nodeService;

	@Override
	protected void notifyInternal(final DelegateTask task) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Entered notifyInternal");
		}
		// Unlike the closing listener, the related item is also read inside the system run.
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

				copyToDatalist(relatedDatalistItem.getNodeRef(), task, PROPERTIES, ASSOCIATIONS);

				// Set after the copy, and independent of the task outcome.
				nodeService.setProperty(relatedDatalistItem.getNodeRef(), LyseModel.PROP_RRM_STATUS, RiskReducingMeasuresStatus.FOR_ACTION.getValue());

				// Report
				postTaskTransitionActivity(task, relatedDatalistItem.getNodeRef(), (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_RRM_SET_CURRENT_RISK_OUTCOME));

				// Attachments retrieved through task variable, NOT form!!
				final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
				if (attachments != null) { // Can be null if no attachment was added from the task form
					// The item's datalist ID, as text, names this item's place for
					// moveToAttachmentsFolder under the fixed list name.
					Integer itemId = (Integer) nodeService.getProperty(relatedDatalistItem.getNodeRef(), DatalistIDService.PROP_DATALISTITEM_ID);
					moveToAttachmentsFolder("Risks and Risk Reducing Measures", itemId.toString(), relatedDatalistItem.getNodeRef(), attachments.getNodeReferences());
					associateToDatalist(relatedDatalistItem.getNodeRef(), attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
					// Locked only after the attachments are moved and linked to the item.
					workflowUtil.lockNodes(attachments);
				}
				return null;
			}
		});
	}
}
