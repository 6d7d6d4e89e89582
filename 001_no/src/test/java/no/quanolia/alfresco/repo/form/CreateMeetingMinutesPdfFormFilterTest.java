/*
 * Checks where the type form processor places new meeting-minutes items. Minutes end up in the
 * site's meeting list even when they are posted to another list of the same site. An item of
 * another type stays at the destination it was posted to.
 */
package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static org.junit.Assert.assertEquals;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.json.JSONObject;
import org.junit.Test;

public class CreateMeetingMinutesPdfFormFilterTest {

    @Test
    public void newMeetingMinutesGoToTheSitesMeetingsList() {
        String site = FormTestData.site("contractor-project");
        String meetings = FormTestData.siteList(site, "lysedl:hseMeetingList");
        // The minutes are posted with an empty actionListRefs field and otherwise only the name
        // and destination that create adds.
        String minutes = FormTestData.create(ADMIN, "lysedl:meetingMinutes", meetings, new JSONObject().put("actionListRefs", ""));
        assertEquals(meetings, parent(minutes));

        // Sent to another list of the site by mistake, the minutes still land in Meetings; another type stays where it is sent.
        String actions = FormTestData.siteList(site, "lysedl:genericActionList");
        String misplaced = FormTestData.create(ADMIN, "lysedl:meetingMinutes", actions, new JSONObject().put("actionListRefs", ""));
        assertEquals(meetings, parent(misplaced));
        String action = FormTestData.create(ADMIN, "lysedl:genericActionList", actions, new JSONObject());
        assertEquals(actions, parent(action));
    }

    /**
     * Answers the primary parent's nodeRef as a string, read as system, so it compares directly
     * with the list refs that FormTestData answers.
     */
    private static String parent(String nodeRef) {
        return AuthenticationUtil.runAsSystem(() -> FormTestData.nodeService().getPrimaryParent(new NodeRef(nodeRef)).getParentRef().toString());
    }
}
