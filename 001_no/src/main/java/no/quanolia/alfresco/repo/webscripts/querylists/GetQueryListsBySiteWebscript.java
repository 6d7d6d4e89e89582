/*
 * Lists the query lists attached to the site named in the request URL, leaving out any whose link
 * node is missing or hidden. The site's preset query lists come from ProjectService, and each one
 * is checked against its linked node in NodeService. The kept beans go to the template model under
 * "querylists".
 */
package no.quanolia.alfresco.repo.webscripts.querylists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.bean.QueryListBean;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

/**
 * Spring injects the three services through the setters below, before afterPropertiesSet checks
 * them.
 */
public class GetQueryListsBySiteWebscript extends DeclarativeWebScript implements InitializingBean {
    private ProjectService projectService;
    private SiteService siteService;
    private NodeService nodeService;

    /**
     * Fails bean initialisation if any service was not wired, so a request never reaches
     * executeImpl with a null service.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(projectService, "ProjectService not correctly injected");
        Assert.notNull(siteService, "SiteService not correctly injected");
        Assert.notNull(nodeService, "NodeService not correctly injected");
    }

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        Map<String, Object> result = new HashMap<>();
        Map<String, String> templateArgs = req.getServiceMatch().getTemplateVars();

        // The "site" URL template variable holds the site short name; if no site has that name,
        // getSite yields null.
        String siteShortName = templateArgs.get("site");
        SiteInfo site = siteService.getSite(siteShortName);
        List<QueryListBean> queryLists = null;

        // When the site is not found, queryLists stays null and the model gets an empty list
        // rather than an error.
        if (site != null) {
            queryLists = projectService.getQueryListsBySitePreset(site);
        }

        // Check if these querylists have associated querylist nodes
        // Also we dont want to show hidden querylists/querylist nodes

        List<QueryListBean> realQueryLists = new ArrayList<>();
        if (queryLists != null) {
            for (QueryListBean ql : queryLists) {
                // A query list with no link node is skipped, and so is one whose link node carries
                // the hidden aspect; the short-circuit means hasAspect is never called with a null
                // node.
                if (ql.getQueryListLinkNodeRef() == null
                        || nodeService.hasAspect(ql.getQueryListLinkNodeRef(), ContentModel.ASPECT_HIDDEN))
                    continue;

                realQueryLists.add(ql);
            }
        }
        // The key is always set, even to an empty list, so the template can rely on "querylists"
        // being present.
        result.put("querylists", realQueryLists);

        return result;
    }

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }
}
