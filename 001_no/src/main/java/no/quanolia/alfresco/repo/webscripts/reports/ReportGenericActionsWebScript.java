/*
 * Configures the inherited grouped report for generic action list items: grouped by generic action
 * review status, shown in a "status" column, with the generic action due date as the due-date
 * property.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.service.namespace.QName;

public class ReportGenericActionsWebScript extends AbstractGroupByReport
{

    @Override
    protected QName getType()
    {
        return LyseDatalistModel.TYPE_GENERIC_ACTION_LIST;
    }

    @Override
    protected List<QName> getGroupByProperties()
    {
        return Collections.singletonList(LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS);
    }

    @Override
    protected Map<String, QName> getInterestingProperties()
    {
        return Collections.singletonMap("status", LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS);
    }

    /**
     * getIgnoreValues is not overridden in this class, unlike in the single-list variant.
     */
    @Override
    protected QName getDueDateProperty()
    {
        return LyseModel.PROP_GENERIC_ACTION_DUE_DATE;
    }
}
