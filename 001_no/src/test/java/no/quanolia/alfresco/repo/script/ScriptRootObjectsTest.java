/*
 * Runs a JavaScript file through the host's "script" action and checks which root objects the
 * script can reach. The script writes everything it reads into the document's name, and the name
 * is then read back over REST. All steps run as a newly created user, who becomes manager of the
 * site they create.
 */
package no.quanolia.alfresco.repo.script;

import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.createSite;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.nodePath;
import static no.quanolia.alfresco.repo.HostTestSupport.post;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static no.quanolia.alfresco.repo.HostTestSupport.upload;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A script file run by the host's script action reaches the module's root objects: lyseSiteHelper
 * and the module's siteService, next to document, space and companyhome.
 */
public class ScriptRootObjectsTest {

    @Test
    public void aScriptCallsTheModulesRootObjects() {
        String user = unique("scripter");
        String site = unique("script");
        createPerson(user, "Script", "Runner", user + "@example.com");
        createSite(user, site, "Script site", "site-dashboard", "PUBLIC");
        String document = upload(user, site, "documentLibrary", "", "notes.txt", "Notes");
        // The six values are joined with "|" and stored as the document name, so one property read
        // can check them all.
        String script = "var shortName = lyseSiteHelper.getSiteShortName(document);\n"
                + "document.name = [shortName, siteService.getSiteRoleGroup(shortName, 'SiteManager'),\n"
                + " lyseSiteHelper.hasSiteRole(shortName, 'SiteManager'), lyseSiteHelper.hasSiteRole(shortName, 'SiteConsumer'),\n"
                + " space.name, companyhome.name].join('|');";
        // The script is uploaded as a document, and its nodeRef is passed as the action's
        // script-ref parameter.
        String scriptRef = upload(user, site, "documentLibrary", "", "rename.js", script);

        JSONObject action = new JSONObject().put("actionedUponNode", document).put("actionDefinitionName", "script")
                .put("parameterValues", new JSONObject().put("script-ref", scriptRef));
        // The name is read straight after this call, so the check relies on the action having run
        // when the POST returns.
        post(user, "/api/actionQueue", action).expect(200);

        String name = get(user, "/api/node/" + nodePath(document)).expect(200).json().getJSONObject("properties").getString("cm:name");
        // Expected pieces, in order: the short name, the group name
        // "GROUP_site_<site>_SiteManager", true because the creator manages the site, false
        // because they are not a consumer, the document's folder documentLibrary, and "Company
        // Home".
        assertEquals(site + "|GROUP_site_" + site + "_SiteManager|true|false|documentLibrary|Company Home", name);
    }
}
