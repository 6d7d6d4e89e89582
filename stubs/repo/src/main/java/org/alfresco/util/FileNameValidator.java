// Stand-in for the repository host: makes a string usable as a node name.
package org.alfresco.util;

public final class FileNameValidator {

    private FileNameValidator() {
    }

    public static String getValidFileName(String fileName) {
        String valid = fileName.replaceAll("[\"*\\\\><?/:|]", "_");
        if (valid.endsWith(".")) {
            valid = valid.substring(0, valid.length() - 1) + "_";
        }
        return valid;
    }
}
