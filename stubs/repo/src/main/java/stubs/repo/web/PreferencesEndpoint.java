// Stand-in for the repository host: GET /api/people/{userName}/preferences answers a person's preferences as stored.
package stubs.repo.web;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.cmr.preference.PreferenceService;
import org.alfresco.service.cmr.security.PersonService;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

/** The preferences by their dotted keys, e.g. {"org.alfresco.share.documentList.viewRendererName":"table"}. */
public class PreferencesEndpoint implements HostEndpoint {

    private PreferenceService preferenceService;
    private PersonService personService;

    public void setPreferenceService(PreferenceService preferenceService) {
        this.preferenceService = preferenceService;
    }

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    public String getMethod() {
        return "GET";
    }

    public String getUrl() {
        return "/api/people/{userName}/preferences";
    }

    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        String userName = req.getServiceMatch().getTemplateVars().get("userName");
        if (!personService.personExists(userName)) {
            throw new WebScriptException(Status.STATUS_NOT_FOUND, "Person " + userName + " does not exist");
        }
        JSONObject answer = new JSONObject();
        for (Map.Entry<String, Serializable> preference : preferenceService.getPreferences(userName).entrySet()) {
            // Keys come back flat and dotted here, unlike the repository, which nests them into
            // objects at each dot, e.g. org → alfresco → share.
            answer.put(preference.getKey(), preference.getValue());
        }
        return answer;
    }
}
