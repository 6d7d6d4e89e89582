/*
 * Comment restriction levels; toString returns each constant's given text, which callers compare
 * with restriction parameters.
 */
package no.quanolia.alfresco.repo.action.constraint;

public enum CommentRestriction {
	EMPTY(""), EXTERNAL("EXTERNAL"), INTERNAL("INTERNAL"), ENGINEERING("ENGINEERING"), CIVIL("CIVIL");

	private final String value;

	private CommentRestriction(String val) {
		this.value = val;
	}

	@Override
	public String toString() {
		return value;
	}
}
