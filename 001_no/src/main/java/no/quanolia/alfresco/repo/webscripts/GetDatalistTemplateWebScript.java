/*
 * Wraps the templateFilename URL variable in an FtlTemplateBean and returns it under the model key
 * template.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.bean.FtlTemplateBean;

import org.alfresco.service.cmr.repository.NodeService;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class GetDatalistTemplateWebScript extends DeclarativeWebScript implements InitializingBean {

	private NodeService nodeService;

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
		Map<String, Object> result = new HashMap<String, Object>();
		
		Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
		// The same value becomes the bean's template path, file name and default file name, with
		// no extension handling.
		String templatefilename = templateVars.get("templateFilename");
		
		// Without the variable the model is empty, and no template key is present.
		if(templatefilename != null) {
			FtlTemplateBean bean = new FtlTemplateBean();
			bean.setFtlPath(templatefilename);
			bean.setFilename(templatefilename);
			bean.setDefaultFilename(templatefilename);
			
			result.put("template", bean);
		}
		
		return result;
	}
	
	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}
	

	@Override
	public void afterPropertiesSet() throws Exception {
		// Startup check: bean creation fails if no NodeService was injected.
		Assert.notNull(this.nodeService, "You must provide an instance of NodeService");
	}
	

}
