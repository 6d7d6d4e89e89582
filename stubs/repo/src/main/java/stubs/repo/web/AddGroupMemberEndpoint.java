// Stand-in for the repository host: POST /api/groups/{shortName}/children/{authority} adds a member, creating the group if needed.
package stubs.repo.web;

import java.util.Map;

import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

public class AddGroupMemberEndpoint implements HostEndpoint {

    private static final String GROUP_PREFIX = "GROUP_";

    private AuthorityService authorityService;

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    public String getMethod() {
        return "POST";
    }

    public String getUrl() {
        return "/api/groups/{shortName}/children/{authority}";
    }

    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        Map<String, String> vars = req.getServiceMatch().getTemplateVars();
        String shortName = vars.get("shortName");
        String group = GROUP_PREFIX + shortName;
        String child = vars.get("authority");
        if (!authorityService.authorityExists(group)) {
            authorityService.createAuthority(AuthorityType.GROUP, shortName);
        }
        if (child.startsWith(GROUP_PREFIX) && !authorityService.authorityExists(child)) {
            throw new WebScriptException(Status.STATUS_NOT_FOUND, "Group " + child + " does not exist");
        }
        authorityService.addAuthority(group, child);
        JSONObject answer = new JSONObject();
        answer.put("group", group);
        answer.put("authority", child);
        return answer;
    }
}
