/*
 * Applies only when the condition equals the item and the repository reports, for the request's
 * "destination" parameter, that the current user is a company base user and not an admin. The
 * answer comes from a JSON web script parsed with json-simple, and a connection or parse failure
 * yields false.
 */
package no.quanolia.alfresco.web.config.forms;

import org.alfresco.web.config.forms.ServiceBasedEvaluator;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.extensions.surf.RequestContext;
import org.springframework.extensions.surf.exception.ConnectorServiceException;
import org.springframework.extensions.surf.support.ThreadLocalRequestContext;

public class IsCompanyBaseUserEvaluator extends ServiceBasedEvaluator
{
	private static Log log = LogFactory.getLog(IsCompanyBaseUserEvaluator.class);
    
	@Override
	protected Log getLogger() {
		return log;
	}
	
    /**
     * Evaluates if user is a company base user for the destination. Returns FALSE if user is ADMIN
     *
     * @param condition The condition to compare with the item
     * @return true if user is a company base user
     */
    public boolean applies(Object obj, String condition)
    {	
    	RequestContext context = ThreadLocalRequestContext.getRequestContext();
        if(context == null)
        {
            return false;
        }
        
    	// The whole condition is compared with obj; no token splitting is done.
    	if (condition.equals(obj)){
    		String destination = context.getParameter("destination");
    		try
    		{
    			// destination is appended to the query string as read, without URL encoding.
    			String resultJSON= callService("/api/lyse/forms/is-company-user-base?destination="+destination);
    			JSONParser parser = new JSONParser();
    			JSONObject result = (JSONObject) parser.parse(resultJSON);
    			
                // The admin flag is checked before the company-base flag, so admins get false here
                // whatever isCompanyBaseUser says.
                Boolean adminUser = (Boolean) result.get("isAdminUser");
                if(adminUser){
                	return false;
                }
                
    			return (Boolean) result.get("isCompanyBaseUser");
    			
    		}
    		catch (ConnectorServiceException | ParseException e)
    		{
    			log.error(e,e);
    			return false;
    		}
		}else{
			return false;
		}
    }
}
