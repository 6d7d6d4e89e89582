// Stand-in for the repository host: the general runtime exception.
package org.alfresco.error;

import java.text.MessageFormat;

public class AlfrescoRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AlfrescoRuntimeException(String msgId) {
        super(msgId);
    }

    public AlfrescoRuntimeException(String msgId, Throwable cause) {
        super(msgId, cause);
    }

    public AlfrescoRuntimeException(String msgId, Object[] msgParams) {
        super(format(msgId, msgParams));
    }

    public AlfrescoRuntimeException(String msgId, Object[] msgParams, Throwable cause) {
        super(format(msgId, msgParams), cause);
    }

    /**
     * Unlike Alfresco, which looks msgId up in message bundles, the stub formats msgId itself.
     */
    private static String format(String msgId, Object[] msgParams) {
        if (msgId == null || msgParams == null || msgParams.length == 0) {
            return msgId;
        }
        return MessageFormat.format(msgId.replace("'", "''"), msgParams);
    }
}
