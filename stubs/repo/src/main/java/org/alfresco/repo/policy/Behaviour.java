// Stand-in for the repository host: a behaviour bound to a policy.
package org.alfresco.repo.policy;

public interface Behaviour {

    /** When a behaviour runs: on every event, on the first event in a transaction, or at commit. */
    enum NotificationFrequency {
        EVERY_EVENT, FIRST_EVENT, TRANSACTION_COMMIT
    }

    NotificationFrequency getNotificationFrequency();

    /** Disables the behaviour for the current thread; calls nest. */
    void disable();

    void enable();

    boolean isEnabled();
}
