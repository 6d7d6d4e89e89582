/*
 * Posts the comment typed on a workflow task form to the task's related data-list item after the
 * form is saved, and picks the comment's visibility from the form and the task. Visibility starts
 * as external, becomes internal when the internal flag field reads true, and switches to civil or
 * engineering on named tasks when the item has the engineering aspect. On the closing task with a
 * close outcome, the comment is also stored as the item's conclusion property and posted with a
 * fixed header, and the work ends there. In every other case a non-empty comment is posted through
 * lyseCommentService.
 */
package no.quanolia.alfresco.repo.form.filter;

import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.LyseCommentService;
import no.quanolia.alfresco.repo.service.PostCommentParameter;
import no.quanolia.alfresco.workflow.utils.LyseStringUtils;

import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.processor.AbstractFilter;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.NamespaceService;
import org.apache.log4j.Logger;

public class InternalCommentFilter extends
		AbstractFilter<WorkflowTask, WorkflowTask> {

	private static final Logger LOGGER = Logger.getLogger(InternalCommentFilter.class);
	/**
	 * Performs both kinds of posting and must be injected before any form is saved.
	 */
	protected LyseCommentService lyseCommentService;

	private NodeService nodeService;
	/**
	 * Converts workflow task QNames into prefixed strings for comparison with task.getName().
	 */
	private NamespaceService namespaceService;

	@Override
	public void beforeGenerate(WorkflowTask item, List<String> fields, List<String> forcedFields, Form form,
			Map<String, Object> context) {

	}

	@Override
	public void afterGenerate(WorkflowTask item, List<String> fields, List<String> forcedFields, Form form,
			Map<String, Object> context) {

	}

	@Override
	public void beforePersist(WorkflowTask item, FormData data) {

	}

	/**
	 * All work runs through AuthenticationUtil.runAsSystem, so the node reads, property write and
	 * comment posts use system rights instead of the saving user's. The parameters are final
	 * because the anonymous RunAsWork reads them.
	 */
	@Override
	public void afterPersist(final WorkflowTask task, final FormData data, final WorkflowTask persistedObject) {

		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

			@Override
			public Object doWork() throws Exception {

				FormData.FieldData comment = data
						.getFieldData("assoc_lysewf_relatedDatalistItem-addCommentText");
				FormData.FieldData commentInternal = data
						.getFieldData("assoc_lysewf_relatedDatalistItem-addCommentTextInternal");

				String commentVisibility = CommentRestriction.EXTERNAL.toString();

				// Boolean.valueOf is true only for the text "true", ignoring case, so a missing
				// field, a null value or any other text keeps the comment external.
				boolean internalValue = commentInternal != null && Boolean.valueOf((String) commentInternal.getValue());

				if (internalValue) {

					commentVisibility = CommentRestriction.INTERNAL.toString();
				}

				FormData.FieldData relatedDatalistItem = data
						.getFieldData("assoc_lysewf_relatedDatalistItem");

				// Nothing is posted or written unless both the comment field and the related-item
				// field were submitted.
				if (comment != null && relatedDatalistItem != null) {

					String commentValue = (String) comment.getValue();

					// Here the related-item value is read as a single node reference string.
					NodeRef relatedDatalistNodeRef = new NodeRef((String) relatedDatalistItem.getValue());

					// Determine whether one should set the restriction
					// based on the active user task

					if (nodeService.exists(relatedDatalistNodeRef)
							&& nodeService.hasAspect(relatedDatalistNodeRef, LyseModel.ASPECT_ENGINEERING_ASPECT)) {

						// When it applies, this choice overrides the internal or external choice
						// made above. For example, a comment flagged internal on the IFC
						// confirmation task is posted as civil.
						if (LyseWorkflowModel.TASK_ENG_CONFIRM_IFC_USER_TASK
								.toPrefixString(namespaceService).equals(
										task.getName())
								|| LyseWorkflowModel.TASK_ENG_CONFIRM_REDLINED_DRAWING_USER_TASK
										.toPrefixString(namespaceService).equals(
												task.getName())) {

							commentVisibility = CommentRestriction.CIVIL.toString();

						} else if (LyseWorkflowModel.TASK_ENG_INTERFACE_DISCUSSION_USER_TASK.toPrefixString(
								namespaceService).equals(task.getName())) {

							commentVisibility = CommentRestriction.ENGINEERING.toString();
						}

					}

					// Runs even when the engineering branch above changed the visibility, so the
					// closing post uses whatever visibility was chosen by then.
					if (nodeService.exists(relatedDatalistNodeRef)
							&& LyseWorkflowModel.TASK_GENERIC_ACTION_FOR_CLOSING.toPrefixString(
									namespaceService).equals(task.getName())) {

						FormData.FieldData outcomeField = data
								.getFieldData("prop_lysewf_genericActionForClosingUserTaskOutcome");

						// A missing outcome field yields null, which never equals the close value,
						// so the code falls through to normal posting.
						String outcomeValue = outcomeField != null ? (String) outcomeField.getValue() : null;

						if (LyseWorkflowModel.HseForClosingUserTaskOutcome.CLOSE.getValue().equals(outcomeValue)) {

							nodeService.setProperty(relatedDatalistNodeRef,
									LyseModel.PROP_GENERIC_TEXT_CONCLUSION_PROPERTY, commentValue);
							PostCommentParameter pcp = new PostCommentParameter(relatedDatalistNodeRef, null,
									commentValue, commentVisibility, null);
							pcp.setAppend("For closing - Conclusion");
							lyseCommentService.postCommentWithHeader(pcp);
							// The early return stops the same text from being posted a second time
							// by the general branch below.
							return null;
						}
					}

					// Text that LyseStringUtils.isEmptyHtml reports as empty is not posted, but
					// the closing branch above posts without this check.
					if (!LyseStringUtils.isEmptyHtml(commentValue)) {

						// The guard avoids building the trace message when trace logging is off.
						if (LOGGER.isTraceEnabled()) {

							LOGGER.trace("Posting comment value: " + commentValue + " for NodeRef "
									+ relatedDatalistNodeRef + " internal?: " + internalValue);
						}

						lyseCommentService.postCommentWithHeader(relatedDatalistNodeRef, commentValue, task, data,
								commentVisibility);
					} else {

						if (LOGGER.isTraceEnabled()) {

							LOGGER.trace("Skipping empty comment");
						}
					}
				}

				return null;
			}
		});

	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setLyseCommentService(LyseCommentService lyseCommentService) {
		this.lyseCommentService = lyseCommentService;
	}

	public void setNamespaceService(NamespaceService namespaceService) {
		this.namespaceService = namespaceService;
	}
}
