// Stand-in for the repository host: thrown when a transaction would leave the model's constraints broken.
package org.alfresco.repo.node.integrity;

public class IntegrityException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IntegrityException(String msg) {
        super(msg);
    }
}
