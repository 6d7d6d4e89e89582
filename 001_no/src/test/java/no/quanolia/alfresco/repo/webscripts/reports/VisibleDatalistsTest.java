/*
 * Checks the visible-datalists report on a new site-dashboard site after one QA list is added. It
 * expects the preset name and exactly two lists, which it indexes by name.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.list;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.report;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.site;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The site's visible data lists with their item types, and the site's preset. */
public class VisibleDatalistsTest {

    @Test
    public void listsTheSiteDataListsAndPreset() {
        String site = site("lists");
        String qa = list(site, "QA", "lysedl:qaList");

        JSONObject answer = report("visible-datalists/" + site).expect(200).json();
        assertEquals("site-dashboard", answer.getString("sitetype"));
        Map<String, JSONObject> lists = new HashMap<String, JSONObject>();
        JSONArray results = answer.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            lists.put(results.getJSONObject(i).getString("name"), results.getJSONObject(i));
        }
        // The two lists are the preset's "Actions" and the new QA list. Because the map is keyed
        // by name, two lists with one name would collapse to a single entry.
        assertEquals(2, lists.size());
        assertEquals("lysedl:genericActionList", lists.get("Actions").getString("type"));
        assertEquals(qa, lists.get("QA").getString("nodeRef"));
        assertEquals("lysedl:qaList", lists.get("QA").getString("type"));
        // An unknown site answers 500.
        assertEquals(500, report("visible-datalists/no-such-site").code);
    }
}
