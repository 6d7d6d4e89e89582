/*
 * Configures the inherited grouped report for HSE action list items, grouped by HSE action review
 * status, which is also shown as the "status" column.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.service.namespace.QName;

public class ReportHseActionListWebScript extends AbstractGroupByReport
{
    @Override
    protected QName getType()
    {
        return LyseDatalistModel.TYPE_HSE_ACTION_LIST;
    }

    @Override
    protected List<QName> getGroupByProperties()
    {
        return Collections.singletonList(LyseModel.PROP_HSE_ACTION_REVIEW_STATUS);
    }

    @Override
    protected Map<String, QName> getInterestingProperties()
    {
        return Collections.singletonMap("status", LyseModel.PROP_HSE_ACTION_REVIEW_STATUS);
    }
}
