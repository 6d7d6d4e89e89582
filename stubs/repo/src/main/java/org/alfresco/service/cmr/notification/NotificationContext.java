// Stand-in for the repository host: what a notification says and to whom.
package org.alfresco.service.cmr.notification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotificationContext {

    private final List<String> to = new ArrayList<String>();
    private String from;
    private String subject;
    private String body;
    private String bodyTemplate;
    private Map<String, Serializable> templateArgs;
    private boolean asyncNotification;

    public void addTo(String authority) {
        to.add(authority);
    }

    public List<String> getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBodyTemplate() {
        return bodyTemplate;
    }

    public void setBodyTemplate(String bodyTemplate) {
        this.bodyTemplate = bodyTemplate;
    }

    public Map<String, Serializable> getTemplateArgs() {
        return templateArgs;
    }

    public void setTemplateArgs(Map<String, Serializable> templateArgs) {
        this.templateArgs = templateArgs;
    }

    public boolean isAsyncNotification() {
        return asyncNotification;
    }

    public void setAsyncNotification(boolean asyncNotification) {
        this.asyncNotification = asyncNotification;
    }
}
