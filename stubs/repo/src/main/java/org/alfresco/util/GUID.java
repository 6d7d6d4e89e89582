// Stand-in for the repository host: unique id generator.
package org.alfresco.util;

import java.util.UUID;

public final class GUID {

    private GUID() {
    }

    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
