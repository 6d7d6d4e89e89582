// Stand-in for the repository host: how an import binds to the data already there.
package org.alfresco.service.cmr.view;

import org.alfresco.service.namespace.QName;

public interface ImporterBinding {

    enum UUID_BINDING {
        CREATE_NEW, CREATE_NEW_WITH_UUID, REMOVE_EXISTING, REPLACE_EXISTING, UPDATE_EXISTING, THROW_ON_COLLISION
    }

    UUID_BINDING getUUIDBinding();

    String getValue(String key);

    boolean allowReferenceWithinTransaction();

    QName[] getExcludedClasses();

    ImporterContentCache getImportConentCache();
}
