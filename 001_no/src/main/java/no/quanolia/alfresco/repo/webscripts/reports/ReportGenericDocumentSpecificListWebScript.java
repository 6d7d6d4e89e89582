/*
 * Reports on one named generic document list in a site. executeImpl takes the site and list name
 * from the URL and collects every item of the first visible data list with that name. It hands
 * those items to the reports service to be grouped by document status. Unlike the action variant,
 * it filters no items and adds no overdue row. The type, grouping and column hooks supply the
 * settings it passes on.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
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
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

/**
 * Returns data for a specific generic document list on the Report page.
 */
public class ReportGenericDocumentSpecificListWebScript extends AbstractGroupByReport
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

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache)
    {
        final Map<String, String> templateArgs = req.getServiceMatch().getTemplateVars();
        String shortName = templateArgs.get("site");
        String datalistName = templateArgs.get("name");

        // Get NodeRefs of all list-items under specified site and type of datalist
        List<NodeRef> resultsNodeRefs = new ArrayList<NodeRef>();
        Map<String, Object> result = new HashMap<String, Object>();

        // Lists are found as children of the site's "dataLists" container, not by search.
        NodeRef dataListsContainer = siteService.getContainer(shortName, "dataLists");
        List<ChildAssociationRef> dataLists = nodeService.getChildAssocs(dataListsContainer);

        for (ChildAssociationRef dataList : dataLists) {
            String dlName = (String) nodeService.getProperty(dataList.getChildRef(), ContentModel.PROP_NAME);
            
            // Hidden lists, and lists whose name differs when case is ignored, are skipped.
            if (nodeService.hasAspect(dataList.getChildRef(), ContentModel.ASPECT_HIDDEN) || !StringUtils.equalsIgnoreCase(datalistName, dlName))
                continue;
            
            List<ChildAssociationRef> items = nodeService.getChildAssocs(dataList.getChildRef());
            for(ChildAssociationRef ref : items){
                // Every item is kept; no ignore values are applied in this class.
                resultsNodeRefs.add(ref.getChildRef());
            }
            // Only the first matching list is read. If none matches, resultsNodeRefs stays empty
            // and the report is built from no items.
            break;
        }

        // Get grouped/expanded data of all list-items
        Map<String, Map<String, Serializable>> resultMap = reportsService.getExpandedResultsList(resultsNodeRefs, getGroupByProperties(), getInterestingProperties(), getSummarizeProperties(), getAuthorityNames());

        result.put("result", resultMap);

        // The LinkedHashMap fixes the CSV column order to status, then count.
        HashMap<String, String> csvHeadings = new LinkedHashMap<String, String>();
        csvHeadings.put("status", "page.reports.column.status.label");
        csvHeadings.put("count", "page.reports.column.count.label");
        result.put("csv_headings", csvHeadings);

        return result;
    }
}
