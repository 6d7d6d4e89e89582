// Stand-in for the repository host: a qualified-name pattern of two regular expressions.
package org.alfresco.service.namespace;

import java.util.regex.Pattern;

public class RegexQNamePattern implements QNamePattern {

    public static final QNamePattern MATCH_ALL = new RegexQNamePattern(".*", ".*");

    private final Pattern namespaceUriPattern;
    private final Pattern localNamePattern;

    public RegexQNamePattern(String namespaceUriRegex, String localNameRegex) {
        this.namespaceUriPattern = Pattern.compile(namespaceUriRegex);
        this.localNamePattern = Pattern.compile(localNameRegex);
    }

    @Override
    public boolean isMatch(QName qname) {
        return namespaceUriPattern.matcher(qname.getNamespaceURI()).matches()
                && localNamePattern.matcher(qname.getLocalName()).matches();
    }

    @Override
    public String toString() {
        return "{" + namespaceUriPattern.pattern() + "}" + localNamePattern.pattern();
    }
}
