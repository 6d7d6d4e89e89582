// Stand-in for the repository host: a map keyed by QNames that scripts read by prefixed name.
package org.alfresco.repo.jscript;

import java.util.HashMap;

import org.alfresco.service.namespace.NamespacePrefixResolver;
import org.alfresco.service.namespace.QName;
import org.mozilla.javascript.Scriptable;

/**
 * Keys may be stored as QNames or as prefixed names ("cm:name"); a lookup with either form finds
 * the entry, converting through the namespace prefix resolver only when the direct lookup misses.
 */
public class ScriptableQNameMap<K, V> extends HashMap<K, V> implements Scriptable {

    private static final long serialVersionUID = 1L;

    private final transient NamespacePrefixResolver resolver;
    private transient Scriptable prototype;
    private transient Scriptable parentScope;

    public ScriptableQNameMap(NamespacePrefixResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public V get(Object key) {
        if (super.containsKey(key)) {
            return super.get(key);
        }
        Object other = otherKey(key);
        return other == null ? null : super.get(other);
    }

    @Override
    public boolean containsKey(Object key) {
        if (super.containsKey(key)) {
            return true;
        }
        Object other = otherKey(key);
        return other != null && super.containsKey(other);
    }

    private Object otherKey(Object key) {
        if (resolver == null) {
            return null;
        }
        try {
            if (key instanceof QName) {
                return ((QName) key).toPrefixString(resolver);
            }
            if (key instanceof String && ((String) key).indexOf(':') > 0) {
                return QName.createQName((String) key, resolver);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    @Override
    public String getClassName() {
        return "ScriptableQNameMap";
    }

    @Override
    public Object get(String name, Scriptable start) {
        if ("length".equals(name)) {
            return size();
        }
        // An absent name gives NOT_FOUND here, which is Rhino's marker for a missing property.
        return containsKey(name) ? get(name) : NOT_FOUND;
    }

    @Override
    public Object get(int index, Scriptable start) {
        return NOT_FOUND;
    }

    @Override
    public boolean has(String name, Scriptable start) {
        return containsKey(name);
    }

    @Override
    public boolean has(int index, Scriptable start) {
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void put(String name, Scriptable start, Object value) {
        // A name with no existing QName key is stored as the script's string, whereas the public
        // class's QNameMap base resolves every key to a QName.
        Object key = otherKey(name);
        put((K) (key != null && super.containsKey(key) ? key : name), (V) value);
    }

    @Override
    public void put(int index, Scriptable start, Object value) {
    }

    @Override
    public void delete(String name) {
        if (super.containsKey(name)) {
            remove(name);
        } else {
            Object key = otherKey(name);
            if (key != null) {
                remove(key);
            }
        }
    }

    @Override
    public void delete(int index) {
    }

    @Override
    public Scriptable getPrototype() {
        return prototype;
    }

    @Override
    public void setPrototype(Scriptable prototype) {
        this.prototype = prototype;
    }

    @Override
    public Scriptable getParentScope() {
        return parentScope;
    }

    @Override
    public void setParentScope(Scriptable parent) {
        this.parentScope = parent;
    }

    @Override
    public Object[] getIds() {
        Object[] ids = new Object[size()];
        int index = 0;
        for (K key : keySet()) {
            ids[index++] = key instanceof QName && resolver != null ? ((QName) key).toPrefixString(resolver) : String.valueOf(key);
        }
        return ids;
    }

    @Override
    public Object getDefaultValue(Class<?> hint) {
        return toString();
    }

    @Override
    public boolean hasInstance(Scriptable instance) {
        return instance instanceof ScriptableQNameMap;
    }
}
