package no.quanolia.alfresco.repo.webscripts.sitecategorymanager;

import java.io.IOException;

import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.repo.content.MimetypeMap;
import org.alfresco.repo.model.Repository;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.CategoryService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

/**
 * Base of the site category web scripts: the services they share and the reading of a JSON
 * request body.
 */
public abstract class AbstractCategoryManagerWebscript extends DeclarativeWebScript {

	protected SiteService siteService;
	protected ProjectService projectService;
	protected AuthorityService authorityService;
	protected CategoryService categoryService;
	protected NodeService nodeService;
	protected SearchService searchService;
	protected Repository repository;
	protected NamespaceService namespaceService;
	protected DictionaryService dictionaryService;

	/**
	 * The request body as a JSON object, or null when the request is not JSON.
	 */
	protected JSONObject parseJSON(WebScriptRequest req) {

		JSONObject json = null;

		String contentType = req.getContentType();
		if (contentType != null && contentType.indexOf(';') != -1)
			contentType = contentType.substring(0, contentType.indexOf(';'));

		if (MimetypeMap.MIMETYPE_JSON.equals(contentType)) {
			JSONParser jsonparser = new JSONParser();
			try {
				json = (JSONObject) jsonparser.parse(req.getContent().getContent());
			} catch (IOException ioException) {
				throw new WebScriptException(Status.STATUS_BAD_REQUEST, "Invalid JSON: " + ioException.getMessage());
			} catch (ParseException parseException) {
				throw new WebScriptException(Status.STATUS_BAD_REQUEST, "Invalid JSON: " + parseException.getMessage());
			}
		}

		return json;
	}

	/**
	 * The value under the key as a string; null for no JSON, a missing key or a JSON null.
	 */
	protected String getOrNull(JSONObject json, String key) {
		if (json != null && json.get(key) != null) {
			return json.get(key).toString();
		}
		return null;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}

	public void setCategoryService(CategoryService categoryService) {
		this.categoryService = categoryService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setSearchService(SearchService searchService) {
		this.searchService = searchService;
	}

	public void setRepository(Repository repository) {
		this.repository = repository;
	}

	public void setNamespaceService(NamespaceService namespaceService) {
		this.namespaceService = namespaceService;
	}

	public void setDictionaryService(DictionaryService dictionaryService) {
		this.dictionaryService = dictionaryService;
	}
}
