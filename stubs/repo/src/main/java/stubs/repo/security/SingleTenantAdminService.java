// Stand-in for the repository host: multi-tenancy is off, so there are no tenants besides the default domain.
package stubs.repo.security;

import java.util.Collections;
import java.util.List;

import org.alfresco.repo.tenant.Tenant;
import org.alfresco.repo.tenant.TenantAdminService;

public class SingleTenantAdminService implements TenantAdminService
{
    @Override
    public List<Tenant> getAllTenants()
    {
        return Collections.emptyList();
    }
}
