/*
 * Builds the JSON model that lists permissions on one repository node, which is addressed by the
 * store type, store id and node id URL template variables. executeImpl reads the node's explicitly
 * set permissions and its inherit flag from the PermissionService. It then lets the ProjectService
 * force the flag to true when the node already carries every group of its getNecRelatedParent
 * node. The model's "data" entry holds either a single inherit marker or one entry per set
 * permission, and authorities in the APP.SHARE zone can be left out. The four services are
 * injected through setters and checked when the bean is initialised.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PermissionService;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class GetPermissionsOnNoderef extends DeclarativeWebScript implements InitializingBean {

    private NodeService nodeService;
    private PermissionService permissionService;
    private AuthorityService authorityService;
    private ProjectService projectService;

    private final static Logger LOGGER = Logger.getLogger(GetPermissionsOnNoderef.class);

    @Override
    @SuppressWarnings("unchecked")
    protected Map<String, Object> executeImpl(
            WebScriptRequest req, Status status, Cache cache) {

        Map<String, String> templateArgs = req.getServiceMatch().getTemplateVars();
        String storeType = templateArgs.get("store_type");
        String storeId = templateArgs.get("store_id");
        String nodeId = templateArgs.get("id");
        String systemGroups = req.getParameter("excludeSystemGroups");
        // Only the exact, case-sensitive value "true" turns the filter on. A missing parameter or
        // "TRUE" leaves it off, because StringUtils.equals is null-safe.
        boolean excludeSystemGroups = false;
        if (StringUtils.equals(systemGroups, "true")) {
            excludeSystemGroups = true;
        }
        NodeRef nodeRef = new NodeRef(new StoreRef(storeType + "://" + storeId), nodeId);

        Set<AccessPermission> groups;
        Boolean inherit;

        // Fetch permissions for a given nodeRef
        groups = permissionService.getAllSetPermissions(nodeRef);
        inherit = permissionService.getInheritParentPermissions(nodeRef);

        // Generate json result with groups
        Collection<JSONObject> items = new ArrayList<>();
        Map<String, Object> result = new HashMap<>();

        // When a parent is returned, the reported flag becomes true if the node's unique groups
        // are a superset of the parent's, even if the node itself has inheritance switched off. A
        // null parent leaves the repository's flag as it is.
        NodeRef primaryParent = projectService.getNecRelatedParent(nodeRef);
        if (primaryParent != null) {
            List<String> necGroups = this.projectService.getUniqueGroupsOfNode(primaryParent);
            List<String> nodeGroups = this.projectService.getUniqueGroupsOfNode(nodeRef);
            if (nodeGroups.containsAll(necGroups)) {
                inherit = true;
            }
        }
        // With inheritance the listing is replaced by a single {"inherit": true} item, so the
        // client sees no individual authorities in that case.
        if (inherit) {
            try {
                JSONObject groupObject = new JSONObject();
                groupObject.put("inherit", inherit);
                items.add(groupObject);
            } catch (JSONException e) {
                LOGGER.error(e);
            }
        } else {
            try {
                // One item is produced per set permission, so an authority holding several
                // permissions on the node appears once for each. A JSONException stops the loop,
                // and the items already built are still returned.
                for (AccessPermission perm : groups) {
                    if (excludeSystemGroups) {
                        String authorityName = perm.getAuthority();
                        // Authorities in the Share application zone are treated as 'System' groups and skipped
                        if (this.authorityService.getAuthorityZones(authorityName).contains("APP.SHARE")) {
                            // skip this item
                            continue;
                        }
                    }
                    JSONObject groupObject = new JSONObject();
                    groupObject.put("itemName", perm.getAuthority());
                    groupObject.put("displayName", authorityService.getAuthorityDisplayName(perm.getAuthority()));
                    items.add(groupObject);
                }
            } catch (JSONException e) {
                LOGGER.error(e);
            }
        }

        JSONArray jsonArray = new JSONArray(items);
        result.put("data", jsonArray);
        return result;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this after the setters, so a missing service makes bean creation fail here
        // rather than on the first request.
        Assert.notNull(nodeService);
        Assert.notNull(permissionService);
        Assert.notNull(projectService);
        Assert.notNull(authorityService);
    }

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    public void setPermissionService(PermissionService permissionService) {
        this.permissionService = permissionService;
    }
}
