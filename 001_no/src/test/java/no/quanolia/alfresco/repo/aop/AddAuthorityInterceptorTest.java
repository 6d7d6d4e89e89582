/*
 * Checks that adding a user to a site's representative role group also puts the user into the
 * matching base group, and not into the other base group. The test creates a contractor-project
 * site as admin and two people, and adds each person to one role group. It then reads each user's
 * authority set as system and looks for the GROUP_-prefixed base group names.
 */
package no.quanolia.alfresco.repo.aop;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.addGroupMember;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.createSite;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.security.AuthorityService;
import org.junit.Test;

/**
 * A user added to a site's contractor or company role group (through the host's group endpoint,
 * which calls AuthorityService.addAuthority) also lands in the site's matching base group.
 */
public class AddAuthorityInterceptorTest {

    @Test
    public void aRoleGroupMemberAlsoJoinsTheSidesBaseGroup() {
        String site = unique("aop");
        createSite(ADMIN, site, "Interceptor site", "contractor-project", "PUBLIC");
        String contractor = unique("contractor");
        String company = unique("company");
        createPerson(contractor, "Con", "Tractor", contractor + "@example.com");
        createPerson(company, "Com", "Pany", company + "@example.com");

        // Group names are passed without the GROUP_ prefix, while the authority sets read back
        // below hold full names that carry it.
        addGroupMember("site_" + site + "_SiteContractorRep", contractor);
        addGroupMember("site_" + site + "_SiteCompanyRep", company);

        AuthorityService authorityService = (AuthorityService) context().getBean("AuthorityService");
        // getAuthoritiesForUser answers every authority the user holds, including groups reached
        // through membership, so a base group joined alongside the role group shows up here.
        Set<String> ofContractor = AuthenticationUtil.runAsSystem(() -> authorityService.getAuthoritiesForUser(contractor));
        Set<String> ofCompany = AuthenticationUtil.runAsSystem(() -> authorityService.getAuthoritiesForUser(company));
        assertTrue(ofContractor.toString(), ofContractor.contains("GROUP_site_" + site + "_SiteContractorBase"));
        // The negative checks show that each role leads to its own base group only: contractor rep
        // to contractor base, company rep to company base.
        assertFalse(ofContractor.toString(), ofContractor.contains("GROUP_site_" + site + "_SiteCompanyBase"));
        assertTrue(ofCompany.toString(), ofCompany.contains("GROUP_site_" + site + "_SiteCompanyBase"));
        assertFalse(ofCompany.toString(), ofCompany.contains("GROUP_site_" + site + "_SiteContractorBase"));
    }
}
