package no.quanolia.alfresco.repo.service;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import no.quanolia.alfresco.repo.bean.LabelValueBean;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.forms.FormData;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;

public interface LyseCommentService {

	/**
	 * Posts a comment to a node.
	 *
	 * @param parameterObject
	 *
	 * @return The NodeRef of the comment
	 */
	NodeRef postComment(PostCommentParameter parameterObject);

	/**
	 * Adds a linked doclib document version to a comment node.
	 *
	 * @param commentRef
	 * @param documentRef
	 *
	 * @return the NodeRef of the added version
	 */
	NodeRef addDocumentVersionToComment(NodeRef commentRef, NodeRef documentRef);

	/**
	 * Gets the date of the last comment posted to a given NodeRef.
	 *
	 * @param nodeRef
	 *
	 * @return date when the last comment was posted to the given NodeRef
	 */
	Date getLastCommentDateOnNode(NodeRef nodeRef);

	NodeRef getCommentsFolder(final NodeRef parent, final String folderName);

	NodeRef createCommentsFolder(final NodeRef parent, final String folderName);

	/**
	 * Sets the site permissions on the comment.
	 *
	 * @param siteName
	 * @param nodeRef
	 */
	void setSitePermissionsOnComment(String siteName, final NodeRef nodeRef);

	/**
	 *
	 * Sets the permissions for the interfacereviewers as consumer. This allows
	 * the interface reviewers to read the attachments to the comment.
	 *
	 * @param comment
	 * @param dataListItem
	 */
	void setInterfacePermissionsOnComment(NodeRef comment, NodeRef dataListItem);

	void setSiteAndCivilPermissionsOnComment(String siteName, final NodeRef commentRef);

	/**
	 * Posts a comment to the given list item
	 *
	 * @param nodeRef
	 * @param shortName
	 * @param task
	 * @param formData the form data
	 * @param message
	 *
	 * @return the node ref of the created comment
	 */
	NodeRef postCommentWithHeader(NodeRef nodeRef, String shortName, WorkflowTask task, FormData formData, String message);

	/**
	 * Posts a comment to the given list item
	 *
	 *
	 * @param nodeRef
	 * @param shortName
	 * @param formData the form data
	 * @param message
	 *
	 * @return the node ref of the created comment
	 */
	NodeRef postCommentWithHeader(NodeRef nodeRef, String shortName, FormData formData, String message);

	NodeRef postCommentWithHeader(NodeRef nodeRef, String shortName, DelegateTask task, String message);

	NodeRef postShareForCommentingComment(NodeRef nodeRef, String message, Collection<NodeRef> documents, String linkedSite, Date reviewByDate);

	NodeRef postReplyToCommentComment(NodeRef commentRef, NodeRef parentCommentRef, String reviewComment, String reviewLink);

	NodeRef postVoidComment(NodeRef nodeRef, String message);

	NodeRef postCommentWithHeader(PostCommentParameter parameterObject);

	String getHeader(String shortName, FormData formData, final NodeRef nodeRef, String siteName);

	List<LabelValueBean> getCommentRestrictionOptions(NodeRef nodeRef, String siteName);

	String getCommentRestrictionForUser(NodeRef commentRef);

	String patchCommentVisibility(int viewerRef);

	void replicatePermissionsFromAssociatedDocument(final NodeRef nodeRef, final NodeRef docLibNodeRef, final QName targetAssoc);
}
