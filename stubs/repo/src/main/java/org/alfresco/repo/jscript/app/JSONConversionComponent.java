// Stand-in for the repository host: turns a node into the JSON the document library reads.
package org.alfresco.repo.jscript.app;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.PermissionService;
import org.json.simple.JSONObject;

public class JSONConversionComponent {

    protected NodeService nodeService;
    protected PermissionService permissionService;
    protected String[] userPermissions = new String[] {"CancelCheckOut", "ChangePermissions", "CreateChildren", "Delete", "Write"};

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setPermissionService(PermissionService permissionService) {
        this.permissionService = permissionService;
    }

    public void setUserPermissions(String[] userPermissions) {
        this.userPermissions = userPermissions;
    }

    /** The node's JSON: its reference, type and the current user's permissions. */
    @SuppressWarnings("unchecked")
    public String toJSON(NodeRef nodeRef) {
        // Writes only the reference, type and permissions, while the repository's component also
        // writes the node's properties and aspects.
        JSONObject json = new JSONObject();
        json.put("nodeRef", nodeRef.toString());
        json.put("type", nodeService.getType(nodeRef).toString());
        JSONObject permissions = new JSONObject();
        permissions.put("user", userPermissionsToJSON(nodeRef));
        json.put("permissions", permissions);
        return json.toJSONString();
    }

    /** Each configured permission with whether the current user has it on the node. */
    @SuppressWarnings("unchecked")
    protected JSONObject userPermissionsToJSON(NodeRef nodeRef) {
        JSONObject json = new JSONObject();
        for (String permission : userPermissions) {
            json.put(permission, AccessStatus.ALLOWED.equals(permissionService.hasPermission(nodeRef, permission)));
        }
        return json;
    }
}
