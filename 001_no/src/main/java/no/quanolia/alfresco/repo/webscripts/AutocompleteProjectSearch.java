/*
 * Web script for project autocomplete. It runs a Lucene search in the company home store for nodes
 * of the project type whose project name, number or program starts with the user's term, and it
 * returns at most ten hits. The term comes from the query template variable, else from the q
 * parameter, else it is empty, and it is escaped before use. Each hit becomes a map of cm:name (as
 * siteName), node reference, project name, number, level and program, stored under its node
 * reference string. All five services are injected through setters and checked in
 * afterPropertiesSet.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.model.Repository;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.ResultSetRow;
import org.alfresco.service.cmr.search.SearchParameters;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.util.SearchLanguageConversion;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class AutocompleteProjectSearch extends DeclarativeWebScript implements InitializingBean {
	private static final Logger LOG = Logger.getLogger(AutocompleteProjectSearch.class);
	private SearchService searchService;
	private NodeService nodeService;
	private Repository repositoryHelper;
	private SiteService siteService;
	private NamespaceService namespaceService;

	
	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req,
			Status status, Cache cache) {
		if (LOG.isTraceEnabled()) {
			LOG.trace(AutocompleteProjectSearch.class.getName() + ".executeImpl");
		}
		
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, Map<String, Serializable>> resultList = new HashMap<String, Map<String, Serializable>>();

		Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();

		String query = templateVars.get("query");
		if (query == null || query.length() == 0) {
			query = req.getParameter("q");
			if (query == null || query.length() == 0) {
				query = "";
			}
		}
		// Escape the user input so it cannot alter the Lucene query
		query = SearchLanguageConversion.escapeLuceneQuery(query);
		SearchParameters sp = new SearchParameters();
		sp.setLanguage("lucene");
		sp.addStore(this.getCompanyHomeStoreRef());
		// For the term ab this builds +TYPE:"<project type QName>" +(@lysep\:projectName:ab* OR
		// @lysep\:projectNumber:ab* OR @lysep\:projectProgram:ab*). The doubled backslash in Java
		// yields \: so Lucene reads the prefix colon as part of the field name. The trailing *
		// makes each clause a prefix match.
		StringBuilder sb = new StringBuilder(
				"+TYPE:\""+ LyseProjectModel.TYPE_PROJECT.toString() + "\" " + 
				" +(@lysep\\:projectName:" + query + "* OR @lysep\\:projectNumber:" + 
				query + "* OR @lysep\\:projectProgram:" + query + "*)");
		sp.setQuery(sb.toString());
		// The limit caps the rows at ten, the same size as the person search page.
		sp.setLimit(10);
		
		LOG.debug("Query: " + sp.getQuery());
		
		// The variable is declared outside the try so the finally block can close the result set
		// even when iteration throws. Search result sets hold resources until they are closed.
		ResultSet results = null;
		try {
			results = this.searchService.query(sp);
			
			LOG.debug("Query returned " + results.length() + " results.");
			for (ResultSetRow row : results) {
				Map<String, Serializable> resultData = new HashMap<String, Serializable>();
				// The siteName field is filled from the node's cm:name, not from a site lookup.
				resultData.put("siteName", row.getValue(ContentModel.PROP_NAME));
				resultData.put("nodeRef", row.getNodeRef().toString());
				resultData.put("projectName", row.getValue(LyseProjectModel.PROP_PROJECT_NAME));
				resultData.put("projectNumber", row.getValue(LyseProjectModel.PROP_PROJECT_NUMBER));
				resultData.put("level", row.getValue(LyseProjectModel.PROP_PROJECT_LEVEL));
				resultData.put("program", row.getValue(LyseProjectModel.PROP_PROJECT_PROGRAM));
				resultList.put(row.getNodeRef().toString(), resultData);
			}
		} finally {
			if (results != null) {
				results.close();
			}
		}
		result.put("result", resultList);
		if (LOG.isTraceEnabled()) {
			LOG.trace(AutocompleteProjectSearch.class.getName() + ".executeImpl returns " + result.toString());
		}
		return result;
	}
	
	protected StoreRef getCompanyHomeStoreRef() {
		// Only the store that holds the company home node is searched.
		return this.repositoryHelper.getCompanyHome().getStoreRef();
	}
	
	public void afterPropertiesSet() throws Exception {
	    // Start-up check: each of the five service fields must be set, or bean creation fails.
	    Assert.notNull(this.searchService);
	    Assert.notNull(this.nodeService);
	    Assert.notNull(this.repositoryHelper);
	    Assert.notNull(this.siteService);
	    Assert.notNull(this.namespaceService);
	}

	public void setSearchService(SearchService searchService) {
	    this.searchService = searchService;
	}
	
	public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }
	
	public void setRepositoryHelper(Repository repositoryHelper) {
        this.repositoryHelper = repositoryHelper;
    }
	
	  public void setSiteService(SiteService siteService) {
	        this.siteService = siteService;
	    }
	  
	  public void setNamespaceService(NamespaceService namespaceService) {
	        this.namespaceService = namespaceService;
	    }
}
