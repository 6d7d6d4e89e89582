/*
 * Resolves a site and puts its short name, title and preset into the model. A non-blank
 * "shortname" parameter takes precedence. Otherwise the site is found from the node given by the
 * store type, store id and id template variables.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

@SuppressWarnings("unchecked")
public class GetSiteShortNameWebscript extends DeclarativeWebScript implements InitializingBean {

    private SiteService siteService;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs once the setter has been applied, so a missing SiteService fails bean creation with
        // this message.
        Assert.notNull(this.siteService, "You have to provide an instance of SiteService");
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req,
                                              Status status, Cache cache) {
        final Map<String, Object> model = new HashMap<String, Object>(1);
        SiteInfo site = null;

        Map<String, String> templateArgs = req.getServiceMatch().getTemplateVars();
        String storeType = templateArgs.get("store_type");
        String storeId = templateArgs.get("store_id");
        final String nodeId = templateArgs.get("id");

        final String shortName = req.getParameter("shortname");

        // Both lookups run as the system user, so the site is found even when the caller cannot
        // read it. A blank value such as "  " falls through to the node lookup.
        if (StringUtils.isNotBlank(shortName)) {
            site = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<SiteInfo>()
            {
                public SiteInfo doWork() throws Exception
                {
                    return siteService.getSite(shortName);
                }
            });
        } else {
            // The node reference is built only in this branch, so the template variables are
            // ignored whenever shortname is given.
            final NodeRef nodeRef = new NodeRef(new StoreRef(storeType + "://" + storeId), nodeId);
            site = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<SiteInfo>()
            {
                public SiteInfo doWork() throws Exception
                {
                    return siteService.getSite(nodeRef);
                }
            });
        }

        // An unresolved site gives empty strings, so all three keys are always present in the
        // model.
        model.put("shortName", (site != null ? site.getShortName() : "") );
        model.put("title", (site != null ? site.getTitle() : "") );
        model.put("preset", (site != null ? site.getSitePreset() : "") );
        return model;
    }
}
