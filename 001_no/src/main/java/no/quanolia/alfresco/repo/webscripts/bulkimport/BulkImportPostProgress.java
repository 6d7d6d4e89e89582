/*
 * Reports the progress of a bulk import into one data list by reading the static job, start-time
 * and model maps held by BulkImportPost, each keyed by the data list node. The response combines a
 * status chosen in status() with the total, nodes, errors, headers and validate flag stored for
 * that list. When nothing is stored, these fall back to zero, empty collections and true.
 */
package no.quanolia.alfresco.repo.webscripts.bulkimport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.alfresco.repo.batch.BatchProcessor;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class BulkImportPostProgress extends DeclarativeWebScript {

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        NodeRef datalistNodeRef = new NodeRef(req.getParameter("nodeRef"));
        Map<String, Object> model = new HashMap<>(1, 1.0f);

        // Status is filled first, and it may remove this list's entry from initiatedMap as a side
        // effect.
        status(datalistNodeRef, model);

        Map<String, Object> bulkImportPostModel = BulkImportPost.initiatedModel.get(datalistNodeRef);
        model.put("totalNodes", bulkImportPostModel != null ? bulkImportPostModel.get("totalNodes") : 0);
        model.put("nodes", bulkImportPostModel != null ? bulkImportPostModel.get("nodes") : new ArrayList<>());
        model.put("errors", bulkImportPostModel != null ? bulkImportPostModel.get("errors") : new ArrayList<>());
        model.put("headers", bulkImportPostModel != null ? bulkImportPostModel.get("headers") : new HashMap<>());
        model.put("validate", bulkImportPostModel != null ? bulkImportPostModel.get("validate") : true);

        return model;
    }

    void status(NodeRef datalistNodeRef, Map<String, Object> model) {
        BatchProcessor<Map<QName, Serializable>> processor = BulkImportPost.runningJobs.get(datalistNodeRef);
        // initiatedMap records when each import started. An entry with no running processor is
        // read as a finished import.
        Boolean initiated = BulkImportPost.initiatedMap.containsKey(datalistNodeRef);


        if (processor != null) {
            model.put("progress", processor.getPercentComplete());
            model.put("complete", processor.getEndTime() != null);
            model.put("text", "In progress");
        } else if (initiated) {
            // "Done" is reported only once per entry, because the entry is removed here. Later
            // polls with no processor fall through to "Not started", even though initiatedModel
            // still holds the stored results.
            model.put("progress", "100%");
            model.put("complete", true);
            model.put("text", "Done");
            BulkImportPost.initiatedMap.remove(datalistNodeRef);
        } else {
            model.put("progress", "0%");
            model.put("complete", false);
            model.put("text", "Not started");
        }

        // Cleanup: remove stale entries
        Iterator<Map.Entry<NodeRef, DateTime>> iterator = BulkImportPost.initiatedMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<NodeRef, DateTime> entry = iterator.next();
            DateTime time = entry.getValue();
            Days days = Days.daysBetween(time, DateTime.now());
            // daysBetween counts whole elapsed days. An entry started 47 hours ago gives 1 and
            // stays, while one started 49 hours ago gives 2 and is removed. This sweep covers
            // every data list on each poll, not just the requested one.
            if (days.getDays() > 1) {
                iterator.remove();
            }
        }
    }
}
