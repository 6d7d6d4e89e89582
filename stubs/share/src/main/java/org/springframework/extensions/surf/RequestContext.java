// Stand-in for the web-UI host: one web-UI request (page, parameters, URI tokens, user).
package org.springframework.extensions.surf;

import java.util.Map;

import org.springframework.extensions.webscripts.ConfigModel;
import org.springframework.extensions.webscripts.connector.User;

import stubs.share.ShareSession;

public class RequestContext
{
    private final String pageId;
    private final Map<String, String> parameters;
    private final Map<String, String> uriTokens;
    private final User user;
    private final ShareSession session;
    private final WebFrameworkServiceRegistry serviceRegistry;

    public RequestContext(String pageId, Map<String, String> parameters, Map<String, String> uriTokens, User user,
            ShareSession session, WebFrameworkServiceRegistry serviceRegistry)
    {
        this.pageId = pageId;
        this.parameters = parameters;
        this.uriTokens = uriTokens;
        this.user = user;
        this.session = session;
        this.serviceRegistry = serviceRegistry;
    }

    public String getPageId()
    {
        return pageId;
    }

    public Map<String, String> getParameters()
    {
        return parameters;
    }

    public boolean hasParameter(String name)
    {
        return parameters.containsKey(name);
    }

    public String getParameter(String name)
    {
        return parameters.get(name);
    }

    public Map<String, String> getUriTokens()
    {
        return uriTokens;
    }

    public User getUser()
    {
        return user;
    }

    public String getUserId()
    {
        return user != null ? user.getId() : null;
    }

    public ShareSession getSession()
    {
        return session;
    }

    public WebFrameworkServiceRegistry getServiceRegistry()
    {
        return serviceRegistry;
    }

    /**
     * The config that extension modules add for this request's templates. The stand-in's extension
     * modules add no config, so there is none.
     */
    public ConfigModel getExtendedTemplateConfigModel(Map<String, Object> customConfig)
    {
        return null;
    }
}
