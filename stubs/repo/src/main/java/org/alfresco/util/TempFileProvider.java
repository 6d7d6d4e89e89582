// Stand-in for the repository host: temporary files.
package org.alfresco.util;

import java.io.File;
import java.io.IOException;

import org.alfresco.error.AlfrescoRuntimeException;

public final class TempFileProvider {

    private TempFileProvider() {
    }

    public static File getTempDir() {
        File dir = new File(System.getProperty("java.io.tmpdir"), "Alfresco");
        dir.mkdirs();
        return dir;
    }

    public static File createTempFile(String prefix, String suffix) {
        try {
            File file = File.createTempFile(prefix, suffix, getTempDir());
            file.deleteOnExit();
            return file;
        } catch (IOException e) {
            throw new AlfrescoRuntimeException("Failed to create temp file " + prefix + "*" + suffix, e);
        }
    }
}
