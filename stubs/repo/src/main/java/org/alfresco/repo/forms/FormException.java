// Stand-in for the repository host: a form could not be generated or persisted.
package org.alfresco.repo.forms;

public class FormException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FormException(String message) {
        super(message);
    }

    public FormException(String message, Throwable cause) {
        super(message, cause);
    }
}
