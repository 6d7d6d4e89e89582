/*
 * Completes the for-clarification user task, running all of its work as the system user. It writes
 * only the task's reference back to the related datalist item and copies the chosen outcome to the
 * execution. It refreshes the execution's initiator and responsible authority strings from the
 * item and runs the post-transition step with the outcome. Any task attachments are moved into a
 * folder named by the item's datalist ID, associated with the item and locked. Unlike
 * consider-reply completion, no responsible user or group is required and the conclusion is not
 * touched.
 */
package no.quanolia.alfresco.workflow.technicalquery;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Executed on complete for the for clarification user task
 */
@Component("lyse.workflow.technicalQuery.ForClarificationCompleteListener")
public class ForClarificationUserTaskCompleteListener extends
		AbstractTaskListener {

	private static final long serialVersionUID = 8639411947614051616L;
	private static final Logger LOG = Logger
			.getLogger(ForClarificationUserTaskCompleteListener.class);
	/**
	 * Only the reference is written back. The empty association list means copyToDatalist writes
	 * no associations.
	 */
	private static final Collection<QName> PROPERTIES = Arrays
			.asList(LyseModel.PROP_CIVIL_TQ_REFERENCE);
	private static final Collection<QName> ASSOCIATIONS = Collections
			.emptyList();
	@Autowired
	private NodeService nodeService;
	@Autowired
	@Qualifier("lyse.nodeUtils")
	private LyseNodeUtils lyseNodeUtils;

	@Override
	protected void notifyInternal(final DelegateTask task) {

		if (LOG.isTraceEnabled()) {
			LOG.trace("Entered notifyInternal");
		}
		// Every read and write below runs as the system user, not as the user completing the task.
		// Nothing is returned, so failures propagate only as exceptions.
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) getLyseWorkflowUtil()
						.getExecutionVar(task.getExecution(),
								LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

				copyToDatalist(relatedDatalistItem.getNodeRef(), task,
						PROPERTIES, ASSOCIATIONS);

				// Copies the outcome from the task to the execution under the same name, for
				// process steps outside this task.
				final String outcome = (String) getLyseWorkflowUtil()
						.getTaskVar(
								task,
								LyseWorkflowModel.PROP_CIVIL_TQ_FOR_CLARIFICATION_OUTCOME);
				getLyseWorkflowUtil()
						.setExecutionVar(
								task.getExecution(),
								LyseWorkflowModel.PROP_CIVIL_TQ_FOR_CLARIFICATION_OUTCOME,
								outcome);

				// The four authority strings come from the item's current associations, which this
				// task does not change. Users are named by user name and groups by authority name.
				getLyseWorkflowUtil().setExecutionVar(
						task.getExecution(),
						LyseModel.ASSOC_CIVIL_TQ_INITIATOR_USERS,
						lyseNodeUtils.getAuthoritiesString(
								relatedDatalistItem.getNodeRef(),
								LyseModel.ASSOC_CIVIL_TQ_INITIATOR_USERS,
								ContentModel.PROP_USERNAME));
				getLyseWorkflowUtil().setExecutionVar(
						task.getExecution(),
						LyseModel.ASSOC_CIVIL_TQ_INITIATOR_GROUPS,
						lyseNodeUtils.getAuthoritiesString(
								relatedDatalistItem.getNodeRef(),
								LyseModel.ASSOC_CIVIL_TQ_INITIATOR_GROUPS,
								ContentModel.PROP_AUTHORITY_NAME));
				getLyseWorkflowUtil().setExecutionVar(
						task.getExecution(),
						LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_USERS,
						lyseNodeUtils.getAuthoritiesString(
								relatedDatalistItem.getNodeRef(),
								LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_USERS,
								ContentModel.PROP_USERNAME));
				getLyseWorkflowUtil().setExecutionVar(
						task.getExecution(),
						LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_GROUPS,
						lyseNodeUtils.getAuthoritiesString(
								relatedDatalistItem.getNodeRef(),
								LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_GROUPS,
								ContentModel.PROP_AUTHORITY_NAME));
				// Runs after the execution variables are set, with the same outcome stored above.
				postTaskTransitionActivity(task,
						relatedDatalistItem.getNodeRef(), outcome);

				@SuppressWarnings("deprecation")
				final ActivitiScriptNodeList attachments = workflowUtil
						.getNodeList(task,
								LyseWorkflowModel.ASSOC_ATTACHMENTS);

				// A null list means the task has no attachments, and all three attachment steps
				// are skipped.
				if (attachments != null) {
					// The item's numeric datalist ID becomes the target folder name under
					// "Technical queries"; for example, ID 7 gives folder "7".
					final Integer itemId = (Integer) nodeService.getProperty(
							relatedDatalistItem.getNodeRef(),
							DatalistIDService.PROP_DATALISTITEM_ID);
					moveToAttachmentsFolder("Technical queries",
							itemId.toString(),
							relatedDatalistItem.getNodeRef(),
							attachments.getNodeReferences());
					associateToDatalist(relatedDatalistItem.getNodeRef(),
							attachments.getNodeReferences(),
							LyseDatalistModel.ASSOC_ATTACHMENTS);
					// Locking comes after the move and the association, so it applies to the files
					// in their final place.
					workflowUtil.lockNodes(attachments);
				}
				return null;
			}
		});
	}
}
