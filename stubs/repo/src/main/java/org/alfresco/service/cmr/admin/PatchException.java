// Stand-in for the repository host: a patch failed.
package org.alfresco.service.cmr.admin;

import org.alfresco.error.AlfrescoRuntimeException;

public class PatchException extends AlfrescoRuntimeException {

    private static final long serialVersionUID = 1L;

    public PatchException(String msgId) {
        super(msgId);
    }

    public PatchException(String msgId, Object... args) {
        super(msgId, args);
    }
}
