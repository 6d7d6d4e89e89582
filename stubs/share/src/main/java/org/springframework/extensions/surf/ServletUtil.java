// Stand-in for the web-UI host: the session of the request the current thread serves.
package org.springframework.extensions.surf;

import org.springframework.extensions.surf.support.ThreadLocalRequestContext;

import stubs.share.ShareSession;

public final class ServletUtil
{
    private ServletUtil()
    {
    }

    public static ShareSession getSession()
    {
        RequestContext context = ThreadLocalRequestContext.getRequestContext();
        return context != null ? context.getSession() : null;
    }
}
