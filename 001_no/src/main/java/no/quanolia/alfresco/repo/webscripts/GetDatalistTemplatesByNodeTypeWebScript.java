/*
 * Lists the templates that DatalistTemplateService offers for a datalist node type named in the
 * URL, returning one FtlTemplateBean per template under templates. Each template name is cut at
 * its first dot, so the path and file name carry no extension.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.bean.FtlTemplateBean;
import no.quanolia.alfresco.repo.service.DatalistTemplateService;

import org.alfresco.service.cmr.repository.NodeService;
import org.apache.commons.lang.StringUtils;
import org.joda.time.format.DateTimeFormat;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class GetDatalistTemplatesByNodeTypeWebScript extends DeclarativeWebScript implements InitializingBean {

	protected DatalistTemplateService datalistTemplateService;
	protected NodeService nodeService;

	@Override
	public void afterPropertiesSet() throws Exception {
		// Both services must be injected, or bean initialisation fails.
		Assert.notNull(this.datalistTemplateService, "You must provide an instance of DatalistTemplateService");
		Assert.notNull(this.nodeService, "You must provide an instance of NodeService");
	}

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
		
		DateTimeFormat.forPattern("yyyy-MM-dd");

		String nodeType = templateVars.get("nodeType");

		List<FtlTemplateBean> templates = new ArrayList<FtlTemplateBean>();
		// Without a nodeType URL variable the result map is empty.
		if (nodeType != null) {
			List<String> ftlTemplates = this.datalistTemplateService.getTemplatesByDatalistNodeType(nodeType);

			for (String template : ftlTemplates) {
				FtlTemplateBean bean = new FtlTemplateBean();
				// substringBefore cuts at the first dot, so "report.ftl" gives "report" and
				// "a.b.ftl" gives "a"; a name without a dot is kept whole.
				String filename = StringUtils.substringBefore(template, ".");
				bean.setFtlPath(filename);
				bean.setFilename(filename);
				templates.add(bean);

				// The shared list is put under templates inside the loop, so the key appears only
				// when at least one template is returned. An empty list leaves the map empty.
				result.put("templates", templates);
			}

		}
		return result;
	}

	public void setDatalistTemplateService(DatalistTemplateService datalistTemplateService) {
		this.datalistTemplateService = datalistTemplateService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

}
