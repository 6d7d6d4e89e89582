/*
 * Configures the inherited grouped report for IRL list items: grouped by IRL review status, shown
 * in a "status" column, with the IRL due date as the due-date property.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.service.namespace.QName;

public class ReportIRLWebScript extends AbstractGroupByReport
{

    @Override
    protected QName getType()
    {
        return LyseDatalistModel.TYPE_IRL_LIST;
    }

    @Override
    protected List<QName> getGroupByProperties()
    {
        return Collections.singletonList(LyseModel.PROP_IRL_REVIEW_STATUS);
    }

    @Override
    protected Map<String, QName> getInterestingProperties()
    {
        return Collections.singletonMap("status", LyseModel.PROP_IRL_REVIEW_STATUS);
    }

    @Override
    protected QName getDueDateProperty()
    {
        return LyseModel.PROP_IRL_DUE_DATE;
    }
}
