/*
 * Configures the inherited grouped report for correspondence items. It groups them by
 * correspondence status, leaves out items whose status is "draft", and uses the correspondence due
 * date as the due-date property. Everything else comes from AbstractGroupByReport.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.service.namespace.QName;

public class ReportCorrespondenceWebScript extends AbstractGroupByReport
{

    @Override
    protected QName getType()
    {
        return LyseDatalistModel.TYPE_CORRESPONDENCE_ITEM;
    }

    @Override
    protected List<QName> getGroupByProperties()
    {
        return Collections.singletonList(LyseDatalistModel.PROP_CORRESPONDENCE_STATUS);
    }

    @Override
    protected HashMap<String, QName> getInterestingProperties()
    {
        HashMap<String, QName> interestingProperties = new HashMap<String, QName>();
        interestingProperties.put("status", LyseDatalistModel.PROP_CORRESPONDENCE_STATUS);
        return interestingProperties;
    }

    /**
     * Builds a new two-entry list on each call, naming "Company" and "Contractor".
     */
    @Override
    protected List<String> getAuthorityNames()
    {
        List<String> authorityList = new ArrayList<String>();
        authorityList.add("Company");
        authorityList.add("Contractor");
        return authorityList;
    }

    /**
     * Each key is a status value to skip, and each value is the property that status is read from.
     */
    @Override
    protected HashMap<String, QName> getIgnoreValues()
    {
        HashMap<String, QName> ignoreValues = new HashMap<String, QName>();
        ignoreValues.put("draft", LyseDatalistModel.PROP_CORRESPONDENCE_STATUS);
        return ignoreValues;
    }

    @Override
    protected QName getDueDateProperty()
    {
        return LyseDatalistModel.PROP_CORRESPONDENCE_DUE_DATE;
    }

}
