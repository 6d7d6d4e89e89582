// Stand-in for the repository host: an error a web script raises, with the HTTP status to answer.
package org.springframework.extensions.webscripts;

public class WebScriptException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int status;

    public WebScriptException(String message) {
        this(Status.STATUS_INTERNAL_SERVER_ERROR, message);
    }

    /** A message id with its arguments, resolved through the registered message bundles. */
    public WebScriptException(String msgId, Object... args) {
        this(Status.STATUS_INTERNAL_SERVER_ERROR, resolve(msgId, args));
    }

    private static String resolve(String msgId, Object[] args) {
        String message = org.springframework.extensions.surf.util.I18NUtil.getMessage(msgId, args);
        return message != null ? message : msgId + (args.length > 0 ? " " + java.util.Arrays.toString(args) : "");
    }

    public WebScriptException(int status, String message) {
        super(message);
        this.status = status;
    }

    public WebScriptException(int status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
