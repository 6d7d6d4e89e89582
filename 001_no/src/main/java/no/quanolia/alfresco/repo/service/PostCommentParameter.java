/*
 * Holds the arguments of a comment post in one mutable object: target node, optional parent
 * posting, text, visibility, groups, an append string and the topic name. Visibility starts as the
 * EXTERNAL restriction's string and topic as "Comments"; constructors and setters overwrite these.
 */
package no.quanolia.alfresco.repo.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;

import org.alfresco.service.cmr.repository.NodeRef;

/**
 * This class is a parameter object which is used to postComments. 
 * Since there too many parameters to the postComment function we collect these in this class
 * and pass the object to the method.
 *
 */

public class PostCommentParameter {

	private NodeRef nodeRef;
	private NodeRef replyToPosting;
	private String comment;
	
	public enum CommentsTopicName {
		COMMENTS("Comments");

		private final String value;

		/**
		 * Keyed by each constant's name, not its value, so forValue("COMMENTS") finds COMMENTS
		 * while forValue("Comments") returns null. The static block runs after the constants are
		 * built, so values() is complete.
		 */
		private static final Map<String, CommentsTopicName> values = new HashMap<>();
		static {
			for (CommentsTopicName e : values()) {
				values.put(e.name(), e);
			}
		}
		
		CommentsTopicName(String status) {
			value = status;
		}

		public String getValue() {
			return this.value;
		}

		public static CommentsTopicName forValue(String value) {
			return values.get(value);
		}
	}
	
	/**
	 * These defaults survive only in the two-argument constructor. The longer constructors replace
	 * the visibility with their argument, even when that argument is null.
	 */
	private String commentVisibility = CommentRestriction.EXTERNAL.toString();
	private List<String> groups;
	private String append;
	private String commentTopic = CommentsTopicName.COMMENTS.getValue();
	
	/**
	 * The groups list is stored as the same reference that was passed in.
	 */
	public PostCommentParameter(NodeRef nodeRef, NodeRef replyToPosting, String comment, String commentVisibility, List<String> groups) {
		this.nodeRef = nodeRef;
		this.replyToPosting = replyToPosting;
		this.comment = comment;
		this.groups = groups;
		this.commentVisibility = commentVisibility;
	}
	
	public PostCommentParameter(NodeRef nodeRef, NodeRef replyToPosting, String comment, String commentVisibility) {
		this.nodeRef = nodeRef;
		this.replyToPosting = replyToPosting;
		this.comment = comment;
		this.groups = null;
		this.commentVisibility = commentVisibility;
	}	
	
	/**
	 * Leaves replyToPosting and groups null and keeps the default visibility and topic.
	 */
	public PostCommentParameter(NodeRef nodeRef, String comment) {
		this.nodeRef = nodeRef;
		this.comment = comment;
	}

	public NodeRef getNodeRef() {
		return nodeRef;
	}
	public void setNodeRef(NodeRef nodeRef) {
		this.nodeRef = nodeRef;
	}
	public NodeRef getReplyToPosting() {
		return replyToPosting;
	}
	public void setReplyToPosting(NodeRef replyToPosting) {
		this.replyToPosting = replyToPosting;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public List<String> getGroups() {
		return groups;
	}
	public void setGroups(List<String> groups) {
		this.groups = groups;
	}
	public String getCommentTopic() {
		return commentTopic;
	}
	public void setCommentTopic(String commentTopic) {
		this.commentTopic = commentTopic;
	}

	public String getCommentVisibility() {
		return commentVisibility;
	}

	public void setCommentVisibility(String commentVisibility) {
		this.commentVisibility = commentVisibility;
	}
	
	public void setAppend(String append) {
		this.append = append;
	}
	public String getAppend() {
		return append;
	}	
}
