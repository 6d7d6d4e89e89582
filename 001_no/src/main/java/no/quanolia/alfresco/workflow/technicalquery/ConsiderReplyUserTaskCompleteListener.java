/*
 * Completes the consider-reply user task of the technical query workflow, running all of its work
 * as the system user. It first requires at least one responsible user or group on the task. It
 * then writes the reference, due date and responsible authorities back to the related datalist
 * item and copies the chosen outcome to the execution. Outcome close copies the conclusion onto
 * the item, and any other outcome adds it as a comment. It then refreshes the execution's
 * authority strings from the item, runs the post-transition step, and moves, associates and locks
 * any attachments.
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
import org.alfresco.error.AlfrescoRuntimeException;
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
 * Executed on complete for the consider reply user task
 */
@Component("lyse.workflow.technicalQuery.ConsiderReplyCompleteListener")
public class ConsiderReplyUserTaskCompleteListener extends
		AbstractTaskListener {

	private static final long serialVersionUID = 239259440374393405L;
	private static final Logger LOG = Logger
			.getLogger(ConsiderReplyUserTaskCompleteListener.class);
	/**
	 * Written to the datalist item on every completion; the conclusion is handled separately below
	 * because where it goes depends on the outcome.
	 */
	private static final Collection<QName> PROPERTIES = Arrays.asList(
			LyseModel.PROP_CIVIL_TQ_REFERENCE, LyseModel.PROP_CIVIL_TQ_DUE_DATE);
	private static final Collection<QName> ASSOCIATIONS = Arrays
			.asList(LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_USERS,
					LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_GROUPS);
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
		// The work reports a validation failure by returning a message key, not by throwing. Null
		// means success, and the exception is raised only after the system-user block has
		// finished.
		String error = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>() {
			@Override
			public String doWork() throws Exception {
				final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) getLyseWorkflowUtil()
						.getExecutionVar(task.getExecution(),
								LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

				Collection<?> responsibleGroups = (Collection<?>) getLyseWorkflowUtil()
						.getTaskVar(task,
								LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_GROUPS);
				Collection<?> responsibleUsers = (Collection<?>) getLyseWorkflowUtil()
						.getTaskVar(task,
								LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_USERS);
				// Passes if either collection has an entry: no groups and one user is accepted.
				// Null or empty on both sides stops completion before anything is written to the
				// datalist item.
				if ((responsibleGroups == null || responsibleGroups.isEmpty())
						&& (responsibleUsers == null || responsibleUsers
								.isEmpty())) {
					return ("error.responsible_user_or_group_is_not_set");
				}

				copyToDatalist(relatedDatalistItem.getNodeRef(), task,
						PROPERTIES, ASSOCIATIONS);

				// Copies the outcome from the task to the execution under the same name, so
				// process steps outside this task can read it.
				final String outcome = (String) getLyseWorkflowUtil()
						.getTaskVar(
								task,
								LyseWorkflowModel.PROP_CIVIL_TQ_CONSIDER_REPLY_OUTCOME);
				getLyseWorkflowUtil().setExecutionVar(
						task.getExecution(),
						LyseWorkflowModel.PROP_CIVIL_TQ_CONSIDER_REPLY_OUTCOME,
						outcome);

				// If outcome is "close", copy conclusion to the datalist item,
				// else, add conclusion as comment.
				String conclusion = (String) getLyseWorkflowUtil().getTaskVar(
						task, LyseModel.PROP_CIVIL_TQ_CONCLUSION);
				// The constant is the receiver of equals, so a null outcome takes the comment
				// branch instead of throwing.
				if (LyseWorkflowModel.CivilTqConsiderReplyUserTaskOutcome.CLOSE
						.getValue().equals(outcome)) {
					copyToDatalist(relatedDatalistItem.getNodeRef(), task,
							Collections.singletonList(
									LyseModel.PROP_CIVIL_TQ_CONCLUSION),
							null);
				} else {
					addDatalistComment(relatedDatalistItem.getNodeRef(), task,
							conclusion);
				}

				// The four authority strings are read back from the item after copyToDatalist has
				// written the responsible associations, so the execution gets the values just
				// chosen on this task. Users are named by user name and groups by authority name.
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
				// Runs after the execution variables are set, with the same outcome string that
				// was stored on the execution.
				postTaskTransitionActivity(task,
						relatedDatalistItem.getNodeRef(), outcome);

				// Null when the task has no attachments, in which case the move, association and
				// lock steps are all skipped.
				@SuppressWarnings("deprecation")
				final ActivitiScriptNodeList attachments = workflowUtil
						.getNodeList(task,
								LyseWorkflowModel.ASSOC_ATTACHMENTS);

				if (attachments != null) {
					// The item's numeric datalist ID, turned into text, names the attachments'
					// target folder under "Technical queries"; for example, ID 42 gives folder
					// "42".
					final Integer itemId = (Integer) nodeService.getProperty(
							relatedDatalistItem.getNodeRef(),
							DatalistIDService.PROP_DATALISTITEM_ID);
					moveToAttachmentsFolder("Technical queries",
							itemId.toString(),
							relatedDatalistItem.getNodeRef(),
							attachments.getNodeReferences());
					// Associates the attachments with the item after the move, and locks them
					// last, so the lock applies to the files in their final folder.
					associateToDatalist(relatedDatalistItem.getNodeRef(),
							attachments.getNodeReferences(),
							LyseDatalistModel.ASSOC_ATTACHMENTS);
					workflowUtil.lockNodes(attachments);
				}
				return null;
			}
		});
		// Raised outside the system-user block, so task completion fails with an
		// AlfrescoRuntimeException carrying the message key.
		if (error != null) {
			throw new AlfrescoRuntimeException(error);
		}
	}
}
