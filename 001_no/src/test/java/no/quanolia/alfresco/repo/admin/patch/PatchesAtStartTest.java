/*
 * Verifies, against the Spring context of the running host, what the module's patches left behind
 * after start-up. One test reads every AbstractPatch bean and pins their count and their first and
 * last names. It then requires each of them to report itself applied, and the executer to find
 * nothing outstanding. The other tests check single effects: the result text and group of the
 * anonymous-group patch, and each stored email template compared with its classpath copy.
 * Repository reads run through AuthenticationUtil.runAsSystem, so they act with the system
 * identity.
 */
package no.quanolia.alfresco.repo.admin.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.quanolia.alfresco.repo.HostTestSupport;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

import stubs.repo.admin.PatchExecuter;

/** The patches the host applied once when it started (after its own bootstrap, before serving). */
public class PatchesAtStartTest {

    @Test
    public void everyPatchIsAppliedOnceInDefinitionOrder() {
        ApplicationContext context = HostTestSupport.context();
        // Spring lists the names in the order the beans were defined, which is what lets the first
        // and last positions be asserted.
        List<String> ids = Arrays.asList(context.getBeanNamesForType(AbstractPatch.class));
        // Adding or removing a patch bean changes this count and, if the bean lands at either end,
        // the two names below.
        assertEquals(57, ids.size());
        assertEquals("patch.updateLyseActivitiesEmailTemplatePatch", ids.get(0));
        assertEquals("patch.setTableViewUserPreferencePatch", ids.get(ids.size() - 1));
        // Collecting every unapplied id rather than stopping at the first one makes the failure
        // message list all of them at once.
        List<String> notApplied = new ArrayList<String>();
        for (String id : ids) {
            if (!context.getBean(id, AbstractPatch.class).isApplied()) {
                notApplied.add(id);
            }
        }
        assertEquals("patches not applied at start", new ArrayList<String>(), notApplied);
        // Running the executer again after start-up must find nothing left to apply.
        assertTrue(context.getBean(PatchExecuter.class).applyOutstandingPatches().isEmpty());
    }

    @Test
    public void anonymousGroupIsAdded() {
        ApplicationContext context = HostTestSupport.context();
        // Checks the text the patch recorded, and below that the group it reports really exists in
        // the repository.
        assertEquals("Added GROUP_anonymous", context.getBean("patch.addAnonymousGroup", AbstractPatch.class).getResult());
        AuthorityService authorityService = context.getBean("AuthorityService", AuthorityService.class);
        assertTrue(AuthenticationUtil.runAsSystem(() -> authorityService.authorityExists("GROUP_anonymous")));
    }

    @Test
    public void emailTemplatesHoldTheModuleText() throws Exception {
        String dictionary = "/app:company_home/app:dictionary/app:email_templates/";
        assertTemplate(dictionary + "cm:invite/cm:invite-email.html.ftl", "invite-email-templates/invite-email.html.ftl");
        assertTemplate(dictionary + "cm:invite/cm:invite-email_en.html.ftl", "invite-email-templates/invite-email_en.html.ftl");
        assertTemplate(dictionary + "cm:activities/cm:activities-email.ftl", "activities-email-templates/activities-email.ftl");
        assertTemplate(dictionary + "cm:workflownotification/cm:wf-email.html.ftl", "wf-email-templates/wf-email.html.ftl");
    }

    /**
     * Resolves the node by its prefixed XPath and reads its content as a string. It compares that
     * with the same-named file under alfresco/module/lyse-repo/templates/ read as UTF-8. For
     * example, the invite template is checked against
     * invite-email-templates/invite-email.html.ftl.
     */
    private static void assertTemplate(String path, String file) throws Exception {
        ContentService contentService = HostTestSupport.context().getBean("ContentService", ContentService.class);
        String stored = AuthenticationUtil.runAsSystem(
                () -> contentService.getReader(PatchTestSupport.node(path), ContentModel.PROP_CONTENT).getContentString());
        try (InputStream in = PatchesAtStartTest.class.getClassLoader()
                .getResourceAsStream("alfresco/module/lyse-repo/templates/" + file)) {
            assertEquals(IOUtils.toString(in, StandardCharsets.UTF_8), stored);
        }
    }
}
