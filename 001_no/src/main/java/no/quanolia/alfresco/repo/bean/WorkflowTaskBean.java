/*
 * Mutable holder of five string fields of one task, filled through setters and read through
 * getters. No field is checked, so an unset field stays null.
 */
package no.quanolia.alfresco.repo.bean;

import java.io.Serializable;

/**
 * One workflow task as shown in a list. isPooled holds "true" or "false" as a string.
 */
public class WorkflowTaskBean implements Serializable {

	private static final long serialVersionUID = 2467193057710534298L;

	private String id;
	private String name;
	private String description;
	/**
	 * Because the getter is named getIsPooled, a JavaBeans property reader sees this as a string
	 * property named "isPooled".
	 */
	private String isPooled;
	private String workflowId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIsPooled() {
		return isPooled;
	}

	public void setIsPooled(String isPooled) {
		this.isPooled = isPooled;
	}

	public String getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}
}
