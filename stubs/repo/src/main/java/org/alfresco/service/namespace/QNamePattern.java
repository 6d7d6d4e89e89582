// Stand-in for the repository host: a pattern over qualified names.
package org.alfresco.service.namespace;

public interface QNamePattern {

    boolean isMatch(QName qname);
}
