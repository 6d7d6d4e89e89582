/*
 * Returns per-status rows for a site's civil variation order request items. ReportsService finds
 * the items and groups them by status, and each row carries "status", a count and the summed NOK
 * and EUR cost consequences. The grouped map goes to the template as "result" unchanged, alongside
 * "csv_headings" listing the columns in output order. Unlike the sums report, no status is
 * filtered out. The six injected services are checked in afterPropertiesSet.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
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

public class CivilReportVORWebScript extends DeclarativeWebScript implements InitializingBean {
  
    private static final Logger LOG = Logger.getLogger(CivilReportVORWebScript.class);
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
            LOG.trace(this.getClass().getName() + ".executeImpl");
        }
        // The model holds two keys: "result" and "csv_headings".
        Map<String, Object> result = new HashMap<String, Object>();
        
        
        //
        // Get site id
        //
        Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
        // The site short name comes from the "site" template variable and drives the search below.
        String siteShortname = templateVars.get("site");
        SiteInfo siteInfo = siteService.getSite(siteShortname);
        // siteInfo is only used for logging; the search uses the short name.
        LOG.debug("Site: " + siteInfo.getTitle());
        
        
        // The output key "status" is what the "status" CSV column below reads, so the two must
        // match.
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
        // Grouping by the status property gives one row for each distinct status value among the
        // site's items.
        groupByKeys.add(LyseDatalistModel.PROP_CIVIL_VOR_STATUS);
        
        // Each entry names an output column and the numeric property summed into it within each
        // status group.
        HashMap<String, QName> summerizeProperties = new HashMap<String, QName>(2);
        summerizeProperties.put("consequence_nok", LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK);
        summerizeProperties.put("consequence_eur", LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR);
        
        // Every status group found is returned unchanged, so an empty search gives an empty result
        // map.
        Map<String, Map<String, Serializable>> resultList = reportsService.getGroupedResultsList(resultsNodeRefs, groupByKeys, interestingProperties, summerizeProperties);

        result.put("result", resultList);
        
        // Insertion order fixes the CSV column order as status, NOK, EUR, count; each key must
        // match a key present in the grouped rows.
        HashMap<String, String> csvHeadings = new LinkedHashMap<String, String>(4);
        
        csvHeadings.put("status", "page.reports.column.status.label");
        csvHeadings.put("consequence_nok", "page.reports.column.consequence_nok.label");
        csvHeadings.put("consequence_eur", "page.reports.column.consequence_eur.label");
        csvHeadings.put("count", "page.reports.column.count.label");
        
        result.put("csv_headings", csvHeadings);
        return result;
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet()
        throws Exception
    {
        // Startup fails unless all six services are set, including those executeImpl does not use.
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
