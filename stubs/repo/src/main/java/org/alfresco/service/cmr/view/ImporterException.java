// Stand-in for the repository host: an import failed.
package org.alfresco.service.cmr.view;

import org.alfresco.error.AlfrescoRuntimeException;

public class ImporterException extends AlfrescoRuntimeException {

    private static final long serialVersionUID = 1L;

    public ImporterException(String msg) {
        super(msg);
    }

    public ImporterException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
