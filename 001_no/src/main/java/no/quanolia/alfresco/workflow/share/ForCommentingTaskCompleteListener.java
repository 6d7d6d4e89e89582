/*
 * Completes a commenting task by posting the assignee's reply as a comment on the workflow's
 * related data list item. It reads the item, the share restriction and the original comment from
 * the execution, and the reply text from the task. It then maps the restriction to a comment
 * visibility and posts the reply only when the text is not blank. After posting, the reply text is
 * also written back to execution scope.
 */
package no.quanolia.alfresco.workflow.share;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.LyseCommentService;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ForCommentingTaskCompleteListener extends AbstractTaskListener {
    private final static Logger LOG = Logger.getLogger(ForCommentingTaskCompleteListener.class);
    private static final long serialVersionUID = -6284319912286981117L;

    /**
     * Looked up from the Alfresco application context when the listener instance is constructed,
     * so the bean must already exist by then.
     */
    private final LyseCommentService commentService = (LyseCommentService) getLyseWorkflowUtil().getAlfrescoContextBean("lyse.commentService");

    @Override
    public void notifyInternal(DelegateTask task) {
        final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final String shareRestriction = (String) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.PROP_SHARE_RESTRICTION);
        ActivitiScriptNode commentNodeRef = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.PROP_SHARE_COMMENT);
        final String commentReply = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_SHARE_COMMENT_REPLY);

        // Restriction values map to visibility by exact match: "shareRestriction.civil" gives
        // CIVIL, while null or any unlisted value leaves EXTERNAL; StringUtils.equals accepts a
        // null restriction.
        String commentVisibility = CommentRestriction.EXTERNAL.toString(); // default
        if (StringUtils.equals("shareRestriction.internal", shareRestriction)) {
            commentVisibility = CommentRestriction.INTERNAL.toString();
        } else if (StringUtils.equals("shareRestriction.engineering", shareRestriction)) {
            commentVisibility = CommentRestriction.ENGINEERING.toString();
        } else if (StringUtils.equals("shareRestriction.civil", shareRestriction)) {
            commentVisibility = CommentRestriction.CIVIL.toString();
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("relatedDatalistItem=%s, commentNodeRef=%s, commentReply=%s, shareRestriction=%s", relatedDatalistItem, commentNodeRef, commentReply, shareRestriction));
        }

        // A null, empty or whitespace-only reply skips both the post and the write of the reply to
        // the execution.
        if (StringUtils.isNotBlank(commentReply)) {
            // The related data list item must be set, since its node ref is read unconditionally;
            // a missing original comment is passed on as a null parent reference.
            final NodeRef commentReplyNodeRef = commentService.postReplyToCommentComment(relatedDatalistItem.getNodeRef(), commentNodeRef != null ? commentNodeRef.getNodeRef() : null, commentReply, commentVisibility);

            // Save reply on the execution
            getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.PROP_SHARE_COMMENT_REPLY, commentReply);

            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("commentReplyNodeRef=%s", commentReplyNodeRef));
            }
        }
    }
}
