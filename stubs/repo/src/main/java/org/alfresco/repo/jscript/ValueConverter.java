// Stand-in for the repository host: converts repository values into values for scripts.
package org.alfresco.repo.jscript;

import java.io.Serializable;
import java.util.Collection;

import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ValueConverter {

    /**
     * Node references become {@link ScriptNode}s, collections become script arrays (in the given
     * scope) of converted elements; other values are returned as they are.
     */
    public Serializable convertValueForScript(ServiceRegistry services, Scriptable scope, QName qname, Serializable value) {
        if (value instanceof NodeRef) {
            return new ScriptNode((NodeRef) value, services, scope);
        }
        if (value instanceof Collection) {
            Collection<?> collection = (Collection<?>) value;
            Object[] elements = new Object[collection.size()];
            int index = 0;
            for (Object element : collection) {
                elements[index++] = element instanceof Serializable
                        ? convertValueForScript(services, scope, qname, (Serializable) element) : element;
            }
            NativeArray array = new NativeArray(elements);
            if (scope != null) {
                array.setParentScope(scope);
                array.setPrototype(ScriptableObject.getArrayPrototype(scope));
            }
            return array;
        }
        // Dates come back unchanged here, while the repository's converter turns them into script
        // Date objects.
        return value;
    }
}
