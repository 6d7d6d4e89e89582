package no.quanolia.alfresco.repo.script;

import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.createSite;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static no.quanolia.alfresco.repo.HostTestSupport.upload;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.repo.jscript.ScriptNode;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.ScriptService;
import org.junit.Test;

/**
 * A script run by the host's script service reaches the module's root objects: lyseSiteHelper and
 * the module's siteService, next to companyhome and a node given in the model.
 */
public class ScriptRootObjectsTest {

    @Test
    public void aScriptCallsTheModulesRootObjects() {
        String user = unique("scripter");
        String site = unique("script");
        createPerson(user, "Script", "Runner", user + "@example.com");
        createSite(user, site, "Script site", "site-dashboard", "PUBLIC");
        NodeRef document = new NodeRef(upload(user, site, "documentLibrary", "", "notes.txt", "Notes"));

        ScriptService scriptService = (ScriptService) context().getBean("ScriptService");
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("document", new ScriptNode(document, (ServiceRegistry) context().getBean("ServiceRegistry")));
        String script = "var shortName = lyseSiteHelper.getSiteShortName(document);\n"
                + "[shortName, siteService.getSiteRoleGroup(shortName, 'SiteManager'),\n"
                + " lyseSiteHelper.hasSiteRole(shortName, 'SiteManager'), lyseSiteHelper.hasSiteRole(shortName, 'SiteConsumer'),\n"
                + " companyhome.name].join('|');";
        AuthenticationUtil.setFullyAuthenticatedUser(user);
        Object result = scriptService.executeScriptString(script, model);
        AuthenticationUtil.clearCurrentSecurityContext();

        assertEquals(site + "|GROUP_site_" + site + "_SiteManager|true|false|Company Home", result);
    }
}
