/*
 * Returns interface documents for the site named by the shortname URL variable. Results are
 * filtered by review status, document type, area, interface reviewer text and contract site, all
 * taken from request parameters. The two single-valued text filters are re-decoded from ISO-8859-1
 * to UTF-8 before ProjectService does the filtering, and its list is returned under records.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.bean.InterfaceDocumentBean;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

/**
 * Get interface documents, filter results if filter parameters are provided
 */
public class GetInterfaceDocumentsWebScript extends DeclarativeWebScript implements InitializingBean {

	private SiteService siteService;
	private NodeService nodeService;
	private ProjectService projectService;
	
	private static final Logger LOGGER = Logger.getLogger(GetInterfaceDocumentsWebScript.class);

	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(this.siteService, "You have to provide an instance of SiteService");
		Assert.notNull(this.nodeService, "You have to provide an instance of NodeService");
		Assert.notNull(this.projectService, "You have to provide an instance of ProjectService");
	}
	
	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}
	
	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}
	
	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
		Map<String, Object> model = new HashMap<String, Object>(7, 1.0f);
		List<InterfaceDocumentBean> tuples = null;

		Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
		String shortname = templateVars.get("shortname");
		// These three filters may repeat, so they are read as arrays and passed on unchanged.
		String[] rs = req.getParameterValues("review-status");
		String[] dt = req.getParameterValues("document-type");
		String[] ar = req.getParameterValues("area");
		String ir = req.getParameter("interface-reviewers-astext");
		String cs = req.getParameter("contract_site");
		
		// Repairs text whose UTF-8 bytes were decoded as ISO-8859-1: encoding back to ISO-8859-1
		// recovers the original bytes, which are then decoded as UTF-8. Example: "Ã¸" becomes "ø".
		// Null and empty strings pass through, and on an encoding error the input is returned
		// unchanged after logging.
		class Iso2Utf {
			public String convert(String s) {
				if(s != null && s.length() > 0) {
					try {
						s = new String(s.getBytes("ISO-8859-1"), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						LOGGER.error("Error converting string to UTF-8");
					} 
				}
				return s;
			}
		};
		
		Iso2Utf i2u = new Iso2Utf();
		ir = i2u.convert(ir);
		cs = i2u.convert(cs);
		
		// The arguments go in this order: document types, review statuses, areas, reviewer text,
		// contract site, then site short name.
		tuples = this.projectService.getFilteredInterfaceDocuments(dt, rs, ar, ir, cs, shortname);
		model.put("records", tuples);

		return model;
	}

}
