/*
 * Locks the nodes listed in the request body through LyseLockService. getItems turns the body, a
 * JSON array of node reference strings, into NodeRefs, and executeImpl walks that list in order.
 * Nodes of the meeting-minutes type are locked only when the caller belongs to the site's
 * "SiteCompanyRep" groups; any other node is locked unconditionally. The services are set through
 * setters, and no startup check is made on them.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.service.LyseLockService;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.log4j.Logger;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class LockNodes extends DeclarativeWebScript {
    private Logger log = Logger.getLogger(LockNodes.class);
    private LyseLockService lockService;
    private ProjectService projectService;
    private NodeService nodeService;
    private SiteService siteService;

    public List<NodeRef> getItems(WebScriptRequest req) {
        ArrayList<NodeRef> refs = new ArrayList<NodeRef>();
        JSONParser jsonParser = new JSONParser();
        try {
            List<String> items = (List<String>) jsonParser.parse(req.getContent().getContent());
            for (String nodeRefString: items) {
                refs.add(new NodeRef(nodeRefString));
            }
        } catch (ParseException | IOException e) {
            throw new AlfrescoRuntimeException("Could not parse JSON", e);
        }
        return refs;
    }

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        for (final NodeRef nodeRef: getItems(req)) {
            // The real caller is captured before runAsSystem, because inside that block the
            // effective user is system. Passing it explicitly keeps the membership test about the
            // caller rather than about system.
            final String fullyAuthenticatedUser = AuthenticationUtil.getFullyAuthenticatedUser();
            if (LyseDatalistModel.TYPE_MEETING_MINUTES.equals(nodeService.getType(nodeRef))) {
                // The site lookup, group lookup and lock in this branch all run as the system
                // user, so the caller's own read rights do not limit them.
                AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
                    @Override
                    public Void doWork() throws Exception {
                        SiteInfo site = siteService.getSite(nodeRef);
                        ArrayList<String> grps = new ArrayList<>();
                        // The groups are copied into an ArrayList before being handed to
                        // isSiteGroupMember.
                        grps.addAll(projectService.getSiteGroups(site.getShortName(), "SiteCompanyRep"));
                        // A caller outside every "SiteCompanyRep" group leaves the node unlocked
                        // without any error, and the loop continues with the next node.
                        if (projectService.isSiteGroupMember(grps, fullyAuthenticatedUser)) {
                            lockService.lock(nodeRef);
                        }
                        return null;
                    }
                });
            } else {
                // Every node type other than meeting minutes is locked under the caller's own
                // authentication.
                lockService.lock(nodeRef);
            }
        }
        return null;
    }

    public void setLockService(LyseLockService lockService) {
        this.lockService = lockService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }
}
