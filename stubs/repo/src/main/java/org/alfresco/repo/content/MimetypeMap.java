// Stand-in for the repository host: mimetype constants.
package org.alfresco.repo.content;

public class MimetypeMap {

    public static final String MIMETYPE_JSON = "application/json";
    public static final String MIMETYPE_HTML = "text/html";
    public static final String MIMETYPE_TEXT_PLAIN = "text/plain";
}
