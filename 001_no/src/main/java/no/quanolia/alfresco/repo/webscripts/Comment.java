/*
 * Simple mutable holder for one text value, the content string.
 */
package no.quanolia.alfresco.repo.webscripts;

public class Comment {

	String content;

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
