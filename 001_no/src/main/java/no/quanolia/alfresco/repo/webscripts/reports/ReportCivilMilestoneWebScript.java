/*
 * Configures AbstractGroupByReport for the civil milestone list, grouped by milestone status and
 * using the milestone date as the due date. Besides the common hooks, it names two invoice amount
 * properties for the summarize hook and adds a status filter that rejects six status values.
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
 * Webscript for generating report over the milestone list.
 */
public class ReportCivilMilestoneWebScript extends AbstractGroupByReport {
	@Override
	protected Map<String, QName> getSummarizeProperties() {
		// amount_nok maps to PROP_INVOICE_AMOUNT_NOK and amount_eur maps to
		// PROP_INVOICE_AMOUNT_EUR. A new mutable map is returned on each call.
		Map<String, QName> properties = new HashMap<>();
		properties.put("amount_nok", LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK);
		properties.put("amount_eur", LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR);
		return properties;
	}

	@Override
	protected boolean ignoreStatus(String statusValue) {
		// True for APPROVED, DRAFT, VOIDED and the three INVOICE_ statuses, and false for any
		// other value. A null statusValue is also false, because each equals is called on the
		// constant and not on statusValue.
		return LyseModel.CivilMilestoneStatus.APPROVED.getValue().equals(statusValue)
				|| LyseModel.CivilMilestoneStatus.DRAFT.getValue().equals(statusValue)
				|| LyseModel.CivilMilestoneStatus.INVOICE_APPROVED.getValue().equals(statusValue)
				|| LyseModel.CivilMilestoneStatus.INVOICE_NEW.getValue().equals(statusValue)
				|| LyseModel.CivilMilestoneStatus.INVOICE_REJECTED.getValue().equals(statusValue)
				|| LyseModel.CivilMilestoneStatus.VOIDED.getValue().equals(statusValue);
	}

	@Override
	protected Map<String, QName> getIgnoreValues() {
		return Collections.singletonMap("draft", LyseModel.PROP_CIVIL_MILESTONE_STATUS);
	}

	@Override
	protected QName getDueDateProperty() {
		return LyseModel.PROP_CIVIL_MILESTONE_DATE;
	}

	@Override
	protected QName getType() {
		return LyseDatalistModel.TYPE_CIVIL_MILESTONE;
	}

	@Override
	protected List<QName> getGroupByProperties() {
		return Collections.singletonList(LyseModel.PROP_CIVIL_MILESTONE_STATUS);
	}

	@Override
	protected Map<String, QName> getInterestingProperties() {
		return Collections.singletonMap("status", LyseModel.PROP_CIVIL_MILESTONE_STATUS);
	}
}
