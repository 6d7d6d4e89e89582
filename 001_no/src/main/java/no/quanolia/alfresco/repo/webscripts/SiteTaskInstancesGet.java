/*
 * Builds the JSON model of workflow tasks for a site task dashlet on top of Alfresco's workflow
 * web script base. buildModel reads the request parameters and works out which site short names to
 * accept: the requested site or the filter site, plus existing subproject sites when the site
 * preset is lyse-project. Tasks are gathered in one of three ways: a per-site query within one
 * process instance, the user's assigned and pooled tasks combined, or a general query. Each task
 * is checked against its data list item's site through validForSiteDashlet and against the
 * priority, date and exclude filters in matches. The tasks that pass are paged into the model.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.repo.web.scripts.workflow.AbstractWorkflowWebscript;
import org.alfresco.repo.web.scripts.workflow.WorkflowModelBuilder;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ModelUtil;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

/**
 * This class will filter off the tasks to be displayed on the site-task dashlet.
 * An additional filter is a filter is added for finding task instances in a given site.
 * If a site is provided and it has a subproject hierarchy, the dashlet will also
 * display tasks from subprojects (downfiltering).
 *
 */
public class SiteTaskInstancesGet extends AbstractWorkflowWebscript {

	/** Parameter names */
	public static final String PARAM_SITE = "site";
	/**
	 * filtersite narrows results to one site. The literal value "undefined" is treated the same as
	 * an absent value, both when choosing sites and in the per-task check.
	 */
	public static final String PARAM_FILTER_SITE = "filtersite";
	public static final String PARAM_AUTHORITY = "authority";
	public static final String PARAM_STATE = "state";
	public static final String PARAM_PRIORITY = "priority";
	public static final String PARAM_DUE_BEFORE = "dueBefore";
	public static final String PARAM_DUE_DATE = "dueDate";
	public static final String PARAM_CREATED_DATE = "createdDate";
	public static final String PARAM_ORDER_BY = "orderBy";
	public static final String PARAM_SORT_ORDER = "sortOrder";
	public static final String PARAM_ASCENDING = "asc";
	public static final String PARAM_DUE_AFTER = "dueAfter";
	public static final String PARAM_CREATED_AFTER = "createdAfter";
	public static final String PARAM_PROPERTIES = "properties";
	public static final String PARAM_POOLED_TASKS = "pooledTasks";
	public static final String VAR_WORKFLOW_INSTANCE_ID = "workflow_instance_id";
	/**
	 * A site parameter equal to this value, ignoring case, turns site filtering off entirely.
	 */
	public static final String ALLSITES = "allsites";

    private static final Logger LOG = Logger.getLogger(SiteTaskInstancesGet.class);

	private SiteService siteService;
	private ProjectService projectService;
	/**
	 * The comparators hold no state, so one shared instance of each serves every request.
	 */
	private WorkflowTaskStartDescComparator taskStartComparator = new WorkflowTaskStartDescComparator();
	private WorkflowTaskDueDateDescComparator taskDueDateComparator = new WorkflowTaskDueDateDescComparator();

	@Override
	protected Map<String, Object> buildModel(WorkflowModelBuilder modelBuilder, WebScriptRequest req, Status status,
			Cache cache) {

		// Template variables, e.g. the workflow instance id
		Map<String, String> params = req.getServiceMatch().getTemplateVars();

		// Retrieve optional parameters
		Map<String, Object> filters = new HashMap<String, Object>(4);
		// An empty or missing authority falls back to the current user's name.
		String authority = getAuthority(req);

		if (authority == null) {
			authority = authenticationService.getCurrentUserName();
		}

		// state stays null when the parameter is absent. Only the assigned/pooled branch below
		// defaults it to IN_PROGRESS.
		WorkflowTaskState state = getState(req);

		String workflowInstanceId = params.get(VAR_WORKFLOW_INSTANCE_ID);
		Boolean pooledTasksOnly = getPooledTasks(req);
		List<String> properties = getProperties(req);

		// A null priority is stored as well, but matches skips null filter values, so an absent
		// priority has no effect.
		filters.put(PARAM_PRIORITY, req.getParameter(PARAM_PRIORITY));
		processDateFilter(req, PARAM_DUE_BEFORE, filters);
		processDateFilter(req, PARAM_DUE_AFTER, filters);
		processDateFilter(req, PARAM_CREATED_AFTER, filters);

		String orderBy = getOrderBy(req);
		String sortOrder = getSortOrder(req);

		// When present, the exclude parameter drops tasks whose type matches it inside matches. An
		// empty value adds no filter.
		String excludeParam = req.getParameter(PARAM_EXCLUDE);

		if ((excludeParam != null) && excludeParam.length() > 0) {
			filters.put(PARAM_EXCLUDE, new ExcludeFilter(excludeParam));
		}

		// customProps carries the site restriction into workflow queries as a process custom
		// property. The same map is overwritten once per site further down.
		Map<QName, Object> customProps = new HashMap<QName, Object>(1);

		String site = req.getParameter(PARAM_SITE);
		String filterSite = req.getParameter(PARAM_FILTER_SITE);

		// Collects the short names of every site whose tasks the dashlet accepts. It stays empty
		// only when no site is requested.
		List<String> assocSites = new ArrayList<String>();
		if (site.equalsIgnoreCase(ALLSITES)) {
			// Do not filter out tasks on \All\ sites
			site = null;
		}

		if (site != null) {

			// An explicit filter site replaces the requested site and skips the subproject
			// expansion, e.g. site=a with filtersite=b yields assocSites [b].
			if (!StringUtils.equalsIgnoreCase(filterSite, "undefined") && StringUtils.isNotEmpty(filterSite)) {
				customProps.put(LyseWorkflowModel.SITE, filterSite);
				assocSites.add(filterSite);
			}
			else {

				customProps.put(LyseWorkflowModel.SITE, site);

				assocSites.add(site);
				SiteInfo siteObj = siteService.getSite(site);
				// Only lyse-project sites add their subprojects, and hasSite drops subproject
				// names that have no site. For example, a project with children x and y where only
				// x has a site yields [site, x].
				String type = (String) nodeService.getProperty(siteObj.getNodeRef(), SiteModel.PROP_SITE_PRESET);
				if (StringUtils.equals(type, "lyse-project")) {
					Set<String> subSites = projectService.getSubProjects(siteObj.getShortName());

					for (String child : subSites) {
						if (siteService.hasSite(child)) {
							assocSites.add(child);
						}
					}
				}

			}

		}

		List<WorkflowTask> allTasks = new ArrayList<WorkflowTask>();
		// With a workflow instance id, tasks come from querying that process, restricted to the
		// authority as potential actor and to each accepted site in turn.
		if (workflowInstanceId != null) {
			WorkflowTaskQuery taskQuery = new WorkflowTaskQuery();
			taskQuery.setActive(null);
			taskQuery.setProcessId(workflowInstanceId);
			taskQuery.setTaskState(state);

			taskQuery.setOrderBy(new WorkflowTaskQuery.OrderBy[] {WorkflowTaskQuery.OrderBy.TaskDue_Asc });
			taskQuery.setProcessCustomProps(customProps);
			if (authority != null) {
				// Note. Authority is interpreted as potential owner (not
				// necessarily actual owner)
				// TODO: Parameter to differentiate between the two?
				taskQuery.setActorId(authority);
			}

			// With no accepted sites, the empty customProps applies and one query runs. Otherwise
			// one query runs per site, so three accepted sites issue three queries and their
			// results are concatenated.
			if (assocSites.isEmpty()) {
				allTasks.addAll(workflowService.queryTasks(taskQuery, true));
			}
			else {
				// Dashlet is local, look for tasks from every subsite and self
				for (String s : assocSites) {
					// The same map and query object are changed in place for each site, so exactly
					// one site value is in effect per query.
					customProps.put(LyseWorkflowModel.SITE, s);
					taskQuery.setProcessCustomProps(customProps);
					allTasks.addAll(workflowService.queryTasks(taskQuery, true));
				}
			}

		}
		else {

			// The default to in-progress tasks applies only here; the instance query above keeps a
			// null state.
			if (state == null) {
				state = WorkflowTaskState.IN_PROGRESS;
			}

			if (authority != null) {

				// Assigned tasks are narrowed by state in the service call, but pooled tasks are
				// not, which is why the loop below re-checks the state of every task.
				List<WorkflowTask> tasks = workflowService.getAssignedTasks(authority, state, true);
				List<WorkflowTask> pooledTasks = workflowService.getPooledTasks(authority, true);

				// pooledTasks=true keeps only pooled tasks and false keeps only assigned tasks. An
				// absent parameter keeps both, with assigned tasks first.
				if (pooledTasksOnly != null) {
					if (pooledTasksOnly) {
						allTasks = new ArrayList<WorkflowTask>(pooledTasks.size());
						allTasks.addAll(pooledTasks);
					}
					else {
						allTasks = new ArrayList<WorkflowTask>(tasks.size());
						allTasks.addAll(tasks);
					}
				}
				else {
					allTasks = new ArrayList<WorkflowTask>(tasks.size() + pooledTasks.size());
					allTasks.addAll(tasks);
					allTasks.addAll(pooledTasks);
				}

				// filter tasks for correct state
				Iterator<WorkflowTask> iterator = allTasks.iterator();
				while (iterator.hasNext()) {
					WorkflowTask workflowTask = iterator.next();
					if (!state.equals(workflowTask.getState())) {
						iterator.remove();
					}
				}

				// Both comparators sort newest first: orderBy=dueDate sorts by due date, and any
				// other value, including createdDate or none, sorts by start time.
				if (StringUtils.equals(orderBy, "dueDate")) {
					Collections.sort(allTasks, taskDueDateComparator);
				}
				else if (StringUtils.equals(orderBy, "createdDate")) {
					Collections.sort(allTasks, taskStartComparator);
				}
				else {
					// Default to createdDate. Should not get here from
					// scroller, as createdDate desc is selected by default.
					Collections.sort(allTasks, taskStartComparator);
				}

				// The comparators give descending order, so reversing gives ascending order. Tasks
				// lacking the date, which sort first, then end up last.
				if (StringUtils.equals(sortOrder, PARAM_ASCENDING)) {
					Collections.reverse(allTasks);
				}

			}
			else {
				// Without an authority, every task in the given state is queried, still restricted
				// by site through customProps and ordered by due date ascending.
				WorkflowTaskQuery taskQuery = new WorkflowTaskQuery();
				taskQuery.setTaskState(state);
				taskQuery.setActive(null);
				taskQuery.setOrderBy(new WorkflowTaskQuery.OrderBy[] {WorkflowTaskQuery.OrderBy.TaskDue_Asc });
				taskQuery.setProcessCustomProps(customProps);

				allTasks = workflowService.queryTasks(taskQuery, true);
			}

		}

		// maxItems -1 means unlimited, and skipCount 0 means starting at the first match.
		int maxItems = getIntParameter(req, PARAM_MAX_ITEMS, -1);
		int skipCount = getIntParameter(req, PARAM_SKIP_COUNT, 0);

		// loop over tasks and filter based on defined filters
		int totalCount = 0;
		// Site checks and filters run after retrieval, so totalCount and the paging count only
		// tasks that pass them.
		ArrayList<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < allTasks.size(); i++) {
			final WorkflowTask task = allTasks.get(i);
			final Map<QName, Serializable> taskProps = task.getProperties();

			// The related data list item decides which site a task belongs to. A task without one
			// is logged but kept, and only the filters are applied to it.
			NodeRef datalistItem = (NodeRef) taskProps.get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

			if (site != null) {

				if (datalistItem != null) {
					// The lookup runs as the System user, so the existence check and site
					// resolution do not depend on the caller's access to the item. A deleted item
					// yields a null site, which validForSiteDashlet rejects.
					SiteInfo datalistSite = AuthenticationUtil.runAs(
							new AuthenticationUtil.RunAsWork<SiteInfo>() {
								@Override
								public SiteInfo doWork() throws Exception {
									if (!nodeService.exists(datalistItem)) {
										LOG
												.warn(String
														.format(
																"Task %s contained reference to deleted data list item: %s",
																task, datalistItem));
										return null;
									}
									return siteService
											.getSite((NodeRef) taskProps.get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));
								}
							}, "System");


					// Keeps the task when no usable filter site is given or when the item's site
					// short name equals it, e.g. filtersite=b drops a task whose item lives in
					// site c.
					if (!(StringUtils.isEmpty(filterSite) || StringUtils.equals(filterSite, "undefined")
							|| (datalistSite != null && filterSite.equals(datalistSite.getShortName())))) {
						continue;
					}

					// The dashlet site is always the requested site, even when a filter site
					// replaced it in assocSites.
					SiteInfo requestingSite = siteService.getSite(site);
					if (!validForSiteDashlet(task, requestingSite, datalistSite, assocSites)) {
						continue;
					}
				}
				else {
					LOG.warn(String.format("No related datalist item on task '%s'.", task.getName()));
				}

			}

			// apply filters
			if (matches(task, filters)) {
				// Increase the total count
				++totalCount;
				// do not build model content beyond the max item required
				if (totalCount > skipCount && (maxItems < 0 || maxItems > results.size())) {
					// Every passing task raises totalCount, but models are built only past
					// skipCount and up to maxItems. With skipCount 10 and maxItems 5, matches 11
					// to 15 are returned while totalCount still counts all matches.
					results.add(modelBuilder.buildSimple(task, properties));
				}
			}

		}

		Map<String, Object> model = new HashMap<String, Object>();
		// Paging is added only when the caller set maxItems or skipCount, and an unlimited page
		// size is reported as the total count.
		model.put("taskInstances", results);
		// create the model - for 'simple' representation in JSON
		if ((maxItems != -1) || (skipCount != 0)) {
			// set paging to also include totalCount
			model.put("paging", ModelUtil.buildPaging(totalCount, maxItems == -1 ? totalCount : maxItems, skipCount));
		}

		return model;
	}


	/**
	 * Interface discussion tasks on an interface-site dashlet pass only if the item's parent
	 * project's interface site is the dashlet site. Confirm-IFC tasks on a civil-site dashlet pass
	 * only if the project's civil site is the dashlet site. Any other task passes when the item's
	 * site is in assocSites or is the dashlet site. A null item site always fails.
	 */
	private boolean validForSiteDashlet(WorkflowTask task, SiteInfo dashletSite, SiteInfo datalistSite, List<String> assocSites) {
		if (datalistSite == null) {
			return false;
		}

		if ("interface-site".equals(dashletSite.getSitePreset()) &&
				(LyseWorkflowModel.TASK_ENG_INTERFACE_DISCUSSION_USER_TASK.toPrefixString(namespaceService)
				.equals(task.getName()) || LyseWorkflowModel.TASK_CDL_INTERFACE_DISCUSSION_USER_TASK
				.toPrefixString(namespaceService).equals(task.getName())
				|| LyseWorkflowModel.TASK_COMPANYS_DOCUMENT_INTERFACE_DISCUSSION_USER_TASK
						.toPrefixString(namespaceService).equals(task.getName())
				|| LyseWorkflowModel.TASK_CIVIL_INTERFACE_DISCUSSION_USER_TASK
						.toPrefixString(namespaceService).equals(task.getName()))) {

			// Both project lookups run as system, so the result does not depend on the caller's
			// permissions on the projects.
			SiteInfo interfaceProject = AuthenticationUtil.runAsSystem(
					new AuthenticationUtil.RunAsWork<SiteInfo>() {
						@Override
						public SiteInfo doWork() throws Exception {
							SiteInfo parentProject = projectService.getParentProject(datalistSite.getShortName());
							return projectService.getInterfaceSite(parentProject.getShortName());
						}
					});
			if (interfaceProject.getShortName().equals(dashletSite.getShortName())) {
				return true;
			}
			else {
				return false;
			}
		}
		else if ("civil-site".equals(dashletSite.getSitePreset())

				&& LyseWorkflowModel.TASK_ENG_CONFIRM_IFC_USER_TASK.toPrefixString(namespaceService).equals(
				task.getName())) {

			// Unlike the interface case, this lookup runs as the current user.
			SiteInfo civilProject = projectService.getCivilSiteForProject(datalistSite.getShortName());
			if (civilProject.getShortName().equals(dashletSite.getShortName())) {
				return true;
			}
			else {
				return false;
			}

		}
		else if (assocSites.contains(datalistSite.getShortName()) || datalistSite.getShortName().equals(dashletSite.getShortName())) {
			return true;
		}
		else {
			return false;
		}

	}


	/**
	 * Helper to extract the properties parameter
	 *
	 * @param req The WebScriptRequest
	 * @return List<String> the list of properties or null
	 */
	private List<String> getProperties(WebScriptRequest req) {
		// Returns null, not an empty list, when the parameter is absent. A value like "a,b"
		// becomes [a, b] with no trimming.
		List<String> result = null;

		String propertiesStr = req.getParameter(PARAM_PROPERTIES);
		if (propertiesStr != null) {
			result = Arrays.asList(propertiesStr.split(","));
		}

		return result;
	}

	/**
	 * Helper to extract the pooled tasks parameter
	 *
	 * @param req The WebScriptRequest
	 * @return Boolean the pooled tasks parameter (or null)
	 */
	private Boolean getPooledTasks(WebScriptRequest req) {
		Boolean result = null;

		String includePooledTasks = req.getParameter(PARAM_POOLED_TASKS);
		if (includePooledTasks != null) {
			// Boolean.valueOf gives true only for "true", ignoring case, so any other value that
			// is present selects assigned tasks only.
			result = Boolean.valueOf(includePooledTasks);
		}

		return result;
	}


	/**
	 * Helper to extract the order by parameter
	 *
	 * @param req The WebScriptRequest
	 * @return String the order by parameter
	 */
	private String getOrderBy(WebScriptRequest req) {
		return req.getParameter(PARAM_ORDER_BY);
	}

	/**
	 * Only the exact value "asc" reverses the order; any other value, or none, keeps the
	 * descending order.
	 */
	private String getSortOrder(WebScriptRequest req) {
		return req.getParameter(PARAM_SORT_ORDER);
	}

	/**
	 * Helper to extract the task state parameter
	 *
	 * @param req The WebScriptRequest
	 * @return WorkflowTaskState the state parameter (or null)
	 */
	private WorkflowTaskState getState(WebScriptRequest req) {
		WorkflowTaskState result = null;

		String stateName = req.getParameter(PARAM_STATE);
		if (stateName != null) {
			try {
				// Upper-casing makes the match case-insensitive, e.g. "completed" maps to
				// COMPLETED. An unknown name becomes a 400 response.
				result = WorkflowTaskState.valueOf(stateName.toUpperCase());
			}
			catch (IllegalArgumentException e) {
				String msg = "Unrecognised State parameter: " + stateName;
				throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, msg);
			}
		}

		return result;
	}

	/**
	 * Helper to extract the authority parameter
	 *
	 * @param req The WebScriptRequest
	 * @return String the authority (or null)
	 */
	private String getAuthority(WebScriptRequest req) {
		String authority = req.getParameter(PARAM_AUTHORITY);

		// An empty string is turned into null so that callers need only one check.
		if ((authority == null) || (authority.length() == 0)) {
			authority = null;
		}

		return authority;
	}

	/**
	 * Helper to filter a task against a given filters map
	 *
	 * @param task The WorkflowTask
	 * @param filters The Map of filters
	 * @return true => the task matches the fitlers, false => it does not
	 */
	private boolean matches(WorkflowTask task, Map<String, Object> filters) {
		// All filters must hold, and the loop stops at the first one that fails. Null filter
		// values are skipped.
		boolean result = true;

		for (String key : filters.keySet()) {
			Object filterValue = filters.get(key);
			if (filterValue == null) {
				continue;
			}

			if (key.equals(PARAM_EXCLUDE)) {
				ExcludeFilter excludeFilter = (ExcludeFilter) filterValue;

				// The task definition's type name, in prefixed form, is tested against the exclude
				// pattern.
				String type = task.getDefinition().getMetadata().getName().toPrefixString(namespaceService);
				if (excludeFilter.isMatch(type)) {
					result = false;
					break;
				}
			}
			else if (key.equals(PARAM_DUE_BEFORE)) {
				// dueBefore passes true as the before flag, while dueAfter and createdAfter pass
				// false.
				Date dueDate = (Date) task.getProperties().get(WorkflowModel.PROP_DUE_DATE);
				if (!(isDateMatchForFilter(dueDate, filterValue, true))) {
					result = false;
					break;
				}
			}
			else if (key.equals(PARAM_DUE_AFTER)) {
				Date dueDate = (Date) task.getProperties().get(WorkflowModel.PROP_DUE_DATE);
				if (!(isDateMatchForFilter(dueDate, filterValue, false))) {
					result = false;
					break;
				}
			}
			else if (key.equals(PARAM_CREATED_AFTER)) {
				// createdAfter tests the Lyse task start time property, the same property the
				// start-time comparator sorts by.
				Date creationDate = (Date) task.getProperties().get(LyseWorkflowModel.PROP_TASK_STARTTIME);
				if (!(isDateMatchForFilter(creationDate, filterValue, false))) {
					result = false;
					break;
				}
			}
			else if (key.equals(PARAM_PRIORITY)) {
				// Priority is compared as text, so a request value of "2" matches a stored
				// priority of 2.
				if (!(filterValue.equals(task.getProperties().get(WorkflowModel.PROP_PRIORITY).toString()))) {
					result = false;
					break;
				}
			}
		}

		return result;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	/**
	 * Comparator ordering workflow tasks by ascending due date
	 */
	class WorkflowTaskDueAscComparator implements Comparator<WorkflowTask> {

		/**
		 * Orders by due date ascending; tasks without a due date count as Long.MAX_VALUE and sort
		 * last.
		 */
		public int compare(WorkflowTask o1, WorkflowTask o2) {

			Date date1 = (Date) o1.getProperties().get(WorkflowModel.PROP_DUE_DATE);
			Date date2 = (Date) o2.getProperties().get(WorkflowModel.PROP_DUE_DATE);

			long time1 = date1 == null ? Long.MAX_VALUE : date1.getTime();
			long time2 = date2 == null ? Long.MAX_VALUE : date2.getTime();

			long result = time1 - time2;
			return (result > 0) ? 1 : ((result < 0) ? -1 : 0);
		}
	}

	/**
	 * Orders by start time, newest first. A missing start time counts as Long.MAX_VALUE, so such
	 * tasks come first.
	 */
	class WorkflowTaskStartDescComparator implements Comparator<WorkflowTask> {

		public int compare(WorkflowTask o1, WorkflowTask o2) {

			Date date1 = (Date) o1.getProperties().get(LyseWorkflowModel.PROP_TASK_STARTTIME);
			Date date2 = (Date) o2.getProperties().get(LyseWorkflowModel.PROP_TASK_STARTTIME);

			long time1 = date1 == null ? Long.MAX_VALUE : date1.getTime();
			long time2 = date2 == null ? Long.MAX_VALUE : date2.getTime();

			// Subtracting time1 from time2 reverses the natural order, and the long difference is
			// reduced to -1, 0 or 1.
			long result = time2 - time1;
			return (result > 0) ? 1 : ((result < 0) ? -1 : 0);
		}
	}


	/**
	 * Orders by due date, latest first, and tasks without a due date come first, e.g. due times
	 * 100, none and 300 sort as none, 300, 100.
	 */
	class WorkflowTaskDueDateDescComparator implements Comparator<WorkflowTask> {

		public int compare(WorkflowTask o1, WorkflowTask o2) {

			Date date1 = (Date) o1.getProperties().get(WorkflowModel.PROP_DUE_DATE);
			Date date2 = (Date) o2.getProperties().get(WorkflowModel.PROP_DUE_DATE);

			long time1 = date1 == null ? Long.MAX_VALUE : date1.getTime();
			long time2 = date2 == null ? Long.MAX_VALUE : date2.getTime();

			long result = time2 - time1;
			return (result > 0) ? 1 : ((result < 0) ? -1 : 0);
		}
	}

	public void setProjectService(ProjectService projectService) {
			this.projectService = projectService;
	}

}
