// Stand-in for the repository host: a web script URL template such as /api/lyse/{store_type}/{store_id}/{id}/site-shortname.
package stubs.repo.web;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UriTemplate {

    private static final Pattern VARIABLE = Pattern.compile("\\{([^}?]+)\\??\\}");

    private final String template;
    private final Pattern pattern;
    private final List<String> names = new ArrayList<String>();
    private final int literalLength;

    /** The query part of the template (after '?') is not matched. */
    public UriTemplate(String template) {
        int query = template.indexOf('?');
        String path = (query < 0 ? template : template.substring(0, query)).trim();
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        this.template = path;
        StringBuilder regex = new StringBuilder();
        Matcher m = VARIABLE.matcher(path);
        int last = 0;
        int literals = 0;
        while (m.find()) {
            String literal = path.substring(last, m.start());
            regex.append(Pattern.quote(literal)).append("([^/]+)");
            literals += literal.length();
            names.add(m.group(1));
            last = m.end();
        }
        String tail = path.substring(last);
        regex.append(Pattern.quote(tail)).append("/?");
        literals += tail.length();
        this.literalLength = literals;
        this.pattern = Pattern.compile(regex.toString());
    }

    public String getTemplate() {
        return template;
    }

    /** The template variables (URL-decoded) when the path matches, else null. */
    public Map<String, String> match(String path) {
        Matcher m = pattern.matcher(path);
        if (!m.matches()) {
            return null;
        }
        Map<String, String> vars = new HashMap<String, String>();
        for (int i = 0; i < names.size(); i++) {
            vars.put(names.get(i), URLDecoder.decode(m.group(i + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return vars;
    }

    /** Higher is more specific: more literal characters, then fewer variables. */
    public int score() {
        return literalLength * 100 - names.size();
    }
}
