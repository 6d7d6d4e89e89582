// Stand-in for the web-UI host: decides whether a sub-component of a page is shown.
package org.springframework.extensions.surf.extensibility.impl;

import java.util.Map;

import org.springframework.extensions.surf.RequestContext;

public abstract class DefaultSubComponentEvaluator
{
    public abstract boolean evaluate(RequestContext context, Map<String, String> params);
}
