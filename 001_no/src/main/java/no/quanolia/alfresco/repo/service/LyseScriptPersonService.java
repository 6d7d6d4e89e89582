/*
 * Script-facing helpers for user accounts: finding people by e-mail in the current domain and in
 * every tenant, reading whether an account is enabled, setting passwords within a tenant, and
 * running a mail-style action. getUsers builds one Alfresco FTS query and runs it through
 * runQuery, first in the current domain and then inside each tenant as that tenant's system user.
 * It merges the rows and tags each one with its tenant domain. The tenant variants of the password
 * and enabled methods call the plain methods, wrapped in runAsSystemTenant unless the tenant name
 * is null or empty.
 */
package no.quanolia.alfresco.repo.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.jscript.BaseScopableProcessorExtension;
import org.alfresco.repo.tenant.Tenant;
import org.alfresco.repo.tenant.TenantAdminService;
import org.alfresco.repo.tenant.TenantUtil;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ActionService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.SearchParameters;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.MutableAuthenticationService;
import org.alfresco.service.cmr.security.PersonService;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.extensions.surf.util.ParameterCheck;

public class LyseScriptPersonService extends BaseScopableProcessorExtension {
	private static final Log LOGGER = LogFactory.getLog(LyseScriptPersonService.class);
	private ServiceRegistry serviceRegistry;
	protected ActionService actionService;
	private PersonService personService;
	private TenantAdminService tenantAdminService;
	private NodeService nodeService;
	private SearchService searchService;

	/**
	 * Each row holds userName, firstName, lastName, email and tenant. Rows from the current domain
	 * have an empty tenant and an empty password entry, while tenant rows have no password key.
	 * Example: two tenants with one match in each domain, plus one in the current domain, give
	 * three rows.
	 */
	public List<Map<String, String>> getUsers(final String email) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();

		// escape the value so it cannot break out of the quoted FTS term
		String safeEmail = email == null ? null : email.replace("\\", "\\\\").replace("'", "\\'");
		// The = prefix asks for an exact match on cm:email instead of a tokenised one.
		final String query = "TYPE:'cm:person' AND =cm:email:'" + safeEmail + "'";
		List<NodeRef> persons = runQuery(query);
		// Collecting into a set gives one row per person node, but rows then follow hash order
		// rather than search order.
		Set<NodeRef> foundPersons = new HashSet<NodeRef>(persons);
		for (NodeRef usr : foundPersons) {
			PersonService.PersonInfo person = personService.getPerson(usr);
			Map<String, String> user = new HashMap<String, String>();
			user.put("userName", person.getUserName());
			user.put("firstName", person.getFirstName());
			user.put("lastName", person.getLastName());
			user.put("email", (String) nodeService.getProperty(usr, ContentModel.PROP_EMAIL));
			user.put("password", "");
			user.put("tenant", "");
			result.add(user);
		}

		List<Tenant> tenants = tenantAdminService.getAllTenants();
		for (final Tenant tenant : tenants) {
			// Each call runs inside the tenant's domain as its system user; the same query string
			// is reused because it names no domain.
			List<Map<String, String>> tenantUsers = TenantUtil.runAsSystemTenant(new TenantUtil.TenantRunAsWork<List<Map<String, String>>>() {
				@Override
				public List<Map<String, String>> doWork() throws Exception {
					List<NodeRef> persons = runQuery(query);
					Set<NodeRef> foundPersons = new HashSet<NodeRef>(persons);
					List<Map<String, String>> result = new ArrayList<Map<String, String>>();
					for (NodeRef usr : foundPersons) {
						PersonService.PersonInfo person = personService.getPerson(usr);
						Map<String, String> user = new HashMap<String, String>();
						user.put("userName", person.getUserName());
						user.put("firstName", person.getFirstName());
						user.put("lastName", person.getLastName());
						user.put("email", (String) nodeService.getProperty(usr, ContentModel.PROP_EMAIL));
						user.put("tenant", tenant.getTenantDomain());
						result.add(user);
					}
					return result;
				}
			}, tenant.getTenantDomain());
			result.addAll(tenantUsers);
		}

		LOGGER.warn("Found total: " + result.size() + " users");
		return result;
	}

	/**
	 * Searches the workspace SpacesStore with FTS and caps the hits at 20, so getUsers returns at
	 * most 20 people per domain.
	 */
	public List<NodeRef> runQuery(String query) {
		SearchParameters sp = new SearchParameters();
		StoreRef storeRef = new StoreRef(StoreRef.PROTOCOL_WORKSPACE, "SpacesStore");

		sp.addStore(storeRef);
		sp.setLanguage(SearchService.LANGUAGE_FTS_ALFRESCO);
		sp.setQuery(query);
		sp.setMaxItems(20);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Executing query: " + sp.getQuery());
		}

		ResultSet rs = searchService.query(sp);
		List<NodeRef> nodes = new ArrayList<NodeRef>();

		// The result set is closed in finally on both the empty and the non-empty path, after the
		// node list has been copied out.
		try {
			if (rs.length() == 0) {
				return nodes;
			}
			nodes = rs.getNodeRefs();
		} finally {
			rs.close();
		}

		return nodes;
	}

	/**
	 * The action name comes from the caller in create and is run against the store's root node;
	 * any failure is logged and then rethrown unchanged.
	 */
	public void sendMail(String create, String to, String from, String subject, String msg) {
		try {
			NodeRef rootNodeRef = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
			Action mailAction = actionService.createAction(create);
			mailAction.setParameterValue("subject", subject); // The subject
			mailAction.setParameterValue("html", msg); // The HTML body
			mailAction.setParameterValue("to", to); // The recipient address
			mailAction.setParameterValue("from", from); // The from email address

			actionService.executeAction(mailAction, rootNodeRef);
		} catch (Exception e) {
			LOGGER.error(e);
			throw e;
		}
	}

	/**
	 * An empty or null tenant means the current domain; otherwise the change is made as that
	 * tenant's system user.
	 */
	public void setPasswordWithTenant(final String userName, final String password, String tenant) {
		if (StringUtils.isEmpty(tenant)) {
			setPassword(userName, password);
		} else {
			TenantUtil.runAsSystemTenant(new TenantUtil.TenantRunAsWork<Void>() {
				@Override
				public Void doWork() throws Exception {
					setPassword(userName, password);
					return null;
				}
			}, tenant);
		}
	}

	public boolean isEnabled(final String userName, String tenant) {
		if (StringUtils.isEmpty(tenant)) {
			return isAccountEnabled(userName);
		} else {
			return TenantUtil.runAsSystemTenant(new TenantUtil.TenantRunAsWork<Boolean>() {
				@Override
				public Boolean doWork() throws Exception {
					return isAccountEnabled(userName);
				}
			}, tenant);
		}
	}

	/**
	 * Both arguments must be non-empty, otherwise ParameterCheck throws before anything changes.
	 */
	public void setPassword(String userName, String password) {
		ParameterCheck.mandatoryString("userName", userName);
		ParameterCheck.mandatoryString("password", password);

		MutableAuthenticationService authService = this.serviceRegistry.getAuthenticationService();

		authService.setAuthentication(userName, password.toCharArray());
	}

	/**
	 * Reads the enabled flag from the registry's authentication service for the user name as
	 * given.
	 */
	public boolean isAccountEnabled(String userName) {
		MutableAuthenticationService authService = this.serviceRegistry.getAuthenticationService();
		return authService.getAuthenticationEnabled(userName);
	}

	public void setActionService(ActionService actionService) {
		this.actionService = actionService;
	}

	public void setSearchService(SearchService searchService) {
		this.searchService = searchService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setServiceRegistry(ServiceRegistry serviceRegistry) {
		this.serviceRegistry = serviceRegistry;
	}

	public void setTenantAdminService(TenantAdminService tenantAdminService) {
		this.tenantAdminService = tenantAdminService;
	}

}
