/*
 * Checked exception with only the implicit no-argument constructor, so its instances carry no
 * message or cause.
 */
package no.quanolia.alfresco.repo.project;

public class ListboxCategoryDoesNotExistException extends Exception {

	private static final long serialVersionUID = -294329569641726430L;

}
