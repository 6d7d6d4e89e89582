// Stand-in for the repository host: makes a string usable as a node name.
package org.alfresco.util;

public final class FileNameValidator {

    private FileNameValidator() {
    }

    public static String getValidFileName(String fileName) {
        return fileName.replaceAll("[\"*\\\\><?/:|]", "_");
    }
}
