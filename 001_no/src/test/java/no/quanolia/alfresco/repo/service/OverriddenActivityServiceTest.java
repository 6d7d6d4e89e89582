/*
 * Posts two comment activities to a site, one for a document every site member can read and one
 * for a document whose permission inheritance is turned off. It then reads the site's feed as a
 * consumer and as ADMIN. The consumer must see only the readable entry, and ADMIN must see both,
 * which shows that the service behind the "ActivityService" bean filters entries by read access.
 */
package no.quanolia.alfresco.repo.service;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.addSiteMember;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.createSite;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static no.quanolia.alfresco.repo.HostTestSupport.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.activities.ActivityService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.PermissionService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The module's activity service replaces the host's: a site member's feed leaves out the entries
 * about a comment the member cannot read; the administrator sees them all (feeds read from the
 * host's feed endpoint).
 */
public class OverriddenActivityServiceTest {

    @Test
    public void aFeedLeavesOutCommentsTheReaderCannotRead() {
        String site = unique("feed");
        String member = unique("reader");
        createSite(ADMIN, site, "Feed site", "site-dashboard", "PUBLIC");
        createPerson(member, "Feed", "Reader", member + "@example.com");
        // As SiteConsumer the member reads only through permissions inherited from the site.
        addSiteMember(site, member, "SiteConsumer");
        String open = upload(ADMIN, site, "documentLibrary", "", "open.txt", "Open comment");
        // The nodeRefs of both documents go into the activity data as commentRef.
        String hidden = upload(ADMIN, site, "documentLibrary", "", "hidden.txt", "Hidden comment");
        PermissionService permissionService = (PermissionService) context().getBean("PermissionService");
        AuthenticationUtil.runAsSystem(() -> {
            // With inheritance off, the site's permissions no longer reach this document, so the
            // consumer cannot read it while ADMIN still can.
            permissionService.setInheritParentPermissions(new NodeRef(hidden), false);
            return null;
        });

        ActivityService activityService = (ActivityService) context().getBean("ActivityService");
        // Guards that the bean is the module's replacement; otherwise the filtering asserted below
        // would not be the module's.
        assertTrue(activityService instanceof OverriddenActivityServiceImpl);
        for (String comment : new String[] {open, hidden}) {
            activityService.postActivity("org.alfresco.comments.comment-created", site, "comments",
                    new JSONObject().put("commentRef", comment).toString(), ADMIN);
        }

        // The member's feed is parsed as a JSON array; ADMIN's is kept as raw text for counting.
        JSONArray ofMember = new JSONArray(get(member, "/api/activities/feed/user?s=" + site).expect(200).body);
        String ofAdmin = get(ADMIN, "/api/activities/feed/user?s=" + site).expect(200).body;

        assertEquals(ofMember.toString(), 1, ofMember.length());
        assertTrue(ofMember.getJSONObject(0).getString("activitySummary").contains(open));
        // Counts occurrences by splitting: two occurrences give three pieces, so pieces minus one
        // equals 2.
        assertEquals(2, ofAdmin.split("comment-created").length - 1);
    }
}
