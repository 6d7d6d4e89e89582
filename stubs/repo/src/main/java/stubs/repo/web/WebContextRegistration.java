// Stand-in for the repository host: the host runs as a web application, so its context is the current web application context (ContextLoader).
package stubs.repo.web;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.support.GenericWebApplicationContext;

public class WebContextRegistration {

    private final ServletContext servletContext = (ServletContext) Proxy.newProxyInstance(
            ServletContext.class.getClassLoader(), new Class<?>[] {ServletContext.class}, (proxy, method, args) -> {
                if (method.getName().endsWith("Names")) {
                    return Collections.emptyEnumeration();
                }
                if (method.getName().equals("getMajorVersion")) {
                    return 3;
                }
                if (method.getName().equals("getMinorVersion")) {
                    return 1;
                }
                // Attributes set on this context are not kept and reads give null, unlike a
                // servlet container.
                return null;
            });
    private final ContextLoader loader;

    /** Registers a web application context whose beans are those of the host context. */
    public WebContextRegistration(ApplicationContext hostContext) {
        GenericWebApplicationContext web = new GenericWebApplicationContext();
        web.setParent(hostContext);
        loader = new ContextLoader(web);
        loader.initWebApplicationContext(servletContext);
    }

    public void close() {
        loader.closeWebApplicationContext(servletContext);
    }
}
