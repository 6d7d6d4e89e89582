/*
 * Checks which values the comment-restriction field of the share-for-commenting action form
 * offers, given the user who asks and the destination node. Each test builds the form definition
 * as one user, and choices pulls the allowedValues of the field's first constraint, or null when
 * the form has no such field. In a private site, a member of the site's SiteCompanyBase group gets
 * three values and a SiteCollaborator gets no field. With no destination, or with a destination
 * outside any site, the form offers five values.
 */
package no.quanolia.alfresco.repo.action;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.addGroupMember;
import static no.quanolia.alfresco.repo.HostTestSupport.addSiteMember;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.createSite;
import static no.quanolia.alfresco.repo.HostTestSupport.formDefinition;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.repo.model.Repository;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Also runs the comment-restriction constraint: the allowed values of the action's parameter. */
public class ShareForCommentingActionFormFilterTest {

    @Test
    public void commentVisibilityChoicesFollowTheUsersRole() {
        // The private contractor-project site holds an action list, and one item of that list is
        // the destination for the first two forms.
        String site = unique("epc");
        createSite(ADMIN, site, "EPC site", "contractor-project", "PRIVATE");
        String item = ActionTestData.item(site, "lysedl:genericActionList");
        String company = unique("company");
        createPerson(company, "Cora", "Company", company + "@example.com");
        // The company user joins the site's SiteCompanyBase group directly instead of taking a
        // site role, while the contractor gets the plain SiteCollaborator role.
        addGroupMember("site_" + site + "_SiteCompanyBase", company);
        String contractor = unique("contractor");
        createPerson(contractor, "Carl", "Contractor", contractor + "@example.com");
        addSiteMember(site, contractor, "SiteCollaborator");

        List<String> companyChoices = choices(formDefinition(company, "action", "lyse.action.share-for-commenting",
                new JSONObject().put("destination", item)));
        // Each entry is a pipe-separated pair, and the first pair has nothing before the pipe, so
        // the company user gets an empty choice besides EXTERNAL and INTERNAL.
        assertEquals(List.of("|EMPTY", "EXTERNAL|EXTERNAL", "INTERNAL|INTERNAL"), companyChoices);

        // For the collaborator the form leaves out the comment-restriction field on the same item,
        // so choices returns null rather than an empty list.
        assertNull(choices(formDefinition(contractor, "action", "lyse.action.share-for-commenting",
                new JSONObject().put("destination", item))));

        // The same collaborator gets five values when no destination is given, two more than the
        // company user gets inside the site.
        List<String> noDestination = choices(formDefinition(contractor, "action", "lyse.action.share-for-commenting", new JSONObject()));
        assertEquals(5, noDestination.size());
    }

    @Test
    public void aNodeOutsideASiteKeepsEveryChoice() {
        // The company home node is read as system from the repositoryHelper bean, and its NodeRef
        // string is used as a destination that sits in no site.
        String companyHome = AuthenticationUtil.runAsSystem(
                () -> ((Repository) context().getBean("repositoryHelper")).getCompanyHome().toString());
        assertEquals(5, choices(formDefinition(ADMIN, "action", "lyse.action.share-for-commenting",
                new JSONObject().put("destination", companyHome))).size());
    }

    /**
     * Only the first constraint of the matching field is read; org.json throws if that field has
     * no constraints array or the constraint has no allowedValues.
     */
    private static List<String> choices(JSONObject form) {
        JSONArray fields = form.getJSONObject("definition").getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            if ("comment-restriction".equals(fields.getJSONObject(i).getString("fieldName"))) {
                JSONArray allowed = fields.getJSONObject(i).getJSONArray("constraints").getJSONObject(0)
                        .getJSONObject("parameters").getJSONArray("allowedValues");
                List<String> values = new ArrayList<String>();
                for (int j = 0; j < allowed.length(); j++) {
                    values.add(allowed.getString(j));
                }
                return values;
            }
        }
        return null;
    }
}
