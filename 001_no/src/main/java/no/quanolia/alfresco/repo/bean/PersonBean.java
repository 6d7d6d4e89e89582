/*
 * Mutable holder of five string fields, each with a getter and a setter. Nothing is checked or
 * derived, so a field left unset stays null.
 */
package no.quanolia.alfresco.repo.bean;

import java.io.Serializable;

/**
 * The name and mail address of a person, as read from the person node.
 */
public class PersonBean implements Serializable {

	private static final long serialVersionUID = -3851240619384751204L;

	private String firstName;
	private String lastName;
	private String email;
	private String userName;
	/**
	 * Kept in its own field; setting the first or last name does not change it.
	 */
	private String fullName;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
}
