// Stand-in for the repository host: string helpers of the web-script UI library.
package org.springframework.extensions.webscripts.ui.common;

import java.util.regex.Pattern;

public final class StringUtils {

    private static final Pattern UNSAFE_ELEMENTS = Pattern.compile(
            "<(script|style|iframe|object|embed|applet|form)\\b.*?(</\\1\\s*>|/>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern UNSAFE_OPEN_TAGS = Pattern.compile(
            "</?(script|style|iframe|object|embed|applet|form|meta|link|base)\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern EVENT_ATTRIBUTES = Pattern.compile(
            "\\s+on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SCRIPT_URLS = Pattern.compile("(?i)(href|src)\\s*=\\s*([\"']?)\\s*javascript:[^\"'>\\s]*\\2");

    private StringUtils() {
    }

    /** Removes script-bearing elements, event-handler attributes and javascript: links; keeps other markup. */
    public static String stripUnsafeHTMLTags(String html) {
        String safe = UNSAFE_ELEMENTS.matcher(html).replaceAll("");
        safe = UNSAFE_OPEN_TAGS.matcher(safe).replaceAll("");
        safe = EVENT_ATTRIBUTES.matcher(safe).replaceAll("");
        return SCRIPT_URLS.matcher(safe).replaceAll("$1=$2$2");
    }
}
