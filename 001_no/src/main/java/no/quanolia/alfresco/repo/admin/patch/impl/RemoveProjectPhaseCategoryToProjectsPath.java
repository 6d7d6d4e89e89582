/*
 * For each project site under the Sites space, deletes the "Project-category" category below that
 * project's entry in the Lyse/Prosjekt category tree. setUp resolves the Sites folder from the
 * importer bootstrap store and the company-home and sites child names in its configuration, and
 * fails the patch unless that path matches exactly one node. applyInternal then walks the
 * project-typed children that have the "lyse-project" preset and looks each one up through
 * ProjectService. It counts deleted categories against sites whose project category exists but
 * lacks that child. Sites with no category under Prosjekt are passed over without being counted.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.importer.ImporterBootstrap;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.admin.PatchException;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.CategoryService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.namespace.QName;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Search the "Categories" structure for categories created for each project
 * phase, and delete them.
 * <p>
 * This patch is used only for wiping out already created categories.
 */
public class RemoveProjectPhaseCategoryToProjectsPath extends AbstractPatch {
	private static final String MSG_SUCCESS = "patch.removeProjectPhaseCategoryToProjectsPath.result";
	private static final String PROPERTY_COMPANY_HOME_CHILDNAME = "spaces.company_home.childname";
	private static final String PROPERTY_SITES_CHILDNAME = "spaces.sites.childname";
	/**
	 * Base path of the per-project categories; a site short name is appended as one more cm: step.
	 */
	private static final String XPATH = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt";

	private ImporterBootstrap importerBootstrap;
	private ProjectService projectService;
	private CategoryService categoryService;
	
	public void setCategoryService(CategoryService categoryService) {
		this.categoryService = categoryService;
	}
	
	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	public void setImporterBootstrap(ImporterBootstrap importerBootstrap) {
		this.importerBootstrap = importerBootstrap;
	}

	@Override
	protected void checkProperties() {
		super.checkProperties();
		// Only these two are checked here; categoryService is not part of the check.
		checkPropertyNotNull(importerBootstrap, "importerBootstrap");
		checkPropertyNotNull(projectService, "projectService");
	}

	/**
	 * @return Returns the Sites Node Ref in Company Home
	 */
	protected NodeRef setUp() throws Exception {
		// retrieve the bootstrap location
		StoreRef storeRef = importerBootstrap.getStoreRef();
		// setUp throws before any search when the bootstrap store is unset.
		if (storeRef == null) {
			throw new PatchException(
					"Bootstrap store has not been set");
		}
		NodeRef storeRootNodeRef = nodeService.getRootNode(storeRef);

		// retrieve configurations property
		Properties configuration = importerBootstrap.getConfiguration();
		String companyHomeChildName = configuration.getProperty(PROPERTY_COMPANY_HOME_CHILDNAME);
		// A property that is missing or has an empty value both abort the patch.
		if (companyHomeChildName == null || companyHomeChildName.length() == 0) {
			throw new PatchException(
					"Bootstrap property '" + PROPERTY_COMPANY_HOME_CHILDNAME + "' is not present");
		}
		String sitesChildName = configuration.getProperty(PROPERTY_SITES_CHILDNAME);
		if (sitesChildName == null || sitesChildName.length() == 0) {
			throw new PatchException(
					"Bootstrap property '" + PROPERTY_SITES_CHILDNAME + "' is not present");
		}

		// Get the sites node
		StringBuilder sb = new StringBuilder(256);
		// With child names X and Y the query path becomes "/X/Y", evaluated from the store root.
		sb.append("/").append(companyHomeChildName);
		sb.append("/").append(sitesChildName);
		String xpath = sb.toString();
		List<NodeRef> nodeRefs = searchService.selectNodes(
				storeRootNodeRef,
				xpath,
				null,
				this.namespaceService,
				false);
		// Exactly one match is required: no match and several matches each raise a PatchException
		// that lists the root and the path.
		if (nodeRefs.isEmpty()) {
			throw new PatchException("XPath didn't return any results: \n"
					+ "   root: " + storeRootNodeRef + "\n"
					+ "   xpath: " + xpath);
		} else if (nodeRefs.size() > 1) {
			throw new PatchException("XPath returned too many results: \n"
					+ "   root: " + storeRootNodeRef + "\n"
					+ "   xpath: " + xpath + "\n"
					+ "   results: " + nodeRefs);
		}
		
		// done
		return nodeRefs.get(0);
	}

	@Override
	protected String applyInternal() throws Exception {
		NodeRef sitesNodeRef = setUp();
		if (sitesNodeRef == null || !nodeService.exists(sitesNodeRef)) {
			throw new IllegalStateException("Sites Space not found in Company Home!");
		}
		
		// Set sized for its single element.
		Set<QName> types = new HashSet<>(1, 1.0f);
		types.add(LyseProjectModel.TYPE_PROJECT);
		
		int deleted = 0;
		int skipped = 0;
		List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(sitesNodeRef, types);
		for (ChildAssociationRef siteChildAssoc : childAssocs) {
			NodeRef siteNodeRef = siteChildAssoc.getChildRef();
			
			String sitePreset = (String) nodeService.getProperty(siteNodeRef, SiteModel.PROP_SITE_PRESET);
			
			// Nodes with any other preset, or with no preset, are ignored.
			if (!"lyse-project".equals(sitePreset))
				continue;
			
			SiteInfo site = projectService.getProjectForNode(siteNodeRef);
			
			// For short name "alpha" this becomes
			// "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:alpha".
			String xPath = XPATH + "/cm:" + site.getShortName();
			
			List<NodeRef> res = searchService.selectNodes(
					nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE), xPath, null, namespaceService, false);
			// Sites without a category node raise neither counter.
			if(res.isEmpty())
				continue;

			String xPathMeetingCategory = XPATH + "/cm:" + site.getShortName()+ "/cm:Project-category";
			
			List<NodeRef> nodeRefs = searchService.selectNodes(
					nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE), xPathMeetingCategory, null,
					namespaceService, false);
			
			if (!nodeRefs.isEmpty()) {
				// Only the first match is deleted when the path matches more than one node.
				categoryService.deleteCategory(nodeRefs.get(0));
				++deleted;
			} else {
				++skipped;
			}
		}
		
		// The message receives the deleted count first and the skipped count second.
		return I18NUtil.getMessage(MSG_SUCCESS, deleted, skipped);
	}
}
