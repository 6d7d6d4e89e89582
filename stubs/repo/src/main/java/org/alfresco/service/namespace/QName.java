// Stand-in for the repository host: a qualified name, a namespace URI plus a local name.
package org.alfresco.service.namespace;

import java.io.Serializable;
import java.util.Collection;

import stubs.repo.dictionary.NamespaceServiceImpl;

public final class QName implements QNamePattern, Serializable, Comparable<QName> {

    private static final long serialVersionUID = 1L;
    private static final int MAX_LOCAL_NAME_LENGTH = 100;

    private final String namespaceURI;
    private final String localName;

    private QName(String namespaceURI, String localName) {
        if (localName == null || localName.isEmpty()) {
            // A missing local name fails with IllegalArgumentException in this stub, where
            // Alfresco's QName throws its own InvalidQNameException.
            throw new IllegalArgumentException("A QName needs a local name");
        }
        this.namespaceURI = namespaceURI == null ? "" : namespaceURI;
        this.localName = localName;
    }

    public static QName createQName(String namespaceURI, String localName) {
        return new QName(namespaceURI, localName);
    }

    /** Parses "{uri}local" (or a bare local name in the default namespace). */
    public static QName createQName(String qname) {
        if (qname == null || qname.isEmpty()) {
            throw new IllegalArgumentException("Empty QName string");
        }
        if (qname.charAt(0) == '{') {
            int end = qname.indexOf('}');
            if (end < 0) {
                throw new IllegalArgumentException("Bad QName string: " + qname);
            }
            return new QName(qname.substring(1, end), qname.substring(end + 1));
        }
        return new QName("", qname);
    }

    /** Parses "prefix:local" (or "{uri}local") with the given resolver. */
    public static QName createQName(String qname, NamespacePrefixResolver resolver) {
        if (qname != null && qname.startsWith("{")) {
            return createQName(qname);
        }
        int colon = qname == null ? -1 : qname.indexOf(':');
        String prefix = colon < 0 ? "" : qname.substring(0, colon);
        String local = colon < 0 ? qname : qname.substring(colon + 1);
        return createQName(prefix, local, resolver);
    }

    public static QName createQName(String prefix, String localName, NamespacePrefixResolver resolver) {
        String uri = resolver.getNamespaceURI(prefix);
        if (uri == null) {
            // An unmapped prefix gives IllegalArgumentException here, where Alfresco's QName
            // throws NamespaceException.
            throw new IllegalArgumentException("Namespace prefix " + prefix + " is not mapped to a namespace URI");
        }
        return new QName(uri, localName);
    }

    /** Like createQName(String, resolver), but "local" alone is taken as cm:local and a bad string gives null. */
    public static QName resolveToQName(NamespacePrefixResolver resolver, String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        if (str.charAt(0) == '{') {
            return createQName(str);
        }
        if (str.indexOf(':') < 0) {
            return new QName(NamespaceService.CONTENT_MODEL_1_0_URI, str);
        }
        try {
            return createQName(str, resolver);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String createValidLocalName(String name) {
        if (name == null) {
            return null;
        }
        return name.length() > MAX_LOCAL_NAME_LENGTH ? name.substring(0, MAX_LOCAL_NAME_LENGTH) : name;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getLocalName() {
        return localName;
    }

    public String toPrefixString(NamespacePrefixResolver resolver) {
        if (namespaceURI.isEmpty()) {
            return localName;
        }
        Collection<String> prefixes = resolver.getPrefixes(namespaceURI);
        if (prefixes == null || prefixes.isEmpty()) {
            // When the URI has no registered prefix, this stub falls back to the "{uri}local"
            // form, where Alfresco's QName throws NamespaceException.
            return toString();
        }
        return prefixes.iterator().next() + ":" + localName;
    }

    /** The prefixed form with the host's registered namespaces. */
    public String toPrefixString() {
        return toPrefixString(NamespaceServiceImpl.getShared());
    }

    public String getPrefixString() {
        return toPrefixString();
    }

    @Override
    public boolean isMatch(QName qname) {
        return equals(qname);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QName)) {
            return false;
        }
        QName other = (QName) o;
        return localName.equals(other.localName) && namespaceURI.equals(other.namespaceURI);
    }

    @Override
    public int hashCode() {
        return namespaceURI.hashCode() * 13 + localName.hashCode();
    }

    @Override
    public int compareTo(QName other) {
        int c = namespaceURI.compareTo(other.namespaceURI);
        return c != 0 ? c : localName.compareTo(other.localName);
    }

    @Override
    public String toString() {
        return "{" + namespaceURI + "}" + localName;
    }
}
