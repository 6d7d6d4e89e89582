/*
 * Applies an extension module only on the datalist-details and attachment-doclib pages, matched by
 * exact page id.
 */
package no.quanolia.alfresco.web.evaluator;

import java.util.Map;

import org.springframework.extensions.surf.RequestContext;
import org.springframework.extensions.surf.extensibility.ExtensionModuleEvaluator;

public class EmbeddedDoclibEvaluator implements ExtensionModuleEvaluator {

	public EmbeddedDoclibEvaluator() {
		super();
	}

	public boolean applyModule(RequestContext context, Map<String, String> params) {
		return "lyse-datalist-details".equals(context.getPageId()) || "lyse-attachment-doclib".equals(context.getPageId());
	}

	/**
	 * The module needs no configuration properties, so an empty array is returned.
	 */
	public String[] getRequiredProperties() {
		return new String[]{};
	}

}
