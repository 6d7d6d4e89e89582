/*
 * Guards calls to the workflow service by method name. Admin callers, and calls already running as
 * system, proceed untouched as long as a fully authenticated user exists; every other call runs as
 * system while its checks are made. Single-task reads need Read permission on the task's related
 * datalist item. updateTask and endTask need the caller to own the task, be assigned to it, or
 * share a base group with its owner. Task-list results are filtered with the same read check, and
 * the private helpers turn assignee values into person or authority node refs for these
 * comparisons.
 */
package no.quanolia.alfresco.workflow.interceptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.security.permissions.AccessDeniedException;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

public class LyseWorkflowPermissionInterceptor implements MethodInterceptor {
	private static final Logger LOG = Logger.getLogger(LyseWorkflowPermissionInterceptor.class);

	/**
	 * Collaborators set through the setters at the end of the class. invoke and its helpers use
	 * all six, so each must be injected before the first call.
	 */
	private PersonService personService;
	private AuthorityService authorityService;
	private WorkflowService workflowService;
	private NodeService nodeService;
	private PermissionService permissionService;
	private SiteService siteService;

	/**
	 * The early bypass requires a fully authenticated user. With none, the call is not let through
	 * early even when it is running as system, and it goes through the name-based checks below.
	 */
	public Object invoke(final MethodInvocation invocation) throws Throwable {
		String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();
		if (LOG.isTraceEnabled())
			LOG.trace("Invoke " + invocation + ", user=" + currentUser);

		// If system or admin user: proceed with method invocation uninterrupted
		if (currentUser != null
				&& (authorityService.isAdminAuthority(currentUser) || AuthenticationUtil.isRunAsUserTheSystemUser()))
			return invocation.proceed();

		// Every check and the real call run as system, so lookups of tasks, nodes and groups are
		// not limited by the caller. The caller's identity is still read from
		// getFullyAuthenticatedUser, which runAsSystem leaves unchanged.
		Object object = AuthenticationUtil.runAsSystem(new RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {
				String methodName = invocation.getMethod().getName();
				if (methodName.equals("getTaskById") || methodName.equals("getStartTask")) {
					// Check for Method GetStartTask and GetTaskById to see if read permission to datalistItem is allowed for
					// current user
					String taskId = (String) invocation.getArguments()[0];
					// A refused check throws AccessDeniedException naming the task and the user;
					// errors from the real call are wrapped in a plain Exception.
					if (hasDatalistItemReadPermission(taskId))
						try {
							return invocation.proceed();
						} catch (Throwable e) {
							throw new Exception(e);
						}
					else
						throw new AccessDeniedException("Accessing task with id='" + taskId + "' is not allowed for user '"
								+ AuthenticationUtil.getFullyAuthenticatedUser() + "'");
				} else if (methodName.equals("updateTask") || methodName.equals("endTask")) {
					String taskId = (String) invocation.getArguments()[0];
					WorkflowTask taskToUpdate = workflowService.getTaskById(taskId);
					// If getTaskById yields null here, isInitiatorOrAssignee returns true for it
					// and the call proceeds.
					if (isInitiatorOrAssignee(taskToUpdate, currentUser)
							|| isSameBaseGroupAsCurrentUser(taskToUpdate, currentUser))
						try {
							return invocation.proceed();
						} catch (Throwable e) {
							LOG.error("An unhandled error occurred, please inform the system development team.", e);
							throw new Exception(e);
						}
					else
						throw new AccessDeniedException("Accessing task with id='" + taskId + "' is not allowed for user '"
								+ currentUser + "'");
				} else if (methodName.equals("getTasksForWorkflowPath") || methodName.equals("getStartTasks")
						|| methodName.equals("queryTasks")) {
					Object object;
					try {
						// The full list is fetched first and then filtered. Each task is looked up
						// again by id and kept only if the caller may read its datalist item, and
						// the original order is preserved.
						object = invocation.proceed();
					} catch (Throwable e) {
						throw new Exception(e);
					}

					@SuppressWarnings("unchecked")
					List<WorkflowTask> rawList = (List<WorkflowTask>) object;
					List<WorkflowTask> resultList = new ArrayList<>(rawList.size());
					for (WorkflowTask wt : rawList) {
						String taskId = wt.getId();
						if (hasDatalistItemReadPermission(taskId))
							resultList.add(wt);
					}
					return resultList;
				} else
					try {
						return invocation.proceed();
					} catch (Throwable e) {
						LOG.error("an error occured", e);
						throw new Exception(e);
					}
			}
		});
		return object;
	}

	/**
	 * Lets a caller act when the caller and the task owner sit on the same side of the item's
	 * site. The caller's side comes from their site groups, with company groups checked before
	 * contractor groups, so a user in both counts as company. Example: for site p1, a caller in
	 * GROUP_site_p1_SiteContractorTech gives SiteContractorBase, so the owner needs
	 * GROUP_site_p1_SiteContractorBase. A missing task, item, node or site, or a caller in none of
	 * the four groups, yields false.
	 */
	private boolean isSameBaseGroupAsCurrentUser(WorkflowTask wt, final String currentUser) {
		Boolean foundGroup = false;
		if (wt == null)
			return false;

		Map<QName, Serializable> props = wt.getProperties();
		final String ownerName = (String) props.get(ContentModel.PROP_OWNER);
		NodeRef nodeRef = (NodeRef) props.get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		if (nodeRef == null)
			return false;

		if (!nodeService.exists(nodeRef))
			return false;

		SiteInfo site = siteService.getSite(nodeRef);
		if (site == null)
			return false;

		Set<String> currentUserGroups = AuthenticationUtil.runAsSystem(new RunAsWork<Set<String>>() {
			@Override
			public Set<String> doWork() throws Exception {
				return authorityService.getAuthoritiesForUser(currentUser);
			}
		});

		String baseGroup = "";
		String companyTechGroup = "GROUP_site_" + site.getShortName() + "_" + "SiteCompanyTech";
		String companyRepGroup = "GROUP_site_" + site.getShortName() + "_" + "SiteCompanyRep";
		String contractorTechGroup = "GROUP_site_" + site.getShortName() + "_" + "SiteContractorTech";
		String contractorRepGroup = "GROUP_site_" + site.getShortName() + "_" + "SiteContractorRep";

		if (currentUserGroups.contains(companyRepGroup))
			baseGroup = "SiteCompanyBase";
		else if (currentUserGroups.contains(companyTechGroup))
			baseGroup = "SiteCompanyBase";
		else if (currentUserGroups.contains(contractorRepGroup))
			baseGroup = "SiteContractorBase";
		else if (currentUserGroups.contains(contractorTechGroup))
			baseGroup = "SiteContractorBase";
		else
			return false;

		Set<String> groups = AuthenticationUtil.runAsSystem(new RunAsWork<Set<String>>() {
			@Override
			public Set<String> doWork() throws Exception {
				return authorityService.getAuthoritiesForUser(ownerName);
			}
		});

		if (groups.contains("GROUP_site_" + site.getShortName() + "_" + baseGroup))
			foundGroup = true;

		return foundGroup;
	}

	/**
	 * Method to check that the current user has READ permission on the datalist
	 * item linked to the task Notice: Requires system user, as current user
	 * might not have permission on the datalist
	 * 
	 * @param taskId
	 */
	private boolean hasDatalistItemReadPermission(String taskId) {
		// Starts as true, so a missing task, a task without a related item, or an item that no
		// longer exists all count as readable. Only an existing item is actually checked.
		boolean result = true;
		WorkflowTask task = workflowService.getTaskById(taskId);
		if (task != null) {
			Map<QName, Serializable> myTaskProps = task.getProperties();
			final NodeRef datalistItem = (NodeRef) myTaskProps.get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
			if (datalistItem != null)
				if (nodeService.exists(datalistItem)) {
					// Runs as the fully authenticated user, undoing the surrounding system run-as,
					// so hasPermission reflects the caller's own Read access.
					result = AuthenticationUtil.runAs(new RunAsWork<Boolean>() {
						public Boolean doWork() throws Exception {
							if (permissionService.hasPermission(datalistItem, "Read") != AccessStatus.ALLOWED)
								return false;
							return true;
						}

					}, AuthenticationUtil.getFullyAuthenticatedUser());
				} else
					LOG.warn(String.format("Task %s has a reference to a non-existing data list %s", task, datalistItem));
			else
				LOG.trace(String.format("No related datalist item on task '%s'.", task.getName()));
		}
		return result;
	}

	/**
	 * @param wt
	 * @param userName
	 * @return true if current user is the initiator or assignee of the task
	 */
	private boolean isInitiatorOrAssignee(WorkflowTask wt, String userName) {
		if (wt == null)
			return true;

		NodeRef person = personService.getPerson(userName);

		String ownerName;
		Map<QName, Serializable> props = wt.getProperties();
		ownerName = (String) props.get(ContentModel.PROP_OWNER);
		if (ownerName == null) {
			// When the task has no owner, the owner property of the node held in initiatorhome is
			// used instead. The match against the user name below ignores case.
			NodeRef initiatorHomeNodeRef = (NodeRef) props.get(QName.createQName("", "initiatorhome"));
			if (initiatorHomeNodeRef != null)
				ownerName = (String) nodeService.getProperty(initiatorHomeNodeRef, ContentModel.PROP_OWNER);
		}

		if (userName != null && userName.equalsIgnoreCase(ownerName))
			return true;

		// Check for assignees of the task
		List<NodeRef> accessUseres = new ArrayList<NodeRef>();
		// Single and multiple person and group assignees, pooled actors and interface assignees
		// are all gathered as node refs, and unresolved entries stay in the list as null.
		accessUseres.add(getUserGroupRef(props.get(WorkflowModel.ASSOC_ASSIGNEE)));
		accessUseres.add(getUserGroupRef(props.get(WorkflowModel.ASSOC_GROUP_ASSIGNEE)));
		accessUseres.addAll(getUserGroupRefs(props.get(WorkflowModel.ASSOC_GROUP_ASSIGNEES)));
		accessUseres.addAll(getUserGroupRefs(props.get(WorkflowModel.ASSOC_ASSIGNEES)));
		accessUseres.addAll(getUserGroupRefs(wt.getProperties().get(WorkflowModel.ASSOC_POOLED_ACTORS)));

		// Check for Lyse specific assignee for contractor interface
		accessUseres.addAll(getUserGroupRefs(wt.getProperties().get(LyseWorkflowModel.ASSOC_LYSE_INTERFACE_ASSIGNEES)));

		// Current user is matching
		if (accessUseres.contains(person))
			return true;

		// Failing a direct person match, each authority of the user is turned into its node ref
		// and checked against the gathered refs. This covers tasks assigned to a group or a pooled
		// actor.
		Set<String> userGroups = authorityService.getAuthoritiesForUser(userName);
		// For tasks assigned to a Group or Pooled Actor
		for (String groupName : userGroups) {
			NodeRef groupRef = authorityService.getAuthorityNodeRef(groupName);
			if (groupRef != null) {
				if (accessUseres.contains(groupRef))
					return true;
			}
		}
		return false;
	}

	/**
	 * @param o
	 * @return users of groups of noderef referenced to person name or group name
	 */
	private NodeRef getUserGroupRef(Object o) {
		// example for assignees PROP_ASSIGNEES value: [admin, GROUP_site_xxx_xyz]
		// convert to appropriate ref, could be person or autherity
		NodeRef result = null;
		// A NodeRef, or null, is returned as given. Any other value is read through toString as a
		// user name; if getPerson throws, it is tried as an authority name, and if that also
		// throws the result is null.
		if (o != null && !(o instanceof NodeRef))
			try {
				result = personService.getPerson(o.toString());
			} catch (Exception e) {
				try {
					result = authorityService.getAuthorityNodeRef(o.toString());
				} catch (Exception e1) {
				}
			}
		else
			result = (NodeRef) o;
		return result;
	}

	private Collection<NodeRef> getUserGroupRefs(Object o) {
		List<NodeRef> result = new ArrayList<NodeRef>();
		// Anything that is not a Collection, including a single NodeRef, gives an empty list. Each
		// element is converted with getUserGroupRef, and null results are kept.
		if (o != null && o instanceof Collection<?>) {
			Iterator<?> it = ((Collection<?>) o).iterator();
			while (it.hasNext())
				result.add(getUserGroupRef(it.next()));
		}
		return result;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}

	public void setWorkflowService(WorkflowService workflowService) {
		this.workflowService = workflowService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setPermissionService(PermissionService permissionService) {
		this.permissionService = permissionService;
	}
}
