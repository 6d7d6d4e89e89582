/*
 * Configures the inherited grouped report for EPB list items, grouped by EPB review status and
 * shown in a "status" column.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.service.namespace.QName;
import org.springframework.beans.factory.InitializingBean;

/**
 * Report data for EPB lists, grouped by review status, without overdue count.
 */
public class ReportEPBWebScript extends AbstractGroupByReport implements InitializingBean
{

    @Override
    protected QName getType()
    {
        return LyseDatalistModel.TYPE_EPB_LIST;
    }

    @Override
    protected List<QName> getGroupByProperties()
    {
        return Collections.singletonList(LyseModel.PROP_EPB_REVIEW_STATUS);
    }

    @Override
    protected Map<String, QName> getInterestingProperties()
    {
        return Collections.singletonMap("status", LyseModel.PROP_EPB_REVIEW_STATUS);
    }

    /**
     * No due-date property is configured for EPB lists, so callers get null here.
     */
    @Override
    protected QName getDueDateProperty()
    {
        return null;
    }
}
