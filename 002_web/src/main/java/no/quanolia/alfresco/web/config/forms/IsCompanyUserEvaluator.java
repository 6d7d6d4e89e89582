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

/**
 * Use to see if user-group 'company-user' is assigned to current user.
 */
public class IsCompanyUserEvaluator extends ServiceBasedEvaluator
{
	private static Log log = LogFactory.getLog(IsCompanyUserEvaluator.class);
    
	@Override
	protected Log getLogger() {
		return log;
	}
	
    /**
     * Evaluates if current user have user-group 'company-user'
     *
     * @param condition The condition to compare with the item
     * @return true if current user have user-group 'company-user'
     */
    public boolean applies(Object obj, String condition)
    {	
    	RequestContext context = ThreadLocalRequestContext.getRequestContext();
        if(context == null)
        {
            return false;
        }
        
    	// The condition must equal the item; anything else gives false without a service call.
    	if (condition.equals(obj)){
    		// A missing destination is sent as the text "null".
    		String destination = context.getParameter("destination");
    		try
    		{
    			String resultJSON= callService("/api/lyse/forms/is-company-user?destination="+destination);
    			JSONParser parser = new JSONParser();
    			JSONObject result = (JSONObject) parser.parse(resultJSON);
                
    			// A missing "isCompanyUser" key throws NullPointerException on unboxing, which is
    			// not caught here.
    			return (Boolean) result.get("isCompanyUser");
    			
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
