/*
 * Reports how far a SetProjectPhase run has got for the site named by the "site" request
 * parameter. It reads the static runningJobs and initiatedMap that SetProjectPhase fills, and
 * prunes initiatedMap as it goes.
 */
package no.quanolia.alfresco.repo.webscripts.projectadministrate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.alfresco.repo.batch.BatchProcessor;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class SetProjectPhaseProgress extends DeclarativeWebScript {
    private SiteService siteService;

    /**
     * A missing parameter or an unknown site throws. Otherwise the model gets the three keys
     * progress, complete and text.
     */
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        String shortName = req.getParameter("site");
        if (shortName == null) {
            throw new WebScriptException("Site short name missing");
        } else {
            SiteInfo site = this.siteService.getSite(shortName);
            if (site == null) {
                throw new WebScriptException("Site: " + shortName + " could not be found");
            } else {
                Map<String, Object> model = new HashMap(1, 1.0F);
                this.status(site.getNodeRef(), model);
                return model;
            }
        }
    }

    /**
     * The argument is the site node. A registered processor means running, with its live
     * percentage. An initiatedMap entry without a processor means finished: reported as Done once,
     * then removed, so the next poll says Not started. Neither means Not started.
     */
    private void status(NodeRef datalistNodeRef, Map<String, Object> model) {
        BatchProcessor<SiteInfo> processor = SetProjectPhase.runningJobs.get(datalistNodeRef);
        Boolean initiated = SetProjectPhase.initiatedMap.containsKey(datalistNodeRef);
        if (processor != null) {
            model.put("progress", processor.getPercentComplete());
            model.put("complete", processor.getEndTime() != null);
            model.put("text", "In progress");
        } else if (initiated) {
            model.put("progress", "100%");
            model.put("complete", true);
            model.put("text", "Done");
            SetProjectPhase.initiatedMap.remove(datalistNodeRef);
        } else {
            model.put("progress", "0%");
            model.put("complete", false);
            model.put("text", "Not started");
        }

        // Prunes entries for any site whose start is more than one whole day back.
        // Days.daysBetween counts whole days, so a start 47 hours ago gives 1 and is kept, while
        // 49 hours gives 2 and is removed. Removing during iteration is allowed on a
        // ConcurrentHashMap.
        Iterator<Map.Entry<NodeRef, DateTime>> entryIterator = SetProjectPhase.initiatedMap.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<NodeRef, DateTime> entry = entryIterator.next();
            DateTime time = entry.getValue();
            Days days = Days.daysBetween(time, DateTime.now());
            if (days.getDays() > 1) {
                SetProjectPhase.initiatedMap.remove(entry.getKey());
            }
        }

    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }
}
