// Stand-in for the web-UI host: decides whether an extension module applies to a request.
package org.springframework.extensions.surf.extensibility;

import java.util.Map;

import org.springframework.extensions.surf.RequestContext;

public interface ExtensionModuleEvaluator
{
    boolean applyModule(RequestContext context, Map<String, String> evaluationProperties);

    String[] getRequiredProperties();
}
