/*
 * Serializable view of a category, holding its node reference, name, description, a children flag
 * and create, edit and delete flags, with a natural order by name. The flag getters use a getIs
 * prefix, so bean-style lookups see properties such as isCreate rather than create.
 */
package no.quanolia.alfresco.repo.bean;

import java.io.Serializable;

public class CategoryManagerBean implements Serializable, Comparable<CategoryManagerBean>{
	
	private static final long serialVersionUID = 6073551451004750485L;

	private String nodeRef;
	private String name;
	private String description;
	private boolean hasChildren;
	private boolean create;
	private boolean edit;
	private boolean delete;
	
	public String getNodeRef() {
		return nodeRef;
	}
	public void setNodeRef(String nodeRef) {
		this.nodeRef = nodeRef;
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
	public boolean getIsHasChildren() {
		return hasChildren;
	}
	public void setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}
	public boolean getIsCreate() {
		return create;
	}
	public void setCreate(boolean create) {
		this.create = create;
	}
	public boolean getIsEdit() {
		return edit;
	}
	public void setEdit(boolean edit) {
		this.edit = edit;
	}
	public boolean getIsDelete() {
		return delete;
	}
	public void setDelete(boolean delete) {
		this.delete = delete;
	}
	
	
	/* Default sorting of categories */
	@Override
	public int compareTo(CategoryManagerBean category) {		
		
		// A null argument sorts after this bean.
		if (category == null){
			return -1;
		}
		
		// Null names sort after any non-null name; otherwise names compare case-insensitively, so
		// "apple" comes before "Banana" even though plain compareTo would put it after.
		if (this.name == null && category.getName() == null){ //Both null
			return 0;
		}else if (this.name != null && category.getName() == null  ){ //category name is null
			return -1;
		}else if (this.name == null && category.getName() != null ){ //this.name is null
			return 1;
		}
	
		return this.name.compareToIgnoreCase(category.getName());
	}
}
