/*
 * Reports on one named generic action list in a site. executeImpl takes the site and list name
 * from the URL and finds the first visible data list with that name. It collects that list's
 * items, except those whose status matches an ignore value, and hands them to the reports service
 * to be grouped by review status. When a due-date property is configured, it adds an "overdue" row
 * counting items that are past due, neither draft nor closed, and have an active workflow. The
 * hook methods supply the type, grouping, column, ignore and due-date settings that executeImpl
 * reads.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.springframework.extensions.surf.util.I18NUtil;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

/**
 * Returns data for a specific generic action list on the Report page.
 */

public class ReportGenericActionSpecificListWebScript extends AbstractGroupByReport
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

    @Override
    protected QName getDueDateProperty()
    {
        return LyseModel.PROP_GENERIC_ACTION_DUE_DATE;
    }

    @Override
    protected Map<String, QName> getIgnoreValues()
    {
        // Items whose review status equals "draft" are dropped before both grouping and overdue
        // counting.
        return Collections.singletonMap("draft", LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS);
    }

    @Override
    protected  Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache){

        // Both the "site" and "name" variables come from the matched URL template.
        final Map<String, String> templateArgs = req.getServiceMatch().getTemplateVars();
        String shortName = templateArgs.get("site");
        String datalistName = templateArgs.get("name");

        // Get NodeRefs of all list-items under specified site and type of datalist
        List<NodeRef> resultsNodeRefs = new ArrayList<NodeRef>();
        Map<String, Object> result = new HashMap<String, Object>();

        // Data lists are found as children of the site's "dataLists" container, not by search.
        NodeRef dataListsContainer = siteService.getContainer(shortName, "dataLists");
        List<ChildAssociationRef> dataLists = nodeService.getChildAssocs(dataListsContainer);

        for(ChildAssociationRef dataList : dataLists)
        {
            String dlName = (String) nodeService.getProperty(dataList.getChildRef(), ContentModel.PROP_NAME);
            
            // Hidden lists are skipped, and the name match ignores case, so the name "Actions"
            // finds a list named "actions".
            if(!nodeService.hasAspect(dataList.getChildRef(), ContentModel.ASPECT_HIDDEN)
               && StringUtils.equalsIgnoreCase(datalistName, dlName))
            {
                List<ChildAssociationRef> items = nodeService.getChildAssocs(dataList.getChildRef());
                for(ChildAssociationRef ref : items)
                {
                    // The property value is compared as text, and a null value never matches an
                    // ignore entry.
                    boolean ignored = false;
                    for (Map.Entry<String, QName> ignore : getIgnoreValues().entrySet())
                    {
                        Serializable value = nodeService.getProperty(ref.getChildRef(), ignore.getValue());
                        // ignored is OR-ed across the entries, so one match is enough. For
                        // example, status "draft" with the entry draft→review status sets it to
                        // true.
                        ignored = ignored || (value != null && ignore.getKey().equals(value.toString()));
                    }
                    if (!ignored)
                    {
                        resultsNodeRefs.add(ref.getChildRef());
                    }
                }
                // Stops at the first matching list, so a second visible list with the same name is
                // never read; if none matches, the report is built from an empty list.
                break;
            }
        }

        // Get grouped/expanded data of all list-items
        Map<String, Map<String, Serializable>> resultMap = reportsService.getExpandedResultsList(resultsNodeRefs, getGroupByProperties(), getInterestingProperties(), getSummarizeProperties(), getAuthorityNames());

        // Handle overdue-status
        if (getDueDateProperty() != null)
        {
            int overdueCount = 0;
            // One timestamp serves the whole loop, so every item is compared with the same moment.
            Date now = new Date();
            HashMap<String, Serializable> overdueResult = new HashMap<String, Serializable>();

            for (NodeRef nodeRef:resultsNodeRefs){
                Date dueDate = (Date) nodeService.getProperty(nodeRef, getDueDateProperty());
                // The status is read through the "status" column mapping, so changing
                // getInterestingProperties changes which property is checked here.
                Serializable statusProp = nodeService.getProperty(nodeRef, getInterestingProperties().get("status"));
                String statusVal = statusProp != null ? statusProp.toString() : null;
                // Draft and closed items are never counted as overdue, whatever their due date.
                boolean dontCare = (statusVal!=null &&(statusVal.equals("draft") || statusVal.equals("closed")));
                // All four conditions must hold. For example, an open item due yesterday counts
                // only if hasActiveWorkflow returns true for it.
                if (!dontCare&&dueDate != null && dueDate.before(now) && hasActiveWorkflow(nodeRef)) {
                overdueCount++;
                }
            }

            // The row uses the same "status" and "count" keys as the grouped rows, so it fits the
            // same table and CSV columns.
            overdueResult.put("status", I18NUtil.getMessage("page.reports.datatable.riskReducingMeasures.status.overdue.label"));
            overdueResult.put("count", overdueCount);

            resultMap.put("overdue", overdueResult);
        }

        result.put("result", resultMap);

        HashMap<String, String> csvHeadings = new LinkedHashMap<String, String>();
        csvHeadings.put("status", "page.reports.column.status.label");
        csvHeadings.put("count", "page.reports.column.count.label");
        result.put("csv_headings", csvHeadings);

        return result;
    }
}
