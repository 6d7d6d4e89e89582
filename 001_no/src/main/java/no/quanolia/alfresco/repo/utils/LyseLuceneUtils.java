/*
 * Prepares a search string by turning every space into a plus sign.
 */
package no.quanolia.alfresco.repo.utils;

public class LyseLuceneUtils {
	public String prepareSearchString(String s) {
		return s.replaceAll(" ", "+");
	}
}
