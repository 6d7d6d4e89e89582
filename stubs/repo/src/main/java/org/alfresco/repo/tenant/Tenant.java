// Stand-in for the repository host: a tenant.
package org.alfresco.repo.tenant;

public interface Tenant
{
    String getTenantDomain();
}
