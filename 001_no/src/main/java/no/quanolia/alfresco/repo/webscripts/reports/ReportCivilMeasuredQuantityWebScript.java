/*
 * Configures AbstractGroupByReport for the civil measured quantity list. It supplies the list
 * type, grouping by measured-quantity status, that status under the key "status", and one ignore
 * entry.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.service.namespace.QName;

/**
 * Webscript for generating report over the measured quantity list.
 */
public class ReportCivilMeasuredQuantityWebScript extends AbstractGroupByReport {
	
	/**
	 * Leaves out approved items.
	 */
	@Override
	protected HashMap<String, QName> getIgnoreValues() {
		HashMap<String, QName> ignoreValues = new HashMap<String, QName>();
		// The key here is the APPROVED status value itself, not a literal such as "draft" used by
		// the other reports. It is mapped to the status property it applies to.
		ignoreValues.put(LyseModel.CivilMQStatus.APPROVED.getValue(), LyseModel.PROP_CIVIL_MQ_STATUS);
		return ignoreValues;
	}

	@Override
	protected QName getType() {
		return LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY;
	}

	@Override
	protected List<QName> getGroupByProperties() {
		return Collections.singletonList(LyseModel.PROP_CIVIL_MQ_STATUS);
	}

	@Override
	protected Map<String, QName> getInterestingProperties() {
		// Collections.singletonMap returns an immutable one-entry map.
		return Collections.singletonMap("status", LyseModel.PROP_CIVIL_MQ_STATUS);
	}
}
