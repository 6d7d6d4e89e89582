// Stand-in for the repository host: holder of the file/folder service's type exception.
package org.alfresco.repo.model.filefolder;

public class FileFolderServiceImpl {

    /** Thrown when a node is not of the file or folder type an operation expects. */
    public static class InvalidTypeException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public InvalidTypeException(String msg) {
            super(msg);
        }
    }
}
