package no.quanolia.alfresco.repo.webscripts;

import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

/**
 * Creates a project site: the site through the SiteService, then its project setup through
 * {@link ProjectService#initiateProjectSite(org.alfresco.service.cmr.repository.NodeRef)}.
 */
public class CreateProjectSiteWebScript extends DeclarativeWebScript implements InitializingBean {
    public static final String PARAM_SHORT_NAME = "shortName";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_DESCRIPTION = "description";
    public static final String PARAM_SITE_PRESET = "sitePreset";
    public static final String PARAM_VISIBILITY = "visibility";
    public static final String PARAM_TYPE = "type";

    protected ProjectService projectService;
    protected SiteService siteService;
    protected NamespaceService namespaceService;
    protected BehaviourFilter behaviourFilter;

    public void afterPropertiesSet() throws Exception {
        Assert.notNull(this.projectService, "You have to provide an instance of ProjectService");
        Assert.notNull(this.siteService, "You have to provide an instance of SiteService");
        Assert.notNull(this.namespaceService, "You have to provide an instance of NamespaceService");
        Assert.notNull(this.behaviourFilter, "You have to provide an instance of BehaviourFilter");
    }

    @Override
    protected Map<String, Object> executeImpl(final WebScriptRequest req, Status status, Cache cache) {
        JSONObject obj;
        try {
            obj = (JSONObject) JSONValue.parseWithException(req.getContent().getContent());
        } catch (Exception e) {
            throw new WebScriptException(Status.STATUS_BAD_REQUEST, "The request body is not a JSON object", e);
        }
        String shortName = (String) obj.get(PARAM_SHORT_NAME);
        if (shortName == null || shortName.isEmpty()) {
            throw new WebScriptException(Status.STATUS_BAD_REQUEST, "shortName is required");
        }
        if (siteService.hasSite(shortName)) {
            throw new WebScriptException(Status.STATUS_BAD_REQUEST, "A site with the short name " + shortName + " exists already");
        }
        String visibility = (String) obj.get(PARAM_VISIBILITY);
        String type = (String) obj.get(PARAM_TYPE);
        SiteInfo site = siteService.createSite((String) obj.get(PARAM_SITE_PRESET), shortName, (String) obj.get(PARAM_TITLE),
                (String) obj.get(PARAM_DESCRIPTION), visibility == null ? SiteVisibility.PUBLIC : SiteVisibility.valueOf(visibility.toUpperCase()),
                type == null ? SiteModel.TYPE_SITE : QName.createQName(type, namespaceService));

        // Auditable behaviour is off while the project site is set up, so the auditable properties
        // are not updated by that setup.
        behaviourFilter.disableBehaviour(ContentModel.ASPECT_AUDITABLE);
        projectService.initiateProjectSite(site.getNodeRef());
        behaviourFilter.enableBehaviour(ContentModel.ASPECT_AUDITABLE);

        Map<String, Object> model = new HashMap<String, Object>(7, 1.0f);
        model.put("shortName", site.getShortName());
        model.put("title", site.getTitle());
        model.put("description", site.getDescription());
        model.put("sitePreset", site.getSitePreset());
        model.put("visibility", site.getVisibility().name());
        model.put("node", site.getNodeRef().toString());
        return model;
    }

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
        this.behaviourFilter = behaviourFilter;
    }
}
