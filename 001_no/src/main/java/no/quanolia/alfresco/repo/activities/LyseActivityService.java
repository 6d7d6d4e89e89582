/*
 * Declares operations for recording activities on datalist items, task status transitions and
 * attachments, each identified by an Alfresco NodeRef; the nested enum maps lowercase operation
 * strings to typed constants, so callers can pass either form.
 */
package no.quanolia.alfresco.repo.activities;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;

public interface LyseActivityService {

    static enum ActivityOperation {

        ADD("add"), DELETE("delete"), UPLOAD_ATTACHMENT("upload-attachment"), DELETE_ATTACHMENT("delete-attachment");

        private String value;
        /**
         * Filled by the static block below, which runs after all four constants have been
         * constructed.
         */
        private static final Map<String, ActivityOperation> values = new HashMap<String, ActivityOperation>();
        static {
            for (ActivityOperation e : ActivityOperation.values()) {
                values.put(e.getValue(), e);
            }
        }

        ActivityOperation(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Case-sensitive lookup that returns null for unknown text: forValue("delete-attachment")
         * gives DELETE_ATTACHMENT, while forValue("Delete") gives null.
         */
        public static ActivityOperation forValue(String value) {
            return values.get(value);
        }

    };

    void addDatalistItemActivity(NodeRef datalistItem, int datalistType, String activityType, boolean isAdd);
    
    void addDatalistItemActivity(NodeRef datalistItem, int datalistType, ActivityOperation operation);

    void addTaskTransitionActivity(NodeRef task, String fromStatus, String toStatus, String updater);

    void addAttachmentUploadActivity(NodeRef attachment);

    void removeAttachmentActivity(NodeRef attachment);

}
