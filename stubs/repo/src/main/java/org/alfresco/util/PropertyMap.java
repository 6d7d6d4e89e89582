// Stand-in for the repository host: a map of node properties.
package org.alfresco.util;

import java.io.Serializable;
import java.util.HashMap;

import org.alfresco.service.namespace.QName;

public class PropertyMap extends HashMap<QName, Serializable> {

    private static final long serialVersionUID = 1L;

    public PropertyMap() {
        super();
    }

    public PropertyMap(int initialCapacity) {
        super(initialCapacity);
    }
}
