// Stand-in for the repository host: DELETE /api/people/{userName} deletes a person (administrators only).
package stubs.repo.web;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PersonService;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

public class DeletePersonEndpoint implements HostEndpoint {

    private PersonService personService;
    private AuthorityService authorityService;

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    public String getMethod() {
        return "DELETE";
    }

    public String getUrl() {
        return "/api/people/{userName}";
    }

    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        if (!authorityService.isAdminAuthority(AuthenticationUtil.getFullyAuthenticatedUser())) {
            throw new WebScriptException(401, "Only an administrator deletes people");
        }
        String userName = req.getServiceMatch().getTemplateVars().get("userName");
        if (!personService.personExists(userName)) {
            throw new WebScriptException(Status.STATUS_NOT_FOUND, "User " + userName + " does not exist");
        }
        personService.deletePerson(userName);
        return new JSONObject();
    }
}
