/*
 * Configures the shared grouped report for MCC safe work permits, grouped by permit status. It
 * returns that same property under the output key "status" and returns null as the due-date
 * property, with immutable single-entry collections throughout.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.service.namespace.QName;

public class ReportMccSafeWorkPermitsListWebScript extends AbstractGroupByReport {

    @Override
    protected QName getType() {
        return LyseDatalistModel.TYPE_MCC_SAFE_WORK_PERMIT;
    }

    @Override
    protected List<QName> getGroupByProperties() {
        return Collections.singletonList(LyseModel.PROP_SWP_STATUS);
    }

    @Override
    protected Map<String, QName> getInterestingProperties() {
        return Collections.singletonMap("status", LyseModel.PROP_SWP_STATUS);
    }

    @Override
    protected QName getDueDateProperty() {
        return null;
    }

}
