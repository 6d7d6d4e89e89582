/*
 * Configures the inherited grouped report for generic document list items, grouped by document
 * status and shown in a "status" column; this class sets no due-date property.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.service.namespace.QName;

public class ReportGenericDocumentsWebScript extends AbstractGroupByReport
{

    @Override
    protected QName getType()
    {
        return LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST;
    }

    @Override
    protected List<QName> getGroupByProperties()
    {
        return Collections.singletonList(LyseModel.PROP_GENERIC_DOCUMENT_STATUS);
    }

    @Override
    protected Map<String, QName> getInterestingProperties()
    {
        return Collections.singletonMap("status", LyseModel.PROP_GENERIC_DOCUMENT_STATUS);
    }


}
