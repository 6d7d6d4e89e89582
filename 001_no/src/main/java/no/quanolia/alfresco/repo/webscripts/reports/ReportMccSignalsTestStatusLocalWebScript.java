/*
 * Configures the shared grouped report for MCC signals by their local test status, returned again
 * under the output key "status", with null as the due-date property. It uses the same node type as
 * the remote test status report and differs from it only in the property.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.service.namespace.QName;

public class ReportMccSignalsTestStatusLocalWebScript extends AbstractGroupByReport {

    @Override
    protected QName getType() {
        return LyseDatalistModel.TYPE_MCC_SIGNAL;
    }

    @Override
    protected List<QName> getGroupByProperties() {
        return Collections.singletonList(LyseModel.PROP_MCC_SIGNAL_TEST_STATUS_LOCAL);
    }

    @Override
    protected Map<String, QName> getInterestingProperties() {
        return Collections.singletonMap("status", LyseModel.PROP_MCC_SIGNAL_TEST_STATUS_LOCAL);
    }

    @Override
    protected QName getDueDateProperty() {
        return null;
    }

}
