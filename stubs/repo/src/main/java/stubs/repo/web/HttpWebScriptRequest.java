// Stand-in for the repository host: a web script request read from an HTTP exchange.
package stubs.repo.web;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.extensions.surf.util.Content;
import org.springframework.extensions.webscripts.Match;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.extensions.webscripts.servlet.FormData;

public class HttpWebScriptRequest implements WebScriptRequest {

    private final Match match;
    private final String queryString;
    private final String contentType;
    private final byte[] body;
    private final String defaultFormat;
    private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();

    public HttpWebScriptRequest(Match match, String queryString, String contentType, byte[] body, String defaultFormat) {
        this.match = match;
        this.queryString = queryString;
        this.contentType = contentType;
        this.body = body;
        this.defaultFormat = defaultFormat;
        parseParameters(queryString);
        if ("application/x-www-form-urlencoded".equals(getContentType())) {
            parseParameters(new String(body, StandardCharsets.UTF_8));
        }
    }

    private void parseParameters(String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            parameters.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    @Override
    public Match getServiceMatch() {
        return match;
    }

    @Override
    public String getParameter(String name) {
        List<String> values = parameters.get(name);
        return values == null ? null : values.get(0);
    }

    @Override
    public String[] getParameterNames() {
        return parameters.keySet().toArray(new String[0]);
    }

    @Override
    public String[] getParameterValues(String name) {
        List<String> values = parameters.get(name);
        return values == null ? null : values.toArray(new String[0]);
    }

    /** The parameters, first value of each. */
    public Map<String, String> getArgs() {
        Map<String, String> args = new LinkedHashMap<String, String>();
        for (Map.Entry<String, List<String>> e : parameters.entrySet()) {
            args.put(e.getKey(), e.getValue().get(0));
        }
        return args;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public String getFormat() {
        String format = getParameter("format");
        if (format != null && !format.isEmpty()) {
            return format;
        }
        return defaultFormat != null ? defaultFormat : "json";
    }

    /** The media type without parameters such as charset, or null. */
    @Override
    public String getContentType() {
        if (contentType == null) {
            return null;
        }
        int semi = contentType.indexOf(';');
        return (semi < 0 ? contentType : contentType.substring(0, semi)).trim().toLowerCase();
    }

    @Override
    public Content getContent() {
        return new Content() {
            public String getContent() {
                return new String(body, StandardCharsets.UTF_8);
            }

            public InputStream getInputStream() {
                return new ByteArrayInputStream(body);
            }
        };
    }

    /** A FormData for multipart and URL-encoded bodies; null for other bodies. */
    @Override
    public Object parseContent() {
        String type = getContentType();
        if ("multipart/form-data".equals(type)) {
            return MultipartParser.parse(contentType, body);
        }
        if ("application/x-www-form-urlencoded".equals(type)) {
            FormData form = new FormData(false);
            for (Map.Entry<String, List<String>> e : parameters.entrySet()) {
                for (String value : e.getValue()) {
                    form.addField(new FormData.FormField(e.getKey(), null, null, value.getBytes(StandardCharsets.UTF_8)));
                }
            }
            return form;
        }
        return null;
    }
}
