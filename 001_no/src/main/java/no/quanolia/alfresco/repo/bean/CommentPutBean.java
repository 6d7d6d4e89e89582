package no.quanolia.alfresco.repo.bean;

/**
 * Body of a comment update request, read from JSON: {"done": true}.
 */
public class CommentPutBean {

	/**
	 * False unless the JSON sets it.
	 */
	private boolean done;

	public boolean isDone() {
		return done;
	}
}
