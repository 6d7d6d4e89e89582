/*
 * Shows a sub-component only on the datalist-details page, and only when the request carries a
 * non-empty workflowId parameter.
 */
package no.quanolia.alfresco.web.evaluator;

import java.util.Map;

import org.springframework.extensions.surf.RequestContext;
import org.springframework.extensions.surf.extensibility.impl.DefaultSubComponentEvaluator;

public class DatalistHasWorkflow extends DefaultSubComponentEvaluator {

	@Override
	public boolean evaluate(RequestContext context, Map<String, String> params) {
		// hasParameter is tested first so that isEmpty is only reached for a parameter the request
		// actually has.
		return "lyse-datalist-details".equals(context.getPageId()) && context.hasParameter("workflowId") && !context.getParameter("workflowId").isEmpty();
	}

}
