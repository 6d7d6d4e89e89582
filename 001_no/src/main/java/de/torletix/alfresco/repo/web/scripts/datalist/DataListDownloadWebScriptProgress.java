/*
 * Reports the progress of a data-list download job for the node in the nodeRef request parameter.
 * The job state lives in maps inherited from the parent class: runningJobs holds live batch
 * processors, initiatedMap holds start times and initiatedModel holds stored models. status()
 * fills the progress figure and may drop the node from initiatedMap, then executeImpl shapes the
 * reply by request format.
 */
package de.torletix.alfresco.repo.web.scripts.datalist;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.alfresco.repo.batch.BatchProcessor;
import org.alfresco.service.cmr.repository.NodeRef;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class DataListDownloadWebScriptProgress extends DataListDownloadWebScript implements InitializingBean {

	public static final String MODEL_EXCEL = "excel";

	public static final String MODEL_XLSX = "xlsx";
	public static final String MODEL_JSON = "json";

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {

		NodeRef datalistNodeRef = new NodeRef(req.getParameter("nodeRef"));
		// Sized for the single progress entry that status() adds.
		Map<String, Object> model = new HashMap<String, Object>(1, 1.0f);

		status(datalistNodeRef, model, status, req.getFormat());
		Map<String, Object> dataListDownloadWebScriptModel = initiatedModel.get(datalistNodeRef);

		// For xlsx the progress map is replaced by a success flag plus the stored excel entry,
		// which is null when no model is kept for the node.
		if (MODEL_XLSX.equals(req.getFormat())) {
			model = new HashMap<String, Object>();
			model.put("success", Boolean.TRUE);
			model.put(MODEL_EXCEL, dataListDownloadWebScriptModel != null ? dataListDownloadWebScriptModel.get(MODEL_EXCEL) : null);
		} else if (MODEL_JSON.equals(req.getFormat())) {
			// A json request gets a redirect flag, and the progress model is still returned.
			status.setRedirect(true);
		}

		return model;
	}

	private void status(NodeRef datalistNodeRef, Map<String, Object> model, Status status, String format) {

		// A live processor wins over initiatedMap, so a job found in both reports the processor's
		// percentage.
		BatchProcessor<NodeRef> processor = runningJobs.get(datalistNodeRef);
		Boolean initiated = initiatedMap.containsKey(datalistNodeRef);

		if (processor != null) {
			status.setCode(HttpServletResponse.SC_OK);
			status.setMessage(processor.getPercentComplete());
			model.put("progress", processor.getPercentComplete());
		} else if (initiated) {
			status.setCode(HttpServletResponse.SC_OK);
			status.setMessage("100%");
			model.put("progress", "100%");

			// Only an xlsx poll removes the entry, so the next poll for that node falls into the
			// 0% branch; initiatedModel keeps its entry.
			if (MODEL_XLSX.equals(format)) {
				initiatedMap.remove(datalistNodeRef);
			}

		} else {
			status.setCode(HttpServletResponse.SC_OK);
			status.setMessage("0%");
			model.put("progress", "0");
		}

		// Remove entries whose day distance from now exceeds one day
		for (Map.Entry<NodeRef, DateTime> entry : initiatedMap.entrySet()) {
			DateTime time = entry.getValue();

			DateTime now = DateTime.now();

			// daysBetween counts whole days going from now to the stored start time.
			Days days = Days.daysBetween(now, time);

			if (days.getDays() > 1) {
				initiatedMap.remove(entry.getKey());
			}
		}
	}

}
