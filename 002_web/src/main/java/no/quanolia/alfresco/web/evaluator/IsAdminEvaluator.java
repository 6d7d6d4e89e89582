/*
 * Reports whether the user of the current thread's request context is an administrator; the node
 * JSON handed to evaluate is never read.
 */
package no.quanolia.alfresco.web.evaluator;

import org.alfresco.web.evaluator.BaseEvaluator;
import org.json.simple.JSONObject;
import org.springframework.extensions.surf.RequestContext;
import org.springframework.extensions.surf.support.ThreadLocalRequestContext;
import org.springframework.extensions.webscripts.connector.User;

public class IsAdminEvaluator extends BaseEvaluator {

	public IsAdminEvaluator() {
		super();
	}

	public boolean evaluate(JSONObject jsonObject) {
		 RequestContext rc = ThreadLocalRequestContext.getRequestContext();
		 User user = rc.getUser();
		 // A request with no user counts as not an administrator and falls through to false.
		 if (user != null) {
			   if (user.isAdmin()) {
			     return true;
			   }
		 }
		 return false;
	}

}
