/*
 * When the for-action task of the risk reducing measures workflow completes, writes its results
 * back to the related datalist item. As the system user it copies the meeting notes from the task
 * to the item, marks the item's measure status done and passes the task outcome to the
 * post-transition step. Task attachments, when there are any, are moved into a folder for this
 * item, associated with it and then locked.
 */
package no.quanolia.alfresco.workflow.riskreducingmeasures;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.Collection;
import java.util.Collections;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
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
 * Updated the state of this item and datalist risk item.
 *
 */
@Component("lyse.workflow.rrm_ForActionCompleteListener")
public class ForActionCompleteListener extends AbstractTaskListener {

	private static final Logger LOG = Logger.getLogger(ForActionCompleteListener.class);
	private static final long serialVersionUID = -5137528586149526858L;

	/**
	 * The only task property copied back to the datalist item.
	 */
	private static final Collection<QName> PROPERTIES = Collections.singletonList(LyseModel.PROP_HSE_ACTION_MEETING_NOTES);
	/**
	 * No associations are listed for the copy back.
	 */
	private static final Collection<QName> ASSOCIATIONS = null;

	@Autowired
	private NodeService nodeService;

	@Override
	protected void notifyInternal(final DelegateTask task) {
		if(LOG.isTraceEnabled()) LOG.trace("Entered notifyInternal");

		// Everything below, including the reads of workflow variables, runs as the system user.
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
				copyToDatalist(relatedDatalistItem.getNodeRef(), task, PROPERTIES, ASSOCIATIONS);
				nodeService.setProperty(relatedDatalistItem.getNodeRef(), LyseModel.PROP_RRM_STATUS, LyseModel.RiskReducingMeasuresStatus.DONE.getValue());
				// The outcome passed on is the string in the task's for-action outcome variable.
				postTaskTransitionActivity(task, relatedDatalistItem.getNodeRef(), (String)getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_RRM_FOR_ACTION_OUTCOME));

				ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
				if (attachments != null) {
					// The item's numeric datalist ID names the attachment subfolder under "Risks
					// and Risk Reducing Measures"; an item without that property makes itemId null
					// and the next line throw a NullPointerException.
					Integer itemId = (Integer)nodeService.getProperty(relatedDatalistItem.getNodeRef(), DatalistIDService.PROP_DATALISTITEM_ID);
					moveToAttachmentsFolder("Risks and Risk Reducing Measures", itemId.toString(), relatedDatalistItem.getNodeRef(), attachments.getNodeReferences());
					associateToDatalist(relatedDatalistItem.getNodeRef(), attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
					// Locking comes last, after the attachments have been moved and linked to the
					// item.
					workflowUtil.lockNodes(attachments);
				}

				return null;
			}
		});
	}

}
