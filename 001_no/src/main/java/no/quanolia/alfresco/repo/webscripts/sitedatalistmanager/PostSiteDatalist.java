/*
 * Hides or shows a datalist or a site link by adding or removing the hidden aspect. The target
 * node reference is rebuilt from the store type, store id and node id in the URL. The site
 * containing that node decides whether the caller is a project administrator; global
 * administrators also pass. The changes run as the system user. A link node is toggled on its own.
 * For any other node, each site link whose URL text after its last "=" equals the node's name is
 * toggled along with the node. The "hide" value must be "hide" or "show"; anything else is
 * rejected as a bad request, and so is a request that would not change the node's current state.
 */
package no.quanolia.alfresco.repo.webscripts.sitedatalistmanager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.links.LinksModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.links.LinksService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class PostSiteDatalist extends DeclarativeWebScript implements InitializingBean
{

    // Dependencies
    AuthorityService authorityService;
    ProjectService projectService;
    NodeService nodeService;
    SiteService siteService;
    NamespaceService namespaceService;
    LinksService linksService;

    @Override
    protected Map<String, Object> executeImpl(final WebScriptRequest req,
            Status status, Cache cache)
    {
        Map<String, String> templateArgs = req.getServiceMatch()
                .getTemplateVars();
        // Store type used in nodeRef
        final String storeType = templateArgs.get("store_type");

        // Store id used in nodeRef
        final String storeId = templateArgs.get("store_id");

        // template nodeId, the datalist node id
        final String nodeId = templateArgs.get("id");

        // hide or show parameter
        final String hide = templateArgs.get("hide");
        
        // check that we have something to work with
        if (StringUtils.isEmpty(nodeId))
        {
            // Only the node id is checked; an empty store type or store id still produces a node
            // reference.
            throw new WebScriptException(
                    HttpServletResponse.SC_BAD_REQUEST,
                    "Could not find datalist node, report this to your system administrator.");
        }

        // construct the datalist nodeRef
        final NodeRef datalistNodeRef = new NodeRef(new StoreRef(storeType
                + "://" + storeId), nodeId);

        SiteInfo currentSite = siteService.getSite(datalistNodeRef);
        // The check uses the real caller, and it runs before the system run-as block below.
        String user = AuthenticationUtil.getFullyAuthenticatedUser();
        // check if the user is a project admin or global admin, else raise
        // required permission
        if (!projectService.isProjectAdministrator(user, currentSite)
                && !authorityService.isAdminAuthority(user))
        {

            throw new WebScriptException(
                    HttpServletResponse.SC_UNAUTHORIZED,
                    "You need to be a global administrator or a project administrator to be able to modify datalists.");
        }

        // Runs as the system user, so aspect changes do not depend on the caller's node
        // permissions. It is reached only after the permission check above.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>()
        {
            @Override
            public Void doWork() throws Exception
            {
 
                // A link node is handled by itself, with no datalist or name matching involved.
                QName type = nodeService.getType(datalistNodeRef);
                if (type.equals(LinksModel.TYPE_LINK)) {
                    Boolean lnkHidden = nodeService.hasAspect(datalistNodeRef,
                            ContentModel.ASPECT_HIDDEN);
                    // "hide" on an already hidden link and "show" on a visible link fall through
                    // to the error, just like an unknown value.
                    if (StringUtils.equals(hide, "hide") && !lnkHidden)
                    {
                        nodeService.addAspect(datalistNodeRef,
                                ContentModel.ASPECT_HIDDEN, null);
                    } else if (StringUtils.equals(hide, "show") && lnkHidden)
                    {
                        nodeService.removeAspect(datalistNodeRef,
                                ContentModel.ASPECT_HIDDEN);
                    } else
                    {
                        throw new WebScriptException(
                                HttpServletResponse.SC_BAD_REQUEST,
                                "Could not edit datalistlink, try to refresh your browser or contact your system administrator.");
                    }
                } else {
                    // get all site link nodes
                    NodeRef links = nodeService.getChildByName(currentSite.getNodeRef(),
                            ContentModel.ASSOC_CONTAINS, "links");
                    // The datalist's name is what each link's URL tail is matched against.
                    String dlName = (String) nodeService.getProperty(datalistNodeRef,
                            ContentModel.PROP_NAME);

                    // Without a "links" child under the site node, the request fails before any
                    // aspect is changed.
                    if (null == links)
                    {
                        throw new WebScriptException(
                                HttpServletResponse.SC_BAD_REQUEST,
                                "Could not edit datalistlink, try to refresh your browser or contact your system administrator.");
                    }
                    // Every link in the site is checked, so several links to the same datalist are
                    // all toggled.
                    List<ChildAssociationRef> siteLinks = nodeService.getChildAssocs(links);
                    for (ChildAssociationRef link : siteLinks)
                    {
                        String lnkTitle = (String) nodeService.getProperty(link.getChildRef(),
                                LinksModel.PROP_URL);
                        // remove everything before the last "="
                        lnkTitle = lnkTitle.substring(lnkTitle.lastIndexOf("=") + 1);
                        Boolean lnkHidden = nodeService.hasAspect(link.getChildRef(),
                                ContentModel.ASPECT_HIDDEN);

                        // Only the link text is trimmed, not dlName. A matching link is changed
                        // only when its state differs from the requested one, so a link already in
                        // that state is not an error. An unknown hide value fails at the first
                        // matching link.
                        if (StringUtils.equals(lnkTitle.trim(), dlName)) {
                            
                            // hide the link as well.
                            if (StringUtils.equals(hide, "hide")) 
                            {
                                if (!lnkHidden)
                                    nodeService.addAspect(link.getChildRef(), ContentModel.ASPECT_HIDDEN,
                                            null);
                            } else if (StringUtils.equals(hide, "show")) 
                            {
                                if (lnkHidden)
                                    nodeService.removeAspect(link.getChildRef(), ContentModel.ASPECT_HIDDEN);
                            } else
                            {
                                throw new WebScriptException(
                                        HttpServletResponse.SC_BAD_REQUEST,
                                        "Could not edit datalistlink, try to refresh your browser or contact your system administrator.");
                            }
                        }
                    }
                    
                    // Show or hide the datalist
                    Boolean dlHidden = nodeService.getAspects(datalistNodeRef).contains(ContentModel.ASPECT_HIDDEN);
                    // Unlike the links, the datalist itself must change state. Hiding an already
                    // hidden list, or showing a visible one, is rejected. This check runs after
                    // the link loop.
                    if (StringUtils.equals(hide, "hide") && !dlHidden)
                    {
                        nodeService.addAspect(datalistNodeRef,
                                ContentModel.ASPECT_HIDDEN, null);
                    } else if (StringUtils.equals(hide, "show") && dlHidden)
                    {
                        nodeService.removeAspect(datalistNodeRef,
                                ContentModel.ASPECT_HIDDEN);
                    } else
                    {
                        throw new WebScriptException(
                                HttpServletResponse.SC_BAD_REQUEST,
                                "Could not edit datalist, try to refresh your browser or contact your system administrator.");
                    }
                }

                return null;
            }
        });

        final Map<String, Object> result = new HashMap<String, Object>();

        // Any value other than "show" that reaches this point means a hide succeeded, because
        // other values already threw inside doWork.
        if (StringUtils.equals(hide, "show"))
        {
            result.put("messageKey", "message.show.success");
        } else
        {
            result.put("messageKey", "message.hide.success");
        }
        return result;
    }

    /**
     * Spring calls this after the setters; a missing service among the five stops the bean from
     * starting.
     */
    @Override
    public void afterPropertiesSet() throws Exception
    {
        Assert.notNull(nodeService);
        Assert.notNull(authorityService);
        Assert.notNull(projectService);
        Assert.notNull(namespaceService);
        Assert.notNull(siteService);
    }

    public void setNamespaceService(NamespaceService namespaceService)
    {
        this.namespaceService = namespaceService;
    }

    public void setSiteService(SiteService siteService)
    {
        this.siteService = siteService;
    }

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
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
