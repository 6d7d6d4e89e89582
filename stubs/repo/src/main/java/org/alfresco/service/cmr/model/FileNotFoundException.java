// Stand-in for the repository host: no file or folder at a name path.
package org.alfresco.service.cmr.model;

public class FileNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileNotFoundException(String message) {
        super(message);
    }
}
