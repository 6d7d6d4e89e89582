// Stand-in for the repository host: the primary path of a node, one element per child association.
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.NamespacePrefixResolver;

public class Path implements Iterable<Path.Element>, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Element> elements = new ArrayList<Element>();

    public Path append(Element element) {
        elements.add(element);
        return this;
    }

    public int size() {
        return elements.size();
    }

    public Element get(int n) {
        return elements.get(n);
    }

    public Element last() {
        return elements.get(elements.size() - 1);
    }

    @Override
    public Iterator<Element> iterator() {
        return Collections.unmodifiableList(elements).iterator();
    }

    /** "/app:company_home/st:sites/cm:site1" */
    public String toPrefixString(NamespacePrefixResolver resolver) {
        StringBuilder sb = new StringBuilder();
        for (Element element : elements) {
            String s = element.getPrefixedString(resolver);
            if (sb.length() > 1 || (sb.length() == 1 && sb.charAt(0) != '/')) {
                sb.append('/');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /** The cm:name path of the node's parent, "/Company Home/Sites/site1/documentLibrary". */
    public String toDisplayPath(NodeService nodeService, PermissionService permissionService) {
        // The permission service argument is never used in this stub, so each element's cm:name is
        // read whatever the current user may see; the public class checks read permission on each
        // element's node before showing its name.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < elements.size() - 1; i++) {
            Element element = elements.get(i);
            if (!(element instanceof ChildAssocElement)) {
                continue;
            }
            ChildAssociationRef assocRef = ((ChildAssocElement) element).getRef();
            if (assocRef.getParentRef() == null) {
                continue;
            }
            Object name = nodeService.getProperty(assocRef.getChildRef(), ContentModel.PROP_NAME);
            sb.append('/').append(name != null ? name.toString() : assocRef.getQName().getLocalName());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Element element : elements) {
            if (sb.length() > 1 || (sb.length() == 1 && sb.charAt(0) != '/')) {
                sb.append('/');
            }
            sb.append(element.getElementString());
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && ((Path) o).elements.equals(elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    /** One step of a path. */
    public abstract static class Element implements Serializable {

        private static final long serialVersionUID = 1L;

        public abstract String getElementString();

        public abstract String getPrefixedString(NamespacePrefixResolver resolver);
    }

    /** A step along a child association; the root step has no parent and prints as "/". */
    public static class ChildAssocElement extends Element {

        private static final long serialVersionUID = 1L;

        private final ChildAssociationRef ref;

        public ChildAssocElement(ChildAssociationRef ref) {
            this.ref = ref;
        }

        public ChildAssociationRef getRef() {
            return ref;
        }

        @Override
        public String getElementString() {
            return ref.getParentRef() == null ? "/" : ref.getQName().toString();
        }

        @Override
        public String getPrefixedString(NamespacePrefixResolver resolver) {
            return ref.getParentRef() == null ? "/" : ref.getQName().toPrefixString(resolver);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ChildAssocElement && ((ChildAssocElement) o).ref.equals(ref);
        }

        @Override
        public int hashCode() {
            return ref.hashCode();
        }
    }
}
