/*
 * Lists the display names of users who hold an allowed SiteCollaborator or SiteManager permission
 * set on the node given by the nodeRef parameter, and returns them under the model key "users".
 * Permissions are read as the system user, so the answer does not depend on the caller's own
 * rights. Group authorities are expanded into their member users by getAllUsersDeep, and usernames
 * are gathered in a set before each one is turned into a display name.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PermissionService;
import org.apache.commons.lang.StringUtils;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class GetUsersWithEditPermissionWebScript extends DeclarativeWebScript {

	private PermissionService permissionService;
	private AuthorityService authorityService;
	private NodeService nodeService;
	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {

		// The parameter must hold a full node reference string in the store-protocol, store-id and
		// node-id form that NodeRef's constructor parses.
		final NodeRef nodeRef = new NodeRef(req.getParameter("nodeRef"));

		Map<String,Object> result = new HashMap<String,Object>();

		// runAsSystem executes doWork under system authority and hands back the list it returns.
		final List<String> users = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<List<String>>() {

			@Override
			public List<String> doWork() throws Exception {
				Set<AccessPermission> allSetPermissions = permissionService.getAllSetPermissions(nodeRef);
				// A set, so a user who is granted both roles or reached through several groups is
				// named once.
				Set<String> usersWithWritePermission = new HashSet<String>();
				for (AccessPermission perm : allSetPermissions) {
					// only consider ALLOWED SiteCollaborator or SiteManager permissions
					if(AccessStatus.ALLOWED == perm.getAccessStatus() && 
							(
									perm.getPermission().equals("SiteCollaborator") || 
									perm.getPermission().equals("SiteManager")
									)
							) {
						// if the authority of this permission is a group, expand and add all the users recursively
						usersWithWritePermission.addAll(getAllUsersDeep(perm));
					}
				}
				// get user names
				List<String> users = new ArrayList<String>();
				// Each username is looked up as a person node. If first and last name are both
				// blank the username is shown; otherwise the entry is "First Last", with the two
				// names joined by a space.
				for (String user : usersWithWritePermission) {
					NodeRef userNodeRef = authorityService.getAuthorityNodeRef(user);
					StringBuilder sb = new StringBuilder();
					String firstName = (String)nodeService.getProperty(userNodeRef, ContentModel.PROP_FIRSTNAME);
					String lastName = (String)nodeService.getProperty(userNodeRef, ContentModel.PROP_LASTNAME);
                    if(StringUtils.isBlank(firstName) && StringUtils.isBlank(lastName)){
                        String username =  (String)nodeService.getProperty(userNodeRef, ContentModel.PROP_USERNAME);
                        sb.append(username);
                    } else {
                        sb.append(firstName).append(" ").append(lastName);
                    }
					users.add(sb.toString());
				}
				return users;
			}
		});
		result.put("users", users);
		return result;
	}

	/**
	 * A USER authority gives a one-element set with its own name. Any other type is resolved to
	 * the users it contains, and since the immediate flag is false, users in nested groups count
	 * too.
	 */
	private Set<String> getAllUsersDeep(AccessPermission accessPermission) {
		Set<String> usersWithWritePermission = new HashSet<String>();
		if(accessPermission.getAuthorityType() == AuthorityType.USER) {	
			// ok, we have an user, add 
			usersWithWritePermission.add(accessPermission.getAuthority());
		} else {
			// we have a group, get children users, recursively if necessary
			usersWithWritePermission = authorityService.getContainedAuthorities(
					AuthorityType.USER, 
					accessPermission.getAuthority(), 
					false);
		}
		return usersWithWritePermission;
	}

	/**
	 * Injections
	 */
	public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}

	public void setPermissionService(PermissionService permissionService) {
		this.permissionService = permissionService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}
}
