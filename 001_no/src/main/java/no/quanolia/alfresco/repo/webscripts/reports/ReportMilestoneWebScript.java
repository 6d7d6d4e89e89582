/*
 * Configures the shared grouped report for milestone items, grouped by milestone status, with that
 * property under the output key "status" and the milestone date as the due-date property. Beyond
 * what the other report subclasses return, it also supplies amount properties to summarize and
 * status values to ignore.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.service.namespace.QName;

/**
 * Returns statistics of milestones broken down to status and content.
 * Amount content data is summerized with respect of currency.
 *
 */
public class ReportMilestoneWebScript extends AbstractGroupByReport {

    @Override
    protected QName getType() {
        return LyseDatalistModel.TYPE_MILESTONE_ITEM;
    }

    @Override
    protected List<QName> getGroupByProperties() {
        return Collections.singletonList(LyseDatalistModel.PROP_MILESTONE_STATUS);
    }

    @Override
    protected Map<String, QName> getInterestingProperties() {
        Map<String, QName> properties = new HashMap<String, QName>();
        properties.put("status", LyseDatalistModel.PROP_MILESTONE_STATUS);
        return properties;
    }

    /**
     * The keys "amount_nok" and "amount_eur" name the two invoice amount properties, one per
     * currency. A new mutable map is built on each call.
     */
    @Override
    protected Map<String, QName> getSummarizeProperties() {
        Map<String, QName> properties = new HashMap<String, QName>();
        properties.put("amount_nok", LyseDatalistModel.PROP_INVOICE_AMOUNT_NOK);
        properties.put("amount_eur", LyseDatalistModel.PROP_INVOICE_AMOUNT_EUR);
        return properties;
    }

    /**
     * Each key is a status value and each map value is the property that value is matched against,
     * so all three entries here test the milestone status; each value can appear only once.
     */
    @Override
    protected Map<String, QName> getIgnoreValues() {
        Map<String, QName> properties = new HashMap<String, QName>();
        // milestones with these status values are left out of the report
        properties.put("draft", LyseDatalistModel.PROP_MILESTONE_STATUS);
        properties.put("approved", LyseDatalistModel.PROP_MILESTONE_STATUS);
        properties.put("invoice_approved", LyseDatalistModel.PROP_MILESTONE_STATUS);
        return properties;
    }

    @Override
    protected QName getDueDateProperty() {
        return LyseDatalistModel.PROP_MILESTONE_DATE;
    }
}
