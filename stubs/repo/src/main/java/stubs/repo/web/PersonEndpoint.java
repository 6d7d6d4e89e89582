// Stand-in for the repository host: GET /api/people/{userName} answers a person, with the admin flag and (groups=true) the groups.
package stubs.repo.web;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PersonService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

public class PersonEndpoint implements HostEndpoint {

    private PersonService personService;
    private AuthorityService authorityService;
    private NodeService nodeService;

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public String getMethod() {
        return "GET";
    }

    public String getUrl() {
        return "/api/people/{userName}";
    }

    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        String userName = req.getServiceMatch().getTemplateVars().get("userName");
        if (!personService.personExists(userName)) {
            throw new WebScriptException(Status.STATUS_NOT_FOUND, "Person " + userName + " does not exist");
        }
        NodeRef person = personService.getPerson(userName);
        JSONObject answer = new JSONObject();
        answer.put("userName", userName);
        answer.put("firstName", String.valueOf(nodeService.getProperty(person, ContentModel.PROP_FIRSTNAME)));
        answer.put("lastName", String.valueOf(nodeService.getProperty(person, ContentModel.PROP_LASTNAME)));
        answer.put("email", String.valueOf(nodeService.getProperty(person, ContentModel.PROP_EMAIL)));
        answer.put("nodeRef", person.toString());
        // The capabilities object here holds only isAdmin, unlike the repository's person API,
        // which also reports isGuest and isMutable.
        answer.put("capabilities", new JSONObject().put("isAdmin", authorityService.isAdminAuthority(userName)));
        if ("true".equals(req.getParameter("groups"))) {
            JSONArray groups = new JSONArray();
            for (String authority : authorityService.getAuthoritiesForUser(userName)) {
                if (authority.startsWith("GROUP_")) {
                    groups.put(new JSONObject().put("itemName", authority)
                            .put("displayName", authorityService.getAuthorityDisplayName(authority)));
                }
            }
            answer.put("groups", groups);
        }
        return answer;
    }
}
