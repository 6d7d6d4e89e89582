/*
 * Checks that a correspondence item's from field is set from the creator's party in a contractor
 * project site. A member of the SiteCompanyRep role group gets company and one of
 * SiteContractorRep gets contractor. For a site collaborator in neither group, the save fails with
 * a 500 whose body names error.usernotingroup.
 */
package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.addGroupMember;
import static no.quanolia.alfresco.repo.HostTestSupport.addSiteMember;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.formProcessor;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class SetSenderOfCorrespondenceFormFilterTest {

    @Test
    public void theSenderIsTheCreatorsPartyOfTheProject() {
        String site = FormTestData.site("contractor-project");
        String list = FormTestData.siteList(site, "lysedl:correspondenceItem");
        String company = person("company");
        String contractor = person("contractor");
        addGroupMember(FormTestData.roleGroup(site, "SiteCompanyRep"), company);
        addGroupMember(FormTestData.roleGroup(site, "SiteContractorRep"), contractor);

        // No from value is posted, so the stored value can only come from the creator's group.
        String fromCompany = FormTestData.create(company, "lysedl:correspondenceItem", list, new JSONObject());
        assertEquals("company", FormTestData.property(fromCompany, "lysedl:correspondenceFrom"));
        String fromContractor = FormTestData.create(contractor, "lysedl:correspondenceItem", list, new JSONObject());
        assertEquals("contractor", FormTestData.property(fromContractor, "lysedl:correspondenceFrom"));

        String outsider = person("outsider");
        addSiteMember(site, outsider, "SiteCollaborator");
        // Unlike the saves above, this one is expected to fail, so the raw response is checked for
        // status 500 and its body is read.
        String answer = formProcessor(outsider, "type", "lysedl:correspondenceItem", new JSONObject().put("alf_destination", list)
                .put("prop_cm_name", unique("item"))).expect(500).body;
        assertTrue(answer, answer.contains("error.usernotingroup"));
    }

    /**
     * Creates a person with a unique user name built from the prefix and a matching example.com
     * address, then returns the user name.
     */
    private static String person(String prefix) {
        String user = unique(prefix);
        createPerson(user, prefix, "Tester", user + "@example.com");
        return user;
    }
}
