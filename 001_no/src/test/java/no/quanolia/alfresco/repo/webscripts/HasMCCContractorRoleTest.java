/*
 * Checks that the contractor-role endpoint answers true for a user placed in a group named
 * site_<name>_SiteMCCContractors, and false for a user in no such group. No site of that name is
 * created, so membership in the named group alone decides the answer.
 */
package no.quanolia.alfresco.repo.webscripts;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.addGroupMember;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HasMCCContractorRoleTest {

    @Test
    public void isTrueForAMemberOfAContractorGroup() {
        String contractor = unique("contractor");
        String other = unique("other");
        createPerson(contractor, "Con", "Tractor", contractor + "@example.com");
        createPerson(other, "Ot", "Her", other + "@example.com");
        // The middle part of the group name is a fresh unique value, not an existing site.
        addGroupMember("site_" + unique("mcc") + "_SiteMCCContractors", contractor);

        // ADMIN asks about another user through the userName parameter.
        assertTrue(get(ADMIN, "/api/lyse/forms/has-mcc-contractor-role?userName=" + contractor).expect(200).json()
                .getBoolean("contractor"));
        assertFalse(get(ADMIN, "/api/lyse/forms/has-mcc-contractor-role?userName=" + other).expect(200).json()
                .getBoolean("contractor"));
    }
}
