/*
 * Builds the template model that describes one project site. It reads the site node's project
 * properties, turns the list-constrained level, type and status values into display labels,
 * formats the dates, and adds breadcrumbs and sub-projects. executeImpl loads the project-level
 * constraint into a field before it calls getParentData and getChildrenData, and both helpers read
 * that field, so they work only after that assignment. Breadcrumbs come from walking sub-project
 * associations upwards from the site node, and children from following them downwards. Both
 * produce maps with the keys projectName, projectLevelLabel and siteShortname.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.dictionary.constraint.ListOfValuesConstraint;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.dictionary.ConstraintDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class ProjectInformationWebScript extends DeclarativeWebScript implements InitializingBean {

	private static final Logger LOG = Logger.getLogger(ProjectInformationWebScript.class);

	private SiteService siteService;
	private ProjectService projectService;
	private NodeService nodeService;
	private DictionaryService dictionaryService;

	/**
	 * executeImpl fills these on every request, and the two helper methods read them to label each
	 * related project's level.
	 */
	private ConstraintDefinition constraintDefProjectLevel;
	private ListOfValuesConstraint lovConstraintProjectLevel;

	
	@Override
	protected Map<String, Object> executeImpl(final WebScriptRequest req, final Status status, final Cache cache) {
		if (LOG.isTraceEnabled()) {
			LOG.trace(ProjectInformationWebScript.class.getName() + ".executeImpl");
		}
		// The formatter is created per request and is used only for the start and end dates below,
		// giving zero-padded year-month-day strings.
		final DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		// These two assignments must come before getParentData and getChildrenData run, because
		// both use lovConstraintProjectLevel to label levels.
		constraintDefProjectLevel = dictionaryService.getConstraint(LyseProjectModel.CONSTRAINT_PROJECT_LEVEL);
		lovConstraintProjectLevel = (ListOfValuesConstraint) constraintDefProjectLevel.getConstraint();

		final Map<String, Object> result = new HashMap<String, Object>();
		final String siteShortName = req.getParameter("shortname");
		if (LOG.isDebugEnabled())
			LOG.debug("Getting project information for site " + siteShortName);
		// The "shortname" request parameter names the site, and its node holds all the project
		// properties read below.
		final SiteInfo site = siteService.getSite(siteShortName);
		final NodeRef siteNodeRef = site.getNodeRef();
		final Map<QName, Serializable> properties = nodeService.getProperties(siteNodeRef);
		final String projectName = (String) properties.get(LyseProjectModel.PROP_PROJECT_NAME);
		final String projectDescription = (String) properties.get(LyseProjectModel.PROP_PROJECT_DESCRIPTION);
		final String projectManagerName = (String) properties.get(LyseProjectModel.PROP_PROJECT_MANAGER_FULL_NAME);
		final String projectManagerUserName = (String) properties.get(LyseProjectModel.PROP_PROJECT_MANAGER_USERNAME);
		// The case-number property is multi-valued, so it is read as a list and passed to the
		// model unchanged.
		@SuppressWarnings("unchecked")
		final List<String> projectCaseNumbers = (List<String>) properties.get(LyseProjectModel.PROP_PROJECT_CASE_NUMBER);
		final List<AssociationRef> projectManagerAssocs = nodeService.getTargetAssocs(siteNodeRef, LyseProjectModel.ASSOC_PROJECT_MANAGER);
		// This stays empty when the site has no project-manager association; when there are
		// several, only the first target is reported.
		String projectManagerNodeRef = "";
		if (projectManagerAssocs.size()>0) {
			projectManagerNodeRef = projectManagerAssocs.get(0).getTargetRef().toString();
		}
		
		// Handle properties from dictionary
		final String projectLevelValue = (String) properties.get(LyseProjectModel.PROP_PROJECT_LEVEL);		
		// The stored value is the constraint's allowed value, and getDisplayLabel maps it to the
		// label shown to users; both the value and the label go into the model.
		final String projectLevelLabel = lovConstraintProjectLevel.getDisplayLabel(projectLevelValue, dictionaryService);

		final ConstraintDefinition constraintDefProjectType = dictionaryService.getConstraint(LyseProjectModel.CONSTRAINT_PROJECT_TYPE);		
		final ListOfValuesConstraint lovConstraintProjectType = (ListOfValuesConstraint) constraintDefProjectType.getConstraint();
		
		final String projectTypeValue = (String) properties.get(LyseProjectModel.PROP_PROJECT_TYPE);		
		final String projectTypeLabel = lovConstraintProjectType.getDisplayLabel(projectTypeValue, dictionaryService);

		final ConstraintDefinition constraintDefProjectStatus = dictionaryService.getConstraint(LyseProjectModel.CONSTRAINT_PROJECT_STATUS);		
		final ListOfValuesConstraint lovConstraintProjectStatus = (ListOfValuesConstraint) constraintDefProjectStatus.getConstraint();
		
		final String projectStatusValue = (String) properties.get(LyseProjectModel.PROP_PROJECT_STATUS);
		final String projectStatusLabel = lovConstraintProjectStatus.getDisplayLabel(projectStatusValue, dictionaryService);
		
		// Id, number, program and the two dates default to an empty string when unset, while name,
		// description, manager and the raw level, type and status values are passed on as read,
		// possibly null.
		String projectId = (String) properties.get(LyseProjectModel.PROP_PROJECT_ID);
		if (null == projectId) projectId = "";
		// The number is stored as a Long and rendered with toString, so 42 becomes "42".
		final Long projectNumber = (Long) properties.get(LyseProjectModel.PROP_PROJECT_NUMBER);
		String projectNumberString = "";
		if (projectNumber != null) {
			projectNumberString = projectNumber.toString();
		}
		
		String projectProgramName = (String) properties.get(LyseProjectModel.PROP_PROJECT_PROGRAM);
		if (null == projectProgramName) projectProgramName = "";			

		// A missing date yields an empty string rather than a formatted value.
		final java.util.Date projectStartDate = (Date) properties.get(LyseProjectModel.PROP_PROJECT_START_DATE);
		String projectStartDateString = "";
		if (projectStartDate != null) {
			projectStartDateString = dateFormatter.format(projectStartDate);
		}

		final java.util.Date projectEndDate = (Date) properties.get(LyseProjectModel.PROP_PROJECT_END_DATE);		
		String projectEndDateString = "";
		if (projectEndDate != null) {
			projectEndDateString = dateFormatter.format(projectEndDate);
		}		

		
		/**
		 * Retrieve breadcrumbs (parents)
		 */
		List<HashMap<String, String>> breadCrumbs = null;
		// getParentData returns the nearest parent first, and reversing puts the top-most parent
		// first, so parents [sub-program, program] become [program, sub-program].
		try {
			breadCrumbs = this.getParentData(siteNodeRef);
			Collections.reverse(breadCrumbs);	
		} catch (Exception e) {
			LOG.warn("Threw an error which was ignored. Tenant always does this but if your looking for a specific error regarding breadcrums look here.");
		}
		
		/**
		 * Retrieve children (sub-projects)
		 */

		List<HashMap<String, String>> children = this.getChildrenData(siteNodeRef);
		
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Program Name: " + projectProgramName);
			LOG.debug("Project Number: " + projectNumber);
		}
		
		// These keys are the names under which the declarative web script's view sees each value.
		result.put("projectProgramName", projectProgramName);
		result.put("projectStatusValue", projectStatusValue);
		result.put("projectStatusLabel", projectStatusLabel);	
		result.put("projectStartDate", projectStartDateString);
		result.put("projectEndDate", projectEndDateString);
		result.put("projectTypeLabel", projectTypeLabel);
		result.put("projectTypeValue", projectTypeValue);	
		result.put("projectId", projectId);
		result.put("projectNumber", projectNumberString);		
		result.put("projectName", projectName);
		result.put("projectLevelValue", projectLevelValue);
		result.put("projectLevelLabel", projectLevelLabel);
		result.put("projectShortName", siteShortName);
		result.put("projectDescription", projectDescription);
		result.put("projectCaseNumbers", projectCaseNumbers);
		result.put("projectManagerName", projectManagerName);
		result.put("projectManagerUserName", projectManagerUserName);
		result.put("projectManagerNodeRef", projectManagerNodeRef);
		// The key is present only when the parent walk succeeded, so the view has to cope with its
		// absence.
		if (breadCrumbs != null) {
			result.put("breadCrumbs", breadCrumbs);
		}
		result.put("children", children);

		if (LOG.isTraceEnabled()) {
			LOG.trace(ProjectInformationWebScript.class.getName() + ".executeImpl returns " + result.toString());
		}
		return result;
	}

	
	/**
	 * Get a list of children relative to a nodeRef. 
	 * @param siteNodeRef
	 * @return List<HashMap<String, String>>, map with immediate children (sub-projects)
	 */

	
	private List<HashMap<String, String>> getChildrenData(
			final NodeRef siteNodeRef) {		
		// Sub-projects are the targets of ASSOC_SUB_PROJECT from this site node, kept in the order
		// the node service returns them.
		final List<AssociationRef> childAssocs = nodeService.getTargetAssocs(siteNodeRef, LyseProjectModel.ASSOC_SUB_PROJECT);		
		if (LOG.isDebugEnabled())
			LOG.debug("Number of children : " + childAssocs.size());
		final List<HashMap<String, String>> children = new ArrayList<HashMap<String, String>>();
		for (final AssociationRef childAssoc : childAssocs) {
			final HashMap<String, String> child = new HashMap<String, String>();
			final NodeRef childNodeRef = childAssoc.getTargetRef();
			
			final Map<QName, Serializable> childProperties = nodeService.getProperties(childNodeRef);
			final String childProjectName = (String) childProperties.get(LyseProjectModel.PROP_PROJECT_NAME);
			final String childProjectLevelValue = (String) childProperties.get(LyseProjectModel.PROP_PROJECT_LEVEL);
			// This relies on the field set in executeImpl, so the method must not run before that
			// assignment.
			final String childProjectLevelLabel = lovConstraintProjectLevel.getDisplayLabel(childProjectLevelValue, dictionaryService);
			child.put("projectName", childProjectName);
			child.put("projectLevelLabel", childProjectLevelLabel);	
			// Each target node is looked up as a site to get its short name, so every sub-project
			// target is expected to be a site node.
			final SiteInfo childSite = siteService.getSite(childNodeRef);			
			child.put("siteShortname", childSite.getShortName());
			children.add(child);
		}

		return children;
	}


	/**
	 * From a nodeRef, walk up the sub-project associations and collect each parent,
	 * stopping after the first parent on program level (which is included).
	 * @param siteNodeRef
	 * @return List<HashMap<String, String>>, map with parents, nearest parent first
	 */	
	private List<HashMap<String, String>> getParentData(final NodeRef siteNodeRef) {

		// Parents are appended nearest first, and executeImpl reverses the list.
		final List<HashMap<String, String>> breadCrumbs =  new ArrayList<HashMap<String, String>>();

		NodeRef parentNodeRef = siteNodeRef;
		// The throw fires at i = 999 before any lookup, so at most 999 parents are visited before
		// the walk gives up, for example when the sub-project associations form a cycle.
		final int MAX_ITERATIONS = 1000;

		for (int i=0; i<MAX_ITERATIONS; i++) {
			if (i == MAX_ITERATIONS-1) {
				throw new AlfrescoRuntimeException("Error: Cannot traverse to parent node!");
			}			
			// A parent is the source of a sub-project association that points at the current node.
			// With no such association the current node is the top and the walk ends; with
			// several, only the first source is followed.
			final List<AssociationRef> parentAssocs = nodeService.getSourceAssocs(parentNodeRef, LyseProjectModel.ASSOC_SUB_PROJECT);			
			if (parentAssocs.size() == 0) {
				break;
			}
			parentNodeRef = parentAssocs.get(0).getSourceRef();	
			// A final copy is needed because the anonymous RunAsWork classes below capture it.
			final NodeRef parentNode = parentNodeRef;

			// The site and properties of each parent are read as the system user, so the
			// breadcrumb can be built even where the caller's own permissions would not allow
			// reading the parent.
			final SiteInfo parentSiteInfo = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<SiteInfo>()
			{
			    public SiteInfo doWork() throws Exception
			    {

			        return siteService.getSite(parentNode);
			    }
			}
			);
					
			final Map<QName, Serializable> parentProperties = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Map<QName, Serializable>>()
					{
					    public Map<QName, Serializable> doWork() throws Exception
					    {
							
							return nodeService.getProperties(parentNode);
					    }
					}
			);
				
			final String parentProjectLevelValue = (String) parentProperties.get(LyseProjectModel.PROP_PROJECT_LEVEL);
			final String parentProjectLevelLabel = lovConstraintProjectLevel.getDisplayLabel(parentProjectLevelValue, dictionaryService);	
						
			final HashMap<String, String> parentData = new HashMap<String, String>();
			parentData.put("projectName", (String) parentProperties.get(LyseProjectModel.PROP_PROJECT_NAME));
			parentData.put("projectLevelLabel", parentProjectLevelLabel);
			parentData.put("siteShortname", parentSiteInfo.getShortName());
			breadCrumbs.add(parentData); // postpone reversion

			if (LOG.isDebugEnabled()) {
				LOG.debug("Parent level: " + parentProjectLevelLabel);
			}

			// The display label, not the stored value, is compared with the PROGRAM level value.
			// The program-level parent has already been added above, so it ends the list.
			if (parentProjectLevelLabel.equals(LyseProjectModel.ProjectLevel.PROGRAM.getValue())) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Top parent site is not added to breadcrumbs.");
				}
				break;
			}
		}

		return breadCrumbs;
	}

	
	/**
	 * Bean start-up fails if any of these four injected services is missing.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(siteService);
		Assert.notNull(projectService);
		Assert.notNull(nodeService);
		Assert.notNull(dictionaryService);
	}

	public void setNodeService(final NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setProjectService(final ProjectService projectService) {
		this.projectService = projectService;
	}

	public void setSiteService(final SiteService siteService) {
		this.siteService = siteService;
	}
	
	public void setDictionaryService(final DictionaryService dictionaryService) {
		this.dictionaryService = dictionaryService;
	}

}
