/*
 * Configures the shared grouped report for MCC cables, grouped by cable test status. It returns
 * that same property under the output key "status" and returns null as the due-date property,
 * unlike the MCC package reports, which name the MCC due date.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.service.namespace.QName;

public class ReportMccCablesTestStatusWebScript extends AbstractGroupByReport {

    @Override
    protected QName getType() {
        return LyseDatalistModel.TYPE_MCC_CABLES;
    }

    @Override
    protected List<QName> getGroupByProperties() {
        return Collections.singletonList(LyseModel.PROP_MCC_CABLES_TEST_STATUS);
    }

    @Override
    protected Map<String, QName> getInterestingProperties() {
        return Collections.singletonMap("status", LyseModel.PROP_MCC_CABLES_TEST_STATUS);
    }

    @Override
    protected QName getDueDateProperty() {
        return null;
    }

}
