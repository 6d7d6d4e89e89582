/*
 * Checks two patches that rewrite the stored web-UI preferences of existing people. Each test
 * creates people with a chosen preference map and runs the patch afresh through
 * PatchTestSupport.applyFresh. It then reads each person's value back as system and expects the
 * same new value for all of them. The preference writes and reads run as system through
 * AuthenticationUtil.runAsSystem.
 */
package no.quanolia.alfresco.repo.admin.patch;

import static org.junit.Assert.assertEquals;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.HostTestSupport;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.preference.PreferenceService;
import org.junit.Test;

/** The patches that set the web-UI preferences of every user. */
public class UserPreferencePatchesTest {

    private static final String DATE_FILTER = "org.alfresco.share.tasks.dashlet.mytasks.dateFilter";
    private static final String VIEW_RENDERER = "org.alfresco.share.documentList.viewRendererName";

    /**
     * Looked up from the host's application context on each call; nothing is cached between tests.
     */
    private static PreferenceService preferences() {
        return HostTestSupport.context().getBean("PreferenceService", PreferenceService.class);
    }

    /**
     * Creates a person under a unique name built from the prefix, stores the given map as that
     * person's preferences as system, and answers the user name.
     */
    private static String person(String prefix, Map<String, Serializable> values) {
        String user = HostTestSupport.unique(prefix);
        HostTestSupport.createPerson(user, "Pat", "Ch", user + "@example.com");
        AuthenticationUtil.runAsSystem(() -> {
            preferences().setPreferences(user, values);
            return null;
        });
        return user;
    }

    private static Serializable preference(String user, String key) {
        return AuthenticationUtil.runAsSystem(() -> preferences().getPreferences(user).get(key));
    }

    @Test
    public void taskDashletsShowAllDates() {
        Map<String, Serializable> values = new HashMap<String, Serializable>();
        values.put(DATE_FILTER, "next7Days");
        // Both users start with the same value, not "all", so the assertions show that the patch
        // rewrote each stored value.
        String first = person("prefs", values);
        String second = person("prefs", values);
        PatchTestSupport.applyFresh("patch.ChangeExistingUserPreferences");
        assertEquals("all", preference(first, DATE_FILTER));
        assertEquals("all", preference(second, DATE_FILTER));
    }

    @Test
    public void documentListsUseTheTableView() {
        Map<String, Serializable> values = new HashMap<String, Serializable>();
        values.put(VIEW_RENDERER, "detailed");
        String first = person("view", values);
        // The second user has no view preference at all, so the test shows that the patch also
        // sets the key where it was missing, not only where it held "detailed".
        String second = person("view", new HashMap<String, Serializable>());
        PatchTestSupport.applyFresh("patch.setTableViewUserPreferencePatch");
        assertEquals("table", preference(first, VIEW_RENDERER));
        assertEquals("table", preference(second, VIEW_RENDERER));
    }
}
