// Stand-in for the repository host: POST /api/people creates a person.
package stubs.repo.web;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.util.PropertyMap;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

public class CreatePersonEndpoint implements HostEndpoint {

    private PersonService personService;

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    public String getMethod() {
        return "POST";
    }

    public String getUrl() {
        return "/api/people";
    }

    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        JSONObject json = new JSONObject(req.getContent().getContent());
        String userName = json.optString("userName", "");
        if (userName.isEmpty()) {
            throw new WebScriptException(Status.STATUS_BAD_REQUEST, "userName is required");
        }
        if (personService.personExists(userName)) {
            throw new WebScriptException(409, "User " + userName + " exists already");
        }
        PropertyMap props = new PropertyMap();
        props.put(ContentModel.PROP_USERNAME, userName);
        props.put(ContentModel.PROP_FIRSTNAME, json.optString("firstName", userName));
        props.put(ContentModel.PROP_LASTNAME, json.optString("lastName", ""));
        props.put(ContentModel.PROP_EMAIL, json.optString("email", ""));
        NodeRef person = personService.createPerson(props);
        JSONObject answer = new JSONObject();
        answer.put("userName", userName);
        answer.put("nodeRef", person.toString());
        return answer;
    }
}
