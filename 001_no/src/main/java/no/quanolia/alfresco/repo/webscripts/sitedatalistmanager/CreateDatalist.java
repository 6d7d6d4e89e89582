/*
 * Creates a datalist in a site. The site short name comes from the URL template, and the list's
 * type, name, title and description come from a JSON request body. The caller must be a project
 * administrator of that site or a global administrator. Categories for the requested type are
 * looked up from the datalists configured for the site preset. The creation, the type-specific
 * aspects and the category import then run as the system user. The returned model holds only a
 * message key for the response template.
 */
package no.quanolia.alfresco.repo.webscripts.sitedatalistmanager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class CreateDatalist extends DeclarativeWebScript implements InitializingBean
{

    // Dependencies
    AuthorityService authorityService;
    ProjectService projectService;
    SiteService siteService;
    NodeService nodeService;
    NamespaceService namespaceService;
    /**
     * Category path under the site node where configured category XML is imported; it is passed
     * unchanged to importViewFromXML.
     */
    private final String CATEGORY_XPATH = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt";

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req,
            Status status, Cache cache)
    {

        // Template variables come from the URL matched by the web script descriptor; the key
        // "shortName" must match that placeholder exactly, since map lookup is case sensitive.
        Map<String, String> templateArgs = req.getServiceMatch()
                .getTemplateVars();
        // site short name
        final String shortName = templateArgs.get("shortName");

        JSONParser jsonParser = new JSONParser();
        final JSONObject props;

        try {
            // A failure at any point here becomes a 400 with a generic message, and the cause is
            // dropped. That covers an unreadable body, malformed JSON, or a top-level JSON value
            // that is not an object (the cast throws).
            props = (JSONObject) jsonParser.parse(req.getContent().getContent());
        } catch (Exception e) {
            throw new WebScriptException(
                    HttpServletResponse.SC_BAD_REQUEST,
                    "An error has occured while parsing data, please contact your system administrator.");
        }

        // A missing key yields null, which is passed on unchanged to the project service and the
        // comparisons below.
        final String type = (String) props.get("type");
        final String name = (String) props.get("name");
        final String title = (String) props.get("title");
        final String desc = (String) props.get("description");

        SiteInfo currentSite = siteService.getSite(shortName);
        // The permission check uses the real caller, and it runs before the system run-as block,
        // so the elevated work is reached only after the check passes.
        String user = AuthenticationUtil.getFullyAuthenticatedUser();
        // check if the user is a project admin or global admin, else raise
        // required permission
        if (!projectService.isProjectAdministrator(user, currentSite)
                && !authorityService.isAdminAuthority(user)) {
            throw new WebScriptException(
                    HttpServletResponse.SC_UNAUTHORIZED,
                    "You need to be a global administrator or a project administrator to be able to add datalists.");
        }

        // categories are taken from the datalist configuration of the site type
        final String categories = getConfiguredCategories(currentSite, type);

        // doWork runs as the system user, so creation and aspect changes do not depend on the
        // caller's own node permissions. WebScriptException is a runtime exception and is the
        // error the caller sees when thrown inside.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>()
        {
            @Override
            public Void doWork() throws Exception
            {
                // The returned node is the one that receives the aspects below.
                NodeRef dlNodeRef = projectService
                .createAttachmentsFolderDataListAndLink(null, title, name,
                        desc, type, shortName);
                // The request type is compared with the prefixed form of each QName
                // ("prefix:localName"). A type sent in full {uri} form matches neither branch and
                // gets no extra aspect. Action lists get both aspects; document lists get only the
                // generic properties aspect.
                if (StringUtils.equals(LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST
                        .toPrefixString(namespaceService), type)){
                    nodeService.addAspect(dlNodeRef, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA, null);
                } else if (StringUtils.equals(LyseDatalistModel.TYPE_GENERIC_ACTION_LIST
                        .toPrefixString(namespaceService), type)){
                    nodeService.addAspect(dlNodeRef, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA, null);
                    nodeService.addAspect(dlNodeRef,
                            LyseModel.ASPECT_GENERIC_ACTION_WORKFLOW_METADATA, null);
                }
                // isNotEmpty skips both null and "", so a type with no configuration entry imports
                // no categories.
                if (StringUtils.isNotEmpty(categories))
                {
                    try
                    {
                        projectService
                        .importViewFromXML(currentSite.getNodeRef(),
                                CATEGORY_XPATH, categories);
                    } catch (Exception e)
                    {
                        // Any import failure is reported as a 409 with a generic message.
                        throw new WebScriptException(409,
                                "Error: Could not add categories...");
                    }

                }
                return null;
            }
        });

        // Only a message key is returned; the template resolves it to text.
        final Map<String, Object> result = new HashMap<String, Object>();
        result.put("messageKey", "message.create.datalist.success");

        return result;
    }

    /**
     * Returns the "categories" value of the first configured entry for the site preset whose
     * "type" equals the requested type. Example: with entries [{type:"x:a"}, {type:"x:b",
     * categories:"<xml>"}] and type "x:b", the result is "<xml>". The result is null if there is
     * no configuration or no match. StringUtils.equals treats two nulls as equal, so a null type
     * matches the first entry that has no "type" key.
     */
    private String getConfiguredCategories(SiteInfo site, String type)
    {
        List<Map<String, String>> possibleLists = projectService
                .getPossibleDatalistsForSiteType(site.getSitePreset());
        if (possibleLists != null)
        {
            for (Map<String, String> dl : possibleLists)
            {
                if (StringUtils.equals(dl.get("type"), type))
                {
                    return dl.get("categories");
                }
            }
        }
        return null;
    }

    /**
     * Spring calls this after the setters; a missing service among the five stops the bean from
     * starting, instead of failing later on a request.
     */
    @Override
    public void afterPropertiesSet() throws Exception
    {
        Assert.notNull(authorityService);
        Assert.notNull(projectService);
        Assert.notNull(siteService);
        Assert.notNull(nodeService);
        Assert.notNull(namespaceService);

    }

    public void setNamespaceService(NamespaceService namespaceService)
    {
        this.namespaceService = namespaceService;
    }

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public void setSiteService(SiteService siteService)
    {
        this.siteService = siteService;
    }

    public void setAuthorityService(AuthorityService authorityService)
    {
        this.authorityService = authorityService;
    }

    public void setProjectService(ProjectService projectService)
    {
        this.projectService = projectService;
    }

}
