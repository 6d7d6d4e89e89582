// Stand-in for the repository host: thrown when a version history holds no version of a label.
package org.alfresco.service.cmr.version;

public class VersionDoesNotExistException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
