// Stand-in for the repository host: the URL template a request matched, with its variables.
package org.springframework.extensions.webscripts;

import java.util.Map;

public class Match {

    private final String template;
    private final Map<String, String> templateVars;

    public Match(String template, Map<String, String> templateVars) {
        this.template = template;
        this.templateVars = templateVars;
    }

    public String getTemplate() {
        return template;
    }

    public Map<String, String> getTemplateVars() {
        return templateVars;
    }
}
