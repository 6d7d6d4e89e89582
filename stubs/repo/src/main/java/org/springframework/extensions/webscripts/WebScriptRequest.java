// Stand-in for the repository host: the request as a web script sees it.
package org.springframework.extensions.webscripts;

import org.springframework.extensions.surf.util.Content;

public interface WebScriptRequest {

    Match getServiceMatch();

    String getParameter(String name);

    String[] getParameterNames();

    String[] getParameterValues(String name);

    String getQueryString();

    String getFormat();

    String getContentType();

    Content getContent();

    Object parseContent();
}
