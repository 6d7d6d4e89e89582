// Stand-in for the repository host: lists the tenants (none besides the default domain here).
package org.alfresco.repo.tenant;

import java.util.List;

public interface TenantAdminService
{
    List<Tenant> getAllTenants();
}
