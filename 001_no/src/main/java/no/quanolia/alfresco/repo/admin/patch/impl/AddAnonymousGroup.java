/*
 * Creates a group authority named "anonymous" with the display name "Anonymous" in the default
 * zones, and reports the name it was created under.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;

public class AddAnonymousGroup extends AbstractPatch {

    private AuthorityService authorityService;

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    @Override
    protected String applyInternal() throws Exception {
        // The returned full authority name is the one echoed in the result, not the short name
        // passed in.
        String siteGroup = authorityService.createAuthority(AuthorityType.GROUP, "anonymous", "Anonymous", authorityService.getDefaultZones());
        return "Added " + siteGroup;
    }
}
