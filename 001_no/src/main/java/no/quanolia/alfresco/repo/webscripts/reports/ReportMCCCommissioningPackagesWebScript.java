/*
 * Configures the shared grouped report for MCC commissioning packages. It hands
 * AbstractGroupByReport the node type, the package status as the single group-by property, that
 * same property under the output key "status", and the MCC due-date property. All collections are
 * immutable single-entry ones.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.service.namespace.QName;

public class ReportMCCCommissioningPackagesWebScript extends AbstractGroupByReport {

    @Override
    protected QName getType() {
        return LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES;
    }

    @Override
    protected List<QName> getGroupByProperties() {
        return Collections.singletonList(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS);
    }

    @Override
    protected Map<String, QName> getInterestingProperties() {
        return Collections.singletonMap("status", LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS);
    }

    @Override
    protected QName getDueDateProperty() {
        return LyseModel.PROP_MCC_DUE_DATE;
    }

}
