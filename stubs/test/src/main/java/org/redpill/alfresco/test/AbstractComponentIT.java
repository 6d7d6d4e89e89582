// Stand-in for the test library's component-test base: the callback types the integration tests use.
package org.redpill.alfresco.test;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;

public abstract class AbstractComponentIT {

    public interface CreateSiteCallback {
        void onCreateSite(SiteInfo site);
    }

    public interface BeforeDeleteSiteCallback {
        void beforeDeleteSite(SiteInfo site);
    }

    public interface CreateUserCallback {
        void onCreateUser(NodeRef user);
    }
}
