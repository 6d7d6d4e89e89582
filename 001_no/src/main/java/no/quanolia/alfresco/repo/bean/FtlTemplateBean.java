/*
 * Serializable holder describing a template: its filename, a default filename, its path and a
 * default flag. The flag getter is getIsDefaultTemplate, so bean-style access names that property
 * isDefaultTemplate.
 */
package no.quanolia.alfresco.repo.bean;

import java.io.Serializable;

public class FtlTemplateBean implements Serializable{

	private static final long serialVersionUID = 113024757101589443L;
	
	private String filename;
	private boolean defaultTemplate;
	private String defaultFilename;
	private String ftlPath;
	
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getDefaultFilename() {
		return defaultFilename;
	}
	public void setDefaultFilename(String defaultFilename) {
		this.defaultFilename = defaultFilename;
	}
	public boolean getIsDefaultTemplate() {
		return defaultTemplate;
	}
	public void setDefaultTemplate(boolean defaultTemplate) {
		this.defaultTemplate = defaultTemplate;
	}
	public void setFtlPath(String ftlPath) {
		this.ftlPath = ftlPath;
	}
	public String getFtlPath() {
		return ftlPath;
	}
	
}
