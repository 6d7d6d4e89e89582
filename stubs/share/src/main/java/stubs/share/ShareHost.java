// Stand-in for the web-UI host: its Spring context (host beans, then the module's web-extension contexts).
package stubs.share;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.extensions.surf.RequestContext;
import org.springframework.extensions.surf.WebFrameworkServiceRegistry;
import org.springframework.extensions.surf.exception.ConnectorServiceException;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.support.GenericWebApplicationContext;

public class ShareHost
{
    private final GenericWebApplicationContext context;

    /**
     * Loads classpath*:stubs/share/context/*-context.xml and
     * classpath*:alfresco/web-extension/*-context.xml and makes the context the web application's
     * root context, where evaluators look up host beans (ContextLoader).
     */
    public ShareHost()
    {
        context = new GenericWebApplicationContext();
        XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(context);
        reader.loadBeanDefinitions("classpath*:stubs/share/context/*-context.xml");
        reader.loadBeanDefinitions("classpath*:alfresco/web-extension/*-context.xml");
        context.refresh();
        new ContextLoader(context).initWebApplicationContext(servletContext());
    }

    /** The servlet context of the stand-in: attributes and log only. */
    private static ServletContext servletContext()
    {
        Map<String, Object> attributes = new HashMap<String, Object>();
        // Unlike a servlet container's context, this one answers only attribute calls. It gives
        // null for every init parameter, drops log output and throws UnsupportedOperationException
        // for any other call.
        return (ServletContext) Proxy.newProxyInstance(ShareHost.class.getClassLoader(), new Class<?>[] { ServletContext.class },
                (proxy, method, args) -> {
                    switch (method.getName())
                    {
                        case "getAttribute":
                            return attributes.get(args[0]);
                        case "setAttribute":
                            return attributes.put((String) args[0], args[1]);
                        case "removeAttribute":
                            return attributes.remove(args[0]);
                        case "getAttributeNames":
                            return Collections.enumeration(attributes.keySet());
                        case "getInitParameter":
                            return null;
                        case "log":
                            return null;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    public GenericWebApplicationContext getContext()
    {
        return context;
    }

    public WebFrameworkServiceRegistry getServiceRegistry()
    {
        return context.getBean("webframework.service.registry", WebFrameworkServiceRegistry.class);
    }

    /** A request of the user to a page, with the user read from the repository. */
    public RequestContext newRequest(String pageId, Map<String, String> parameters, Map<String, String> uriTokens,
            ShareSession session) throws ConnectorServiceException
    {
        WebFrameworkServiceRegistry registry = getServiceRegistry();
        return new RequestContext(pageId, parameters, uriTokens, ShareUsers.load(registry.getConnectorService(), session),
                session, registry);
    }

    public void close()
    {
        context.close();
    }
}
