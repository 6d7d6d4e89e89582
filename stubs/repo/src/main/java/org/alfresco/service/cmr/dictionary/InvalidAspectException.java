// Stand-in for the repository host: thrown when an aspect is not in the data dictionary.
package org.alfresco.service.cmr.dictionary;

import org.alfresco.service.namespace.QName;

public class InvalidAspectException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final QName aspectName;

    public InvalidAspectException(QName aspectName) {
        super("Aspect is not defined in the dictionary: " + aspectName);
        this.aspectName = aspectName;
    }

    public QName getAspectName() {
        return aspectName;
    }
}
