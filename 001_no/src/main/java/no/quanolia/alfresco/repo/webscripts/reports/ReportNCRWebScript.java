/*
 * Configures the shared grouped report for NCR list items, grouped by NCR status, with that
 * property under the output key "status". The NCR date is returned to AbstractGroupByReport as the
 * due-date property.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.service.namespace.QName;

/**
 * Presentation and summary data for NCR items.
 *
 */
public class ReportNCRWebScript extends AbstractGroupByReport {

    @Override
    protected QName getType() {
        return LyseDatalistModel.TYPE_NCR_LIST;
    }

    @Override
    protected List<QName> getGroupByProperties() {
        return Collections.singletonList(LyseDatalistModel.PROP_NCR_STATUS);
    }

    @Override
    protected Map<String, QName> getInterestingProperties() {
        return Collections.singletonMap("status", LyseDatalistModel.PROP_NCR_STATUS);
    }

    @Override
    protected QName getDueDateProperty() {
        return LyseDatalistModel.PROP_NCR_DATE;
    }

}
