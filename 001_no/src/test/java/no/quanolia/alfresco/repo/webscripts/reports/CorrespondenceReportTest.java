package no.quanolia.alfresco.repo.webscripts.reports;

import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.FUTURE;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.PAST;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.item;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.list;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.report;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.site;
import static org.junit.Assert.assertEquals;

import no.quanolia.alfresco.repo.HostTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The URL the functional test names, as it uses it: of three correspondence items past due
 * without a workflow, past due with one, and due later with one, only the second is overdue, and
 * the overdue row comes first. The user joins the site as SiteCompanyRep through the membership call, as there.
 */
public class CorrespondenceReportTest {

    @Test
    public void countsTheOverdueItemWithARunningWorkflow() {
        String site = site("corr", "contractor-project");
        String user = ReportTestSupport.siteUser(site);
        HostTestSupport.addSiteMember(site, user, "SiteCompanyRep");
        // The site's SiteCompanyRep role group by its full authority name; every item names it as
        // responsible group.
        String companyGroup = ReportTestSupport.groupNodeRef("GROUP_site_" + site + "_SiteCompanyRep");
        String list = list(site, "lysedl:correspondenceItem");
        // Past due with no workflow: the workflow alone makes the difference against the next
        // item.
        create(user, list, companyGroup, PAST, false);
        create(user, list, companyGroup, PAST, true);
        // Due later with a workflow; together with the first item, this shows that overdue needs
        // both a past due date and a workflow.
        create(user, list, companyGroup, FUTURE, true);

        JSONObject answer = report("correspondence/" + site).expect(200).json();
        JSONArray results = answer.getJSONArray("results");
        // Index 0 pins the overdue row as first; the count comes back as a string.
        assertEquals(answer.toString(), "1", results.getJSONObject(0).getString("count"));
        assertEquals("overdue", results.getJSONObject(0).getString("key"));
    }

    private static void create(String user, String list, String companyGroup, String dueDate, boolean startWorkflow) {
        // Created as the site user, so the item's creator belongs to the company group.
        String item = item(user, list, "lysedl:correspondenceItem", new JSONObject().put("prop_lysedl_correspondenceTitle", "tets")
                .put("prop_lysedl_correspondencePurpose", "action").put("prop_lysedl_correspondenceDate", "2017-03-09")
                .put("prop_lysedl_correspondenceDueDate", dueDate).put("assoc_lysedl_responsibleGroups_added", companyGroup));
        if (startWorkflow) {
            // Starts a real workflow through the endpoint, rather than writing the workflow id
            // field as GroupByReportsTest does.
            JSONObject body = new JSONObject().put("firstUserTask", "default")
                    .put("nodes", new JSONArray().put(new JSONObject().put("nodeRef", item)));
            HostTestSupport.post(user, "/lyse/api/start-workflow", body).expect(200);
        }
    }
}
