// Stand-in for the repository host: the permission service.
package org.alfresco.service.cmr.security;

import java.util.Set;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface PermissionService
{
    String READ = "Read";
    String WRITE = "Write";
    String DELETE = "Delete";
    String SITE_MANAGER = "SiteManager";

    AccessStatus hasPermission(NodeRef nodeRef, String permission);

    void setPermission(NodeRef nodeRef, String authority, String permission, boolean allow);

    void deletePermission(NodeRef nodeRef, String authority, String permission);

    void deletePermissions(NodeRef nodeRef);

    void clearPermission(NodeRef nodeRef, String authority);

    void setInheritParentPermissions(NodeRef nodeRef, boolean inheritParentPermissions);

    boolean getInheritParentPermissions(NodeRef nodeRef);

    Set<AccessPermission> getAllSetPermissions(NodeRef nodeRef);

    Set<String> getSettablePermissions(QName type);
}
