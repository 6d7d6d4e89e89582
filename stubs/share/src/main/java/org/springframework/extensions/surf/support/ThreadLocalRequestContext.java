// Stand-in for the web-UI host: the request context bound to the current thread.
package org.springframework.extensions.surf.support;

import org.springframework.extensions.surf.RequestContext;

public final class ThreadLocalRequestContext
{
    private static final ThreadLocal<RequestContext> CONTEXT = new ThreadLocal<RequestContext>();

    private ThreadLocalRequestContext()
    {
    }

    public static RequestContext getRequestContext()
    {
        return CONTEXT.get();
    }

    public static void setRequestContext(RequestContext context)
    {
        if (context == null)
        {
            CONTEXT.remove();
        }
        else
        {
            CONTEXT.set(context);
        }
    }
}
