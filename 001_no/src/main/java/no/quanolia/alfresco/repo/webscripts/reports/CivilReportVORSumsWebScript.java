/*
 * Builds one summary row for a site's civil variation order request items. ReportsService finds
 * the items and groups them by status, with summed NOK and EUR cost consequences for each group.
 * The loop then adds the count and both sums across the groups whose status is one of six fixed
 * variation order statuses. The model holds "result" with the single entry "vorandvo",
 * "csv_headings" mapping column keys to message keys in column order, and "message_keys" giving
 * the prefix and suffix used to translate the "sumlabel" value. Dependencies come in through
 * setters and are checked in afterPropertiesSet.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.ReportsService;

import org.alfresco.repo.model.Repository;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class CivilReportVORSumsWebScript extends DeclarativeWebScript implements InitializingBean {
  
    private static final Logger LOG = Logger.getLogger(CivilReportVORSumsWebScript.class);
    private SearchService       searchService;
    private NodeService         nodeService;
    private Repository          repositoryHelper;
    private SiteService         siteService;
    private NamespaceService    namespaceService;
    private ReportsService      reportsService;

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache)
    {
        if (LOG.isTraceEnabled()) {
            LOG.trace(CivilReportVORSumsWebScript.class.getName() + ".executeImpl");
        }
        // The capacity of 3 matches the three keys put into the model: "result", "csv_headings"
        // and "message_keys".
        Map<String, Object> result = new HashMap<String, Object>(3);
        Map<String, Map<String, Serializable>> resultList = new HashMap<String, Map<String, Serializable>>();
        
        
        //
        // Get site id
        //
        Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
        // The site short name comes from the "site" template variable of the matched URL and is
        // the only request input used.
        String siteShortname = templateVars.get("site");
        SiteInfo siteInfo = siteService.getSite(siteShortname);
        // siteInfo is only used for this debug message; the search below goes by the short name
        // alone.
        LOG.debug("Site: " + siteInfo.getTitle());
        
        
        // Maps the output key "status" to the status property, so each grouped row also carries
        // the status value under "status".
        HashMap<String, QName> interestingProperties = new HashMap<String, QName>(1);
        interestingProperties.put("status", LyseDatalistModel.PROP_CIVIL_VOR_STATUS);
        
        //
        // Get the nodes for the report site
        //
        List<NodeRef> resultsNodeRefs = reportsService.getSearchResultNodeRefs(siteShortname, LyseDatalistModel.TYPE_CIVIL_VARIATION_ORDER_REQUEST_ITEM);
        
        //
        // Makes a grouped list of the result
        //
        ArrayList<QName> groupByKeys = new ArrayList<QName>();
        // Grouping by the status property alone gives one row for each distinct status value.
        groupByKeys.add(LyseDatalistModel.PROP_CIVIL_VOR_STATUS);
        
        // The keys "consequence_nok" and "consequence_eur" are the same keys the loop reads from
        // each row and adds into vorSummarized, so they must stay in step.
        HashMap<String, QName> summarizeProperties = new HashMap<String, QName>(2);
        summarizeProperties.put("consequence_nok", LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK);
        summarizeProperties.put("consequence_eur", LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR);
        
        // Each row used below must hold a "nodeRef", an Integer "count" and Long or null sums,
        // because the loop casts to those types.
        Map<String, Map<String, Serializable>> tempResultList = reportsService.getGroupedResultsList(resultsNodeRefs, groupByKeys, interestingProperties, summarizeProperties);
        // The accumulator is seeded with an Integer 0 count and Long 0L sums, since the loop casts
        // the stored values back to Integer and Long on the first matching row.
        Map<String, Serializable> vorSummarized = new HashMap<String, Serializable>(4);
        // "vorandvosums" is a label key, not a number; the "message_keys" entry below turns it
        // into a message key.
        vorSummarized.put("sumlabel", "vorandvosums");
        vorSummarized.put("count", 0);
        vorSummarized.put("consequence_eur", 0L);
        vorSummarized.put("consequence_nok", 0L);
        // Only groups with one of these six statuses count toward the total; groups with any other
        // status are skipped.
        List<LyseWorkflowModel.CivilVariationOrderStatus> statuses = Arrays.asList(new LyseWorkflowModel.CivilVariationOrderStatus[] {
          LyseWorkflowModel.CivilVariationOrderStatus.VOR, 
          LyseWorkflowModel.CivilVariationOrderStatus.VOR_RETURNED,
          LyseWorkflowModel.CivilVariationOrderStatus.VO,
          LyseWorkflowModel.CivilVariationOrderStatus.VO_RETURNED,
          LyseWorkflowModel.CivilVariationOrderStatus.VO_CONTRASIGNED,
          LyseWorkflowModel.CivilVariationOrderStatus.VO_CLOSED
        });
        
        LOG.trace("Looping through resultList");
        for(Map<String,Serializable> resultListRow : tempResultList.values()) {
          // The status is read from the node stored in the row rather than from the row's "status"
          // entry, then mapped to the status enum.
          NodeRef nodeRef = (NodeRef)resultListRow.get("nodeRef");
          String rowStatus = (String)nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_CIVIL_VOR_STATUS);
          LOG.trace("status: " + rowStatus);
          LyseWorkflowModel.CivilVariationOrderStatus vorStatus = LyseWorkflowModel.CivilVariationOrderStatus.forValue(rowStatus);
          LOG.trace(statuses.contains(vorStatus));
          // contains compares enum constants, so any value that does not map to one of the six
          // listed statuses leaves the totals unchanged.
          if (statuses.contains(vorStatus)) {
            LOG.trace("Adding this to the sum, status of this row: " + rowStatus);
            // Counts add across matching groups, e.g. a VOR group with count 3 and a VO group with
            // count 2 give a count of 5.
            int rowCount = ((Integer)resultListRow.get("count")).intValue();
            int summerizedCount = ((Integer)vorSummarized.get("count")).intValue();
            vorSummarized.put("count",summerizedCount+rowCount);

            Long rowConsequenceNok = (Long)resultListRow.get("consequence_nok");
            Long summerizedRowConsequenceNok = (Long)vorSummarized.get("consequence_nok");
            // A missing NOK sum counts as 0, e.g. VOR 1000 plus a VO group with no sum gives 1000;
            // the stored total is never null because it starts at 0L.
            vorSummarized.put("consequence_nok", (rowConsequenceNok!=null ? rowConsequenceNok.longValue() : 0L)+summerizedRowConsequenceNok);
              
            Long rowConsequenceEur = (Long)resultListRow.get("consequence_eur");
            Long summerizedRowConsequenceEur = (Long)vorSummarized.get("consequence_eur");
            // EUR is added the same way as NOK, with null treated as 0.
            vorSummarized.put("consequence_eur", (rowConsequenceEur!=null ? rowConsequenceEur.longValue() : 0L)+summerizedRowConsequenceEur);

         
          }
        }
        

        // The result map holds only this one summary row, whatever statuses were found.
        resultList.put("vorandvo", vorSummarized);
        
        result.put("result", resultList);
        
        // A LinkedHashMap keeps insertion order, so the CSV columns come out as sumlabel, NOK,
        // EUR, count; each key must match a key in the summary row.
        HashMap<String, String> csvHeadings = new LinkedHashMap<String, String>(4);
        
        csvHeadings.put("sumlabel", "page.reports.column.sumlabel.label");
        csvHeadings.put("consequence_nok", "page.reports.column.consequence_nok.label");
        csvHeadings.put("consequence_eur", "page.reports.column.consequence_eur.label");
        csvHeadings.put("count", "page.reports.column.count.label");
        
        result.put("csv_headings", csvHeadings);
        
        // Tells the consumer how to translate the "sumlabel" column: the value sits between the
        // prefix and suffix, e.g. page.reports.datatable. + vorandvosums + .sumlabel.
        HashMap<String, HashMap<String, String>> messageFormaterStrings = new HashMap<String, HashMap<String, String>>(1);
        HashMap<String, String> sumlabelTranslationStrings = new HashMap<String, String>(2);
        sumlabelTranslationStrings.put("prefix", "page.reports.datatable.");
        sumlabelTranslationStrings.put("suffix", ".sumlabel");
        messageFormaterStrings.put("sumlabel", sumlabelTranslationStrings);
        result.put("message_keys", messageFormaterStrings);
        
        return result;
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet()
        throws Exception
    {
        // Bean creation fails unless all six dependencies have been set, including the ones
        // executeImpl does not call.
        Assert.notNull(this.searchService);
        Assert.notNull(this.nodeService);
        Assert.notNull(this.repositoryHelper);
        Assert.notNull(this.siteService);
        Assert.notNull(this.namespaceService);
        Assert.notNull(this.reportsService);
    }

    /**
     * @param searchService the searchService to set
     */
    public void setSearchService(SearchService searchService) {
        this.searchService = searchService;
    }
    
    /**
     * @param nodeService the nodeService to set
     */
    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }
    
    /**
     * @param repositoryHelper the repositoryHelper to set
     */
    public void setRepositoryHelper(Repository repositoryHelper) {
        this.repositoryHelper = repositoryHelper;
    }
    
    /**
     * @param siteService the siteService to set
     */
    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }
    
    /**
     * @param namespaceService the namespaceService to set
     */
    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }
    
    /**
     * @param reportsService the reportsService to set
     */
    public void setReportsService(ReportsService reportsService) {
        this.reportsService = reportsService;
    }

}
