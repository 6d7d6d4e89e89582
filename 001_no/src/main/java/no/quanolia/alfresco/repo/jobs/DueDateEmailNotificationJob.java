/*
 * Finds active workflow tasks due tomorrow and emails each one's assigned users, or its candidate
 * users and groups when nobody is assigned. Quartz calls execute, which runs as the system user,
 * fills the service fields from the job data map and then repeats the same work once per tenant
 * and once for the default tenant. getSoonDueTasks selects the tasks by calendar day.
 * getAssignedUsersAndGroups resolves recipients through the Activiti task service. getDueDate
 * supplies the date passed to the notification utility.
 */
package no.quanolia.alfresco.repo.jobs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import no.quanolia.alfresco.repo.utils.LyseWorkflowNotificationUtils;

import org.activiti.engine.TaskService;
import org.activiti.engine.task.IdentityLink;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.tenant.Tenant;
import org.alfresco.repo.tenant.TenantAdminService;
import org.alfresco.repo.tenant.TenantUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.apache.commons.collections.CollectionUtils;
import org.joda.time.LocalDate;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DueDateEmailNotificationJob implements Job {

	/**
	 * These three fields are reassigned from the job data map at the start of every run, so values
	 * given through the setters last only until execute begins.
	 */
	private TaskService taskService;
	private WorkflowService workflowService;
	private LyseWorkflowNotificationUtils notificationUtils;

	/**
	 * Returns the first key whose local name ends in "DueDate" with at least one character before
	 * it, in any namespace, with ties settled by the set's iteration order. For example, a local
	 * name "reviewDueDate" matches, but "dueDate" does not, because the pattern is case-sensitive
	 * and needs a prefix. A task with no matching key falls back to WorkflowModel.PROP_DUE_DATE.
	 */
	private QName findDueDateProperty(Set<QName> qnames) {
		RegexQNamePattern regexQNamePattern = new RegexQNamePattern(".*", ".+DueDate$");
		for (QName qName : qnames) {
			if (regexQNamePattern.isMatch(qName)) {
				return qName;
			}
		}
		return WorkflowModel.PROP_DUE_DATE;
	}

	private List<String> getAssignedUsersAndGroups(WorkflowTask task) {
		// Drops the first nine characters of the workflow task id, the engine prefix, so the
		// Activiti task service receives its own task id.
		List<IdentityLink> identities = taskService.getIdentityLinksForTask(task.getId().substring(9));

		List<String> assignees = new ArrayList<String>();
		assignees.addAll(getAssignees(identities));

		// return assignee if there's any
		if (CollectionUtils.isNotEmpty(assignees)) {
			return assignees;
		}

		// if no assignee, use candidates
		List<String> candidates = new ArrayList<String>();
		candidates.addAll(getCandidates(identities));
		return candidates;
	}

	/**
	 * Collects the user id of every identity link of type "assignee", in link order.
	 */
	private Collection<? extends String> getAssignees(List<IdentityLink> identities) {
		List<String> assignees = new ArrayList<String>();
		for (IdentityLink link : identities) {
			if ("assignee".equals(link.getType())) {
				assignees.add(link.getUserId());
			}
		}
		return assignees;
	}

	/**
	 * For candidate links, takes the user id when present and otherwise the group id, so the
	 * result can mix user names and group names.
	 */
	private Collection<? extends String> getCandidates(List<IdentityLink> identities) {
		List<String> candidates = new ArrayList<String>();
		for (IdentityLink link : identities) {
			if ("candidate".equals(link.getType())) {
				candidates.add(link.getUserId() != null ? link.getUserId() : link.getGroupId());
			}
		}
		return candidates;
	}

	/**
	 * Queries every active task in the current tenant context and keeps those due exactly one
	 * calendar day from now.
	 */
	public List<WorkflowTask> getSoonDueTasks() {
		List<WorkflowTask> result = new ArrayList<WorkflowTask>();

		WorkflowTaskQuery taskQuery = new WorkflowTaskQuery();
		taskQuery.setActive(true);
		List<WorkflowTask> tasks = workflowService.queryTasks(taskQuery, false);

		for (WorkflowTask task : tasks) {
			Date dueDate = getDueDate(task);
			if (dueDate != null) {
				// Converting to LocalDate discards the time of day, so the comparison below works
				// on whole days in the JVM's default time zone.
				LocalDate currentDate = new LocalDate(new Date().getTime());
				LocalDate localDueDate = new LocalDate(dueDate.getTime());
				LocalDate createDate = new LocalDate(((Date) task.getProperties().get(ContentModel.PROP_CREATED)).getTime());

				// due tomorrow, and not created on the due date itself
				if (currentDate.plusDays(1).equals(localDueDate) && createDate.compareTo(localDueDate) != 0) {
					// If today is day D, a task due on D+1 and created on D or earlier is added,
					// and one created on D+1 itself is skipped.
					result.add(task);
				}
			}
		}

		return result;
	}

	private Date getDueDate(WorkflowTask task) {
		// The lookup always yields a key, either a matching custom property or the standard due
		// date, so the result is null only when the task has no value under that key.
		QName dueDateProp = findDueDateProperty(task.getProperties().keySet());
		if (dueDateProp != null)
			return (Date) task.getProperties().get(dueDateProp);

		return null;
	}

	@Override
	public void execute(final JobExecutionContext jobExecutionContext) throws JobExecutionException {
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {

			@Override
			public Void doWork() throws Exception {
				// The job data map must hold the services under exactly these keys, since the
				// casts read them by name.
				TenantAdminService tenantService = (TenantAdminService) jobExecutionContext.getJobDetail().getJobDataMap().get("TenantAdminService");

				workflowService = (WorkflowService) jobExecutionContext.getJobDetail().getJobDataMap().get("workflowService");
				taskService = (TaskService) jobExecutionContext.getJobDetail().getJobDataMap().get("activitiTaskService");
				notificationUtils = (LyseWorkflowNotificationUtils) jobExecutionContext.getJobDetail().getJobDataMap().get("workflowNotification");

				// One instance is reused for every tenant, and each call runs in that tenant's
				// context and sends one email per soon-due task.
				TenantUtil.TenantRunAsWork<Void> work = new TenantUtil.TenantRunAsWork<Void>() {

					@Override
					public Void doWork() throws Exception {
						for (WorkflowTask task : getSoonDueTasks()) {
							List<String> authorities = getAssignedUsersAndGroups(task);
							notificationUtils.sendDueDateNotificationEmail(task.getId(), task.getTitle(), task.getDescription(), getDueDate(task),
									authorities.toArray(new String[authorities.size()]));
						}
						return null;
					}

				};

				// Tenant domains are visited in the order getAllTenants returns them, and each
				// sees only its own tasks.
				for (Tenant tenant : tenantService.getAllTenants()) {
					TenantUtil.runAsTenant(work, tenant.getTenantDomain());
				}

				// run also as default tenant
				TenantUtil.runAsDefaultTenant(work);

				return null;
			}
		});
	}

	/**
	 * Injection setter, overridden by the job data map value when execute runs.
	 */
	public void setTaskService(TaskService taskService) {
		this.taskService = taskService;
	}

	public void setWorkflowService(WorkflowService workflowService) {
		this.workflowService = workflowService;
	}

	public void setNotificationUtils(LyseWorkflowNotificationUtils notificationUtils) {
		this.notificationUtils = notificationUtils;
	}
}
