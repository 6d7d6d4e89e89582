package no.quanolia.alfresco.repo.bean;

/**
 * Body of a comment reply request, read from JSON: {"content": "..."}.
 */
public class CommentReplyPostBean {

	/**
	 * Null when the JSON has no content field.
	 */
	private String content;

	public String getContent() {
		return content;
	}
}
