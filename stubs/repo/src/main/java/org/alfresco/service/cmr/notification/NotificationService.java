// Stand-in for the repository host: sends notifications over a channel such as email.
package org.alfresco.service.cmr.notification;

public interface NotificationService {

    void sendNotification(String notificationProvider, NotificationContext notificationContext);
}
