// Stand-in for the repository host: unique id strings.
package org.springframework.extensions.webscripts;

import java.util.UUID;

public class GUID {

    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
