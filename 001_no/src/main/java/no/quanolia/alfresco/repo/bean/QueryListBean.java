/*
 * Immutable description of a query list: name, title, description, item type, query type and a
 * link node, all fixed by the constructor with no setters. The node getter is named
 * getQueryListLinkNodeRef, so bean-style access sees it as queryListLinkNodeRef.
 */
package no.quanolia.alfresco.repo.bean;

import java.io.Serializable;

import org.alfresco.service.cmr.repository.NodeRef;

public class QueryListBean implements Serializable {
	
	private static final long serialVersionUID = 1410658337135424392L;

	private String queryListName;
	
	private String queryListTitle;
	
	private String queryListDescription;
	
	private String itemType;
	
	private String queryType;
		
	/**
	 * Stored as given; a null node is accepted and returned unchanged.
	 */
	private NodeRef linkNodeRef;
		
	/**
	 * No argument is checked, so any field may be null.
	 */
	public QueryListBean(String queryListName, String queryListTitle, String queryListDescription, String itemType, String queryType, NodeRef linkNodeRef) {
		this.queryListName = queryListName;
		this.queryListTitle = queryListTitle;
		this.queryListDescription = queryListDescription;
		this.itemType = itemType;
		this.queryType = queryType;
		this.linkNodeRef = linkNodeRef;
	}
	
	public String getQueryListName() {
		return queryListName;
	}
	
	public NodeRef getQueryListLinkNodeRef() {
		return linkNodeRef;
	}
	
	public String getQueryListTitle() {
		return queryListTitle;
	}
	
	public String getQueryListDescription() {
		return queryListDescription;
	}

	public String getItemType() {
		return itemType;
	}

	public String getQueryType() {
		return queryType;
	}
	
}
