package no.quanolia.alfresco.web.config.forms;

import org.alfresco.web.config.forms.NodeTypeEvaluator;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.extensions.surf.exception.ConnectorServiceException;

/**
 * Evaluator that takes the NodeRef from the metadata service response and asks the repository
 * whether the current user is a company base user for that node.
 * 
 * @see NodeTypeEvaluator
 */
public class IsCompanyBaseFacetNodeTypeEvaluator extends NodeTypeEvaluator
{
    protected static final String JSON_NODE_REF = "nodeRef";

    /**
     * @param condition The String to check for type.
     * @param jsonResponseString The response from the callService invocation
     * @return true if isCompanyBase on selected node
     */
    @Override
    protected boolean checkJsonAgainstCondition(String condition, String jsonResponseString)
    {
        // The condition is not used here; only the node ref from the metadata response matters.
        try
        {
        	//get nodeRef from metadata response
            JSONObject json = new JSONObject(new JSONTokener(jsonResponseString));
            Object nodeRefObj = null;
            
            if(json.has(JSON_NODE_REF)){
            	nodeRefObj = json.get(JSON_NODE_REF);
            }else{
            	return false;
            }

        	if(nodeRefObj instanceof String ){
        		String nodeRefString = (String) nodeRefObj;
        		
        		
        		try
        		{
        			//Call alfresco service with nodeRef
        			String resultJSON = callService("/api/lyse/forms/is-company-user-base?destination="+nodeRefString);
        			
        			//parse JSON
        			JSONParser parser = new JSONParser();
        			org.json.simple.JSONObject result2 = (org.json.simple.JSONObject) parser.parse(resultJSON);
        			
                    // A missing "isCompanyBaseUser" key throws NullPointerException on unboxing,
                    // which is not caught here.
                    if(((Boolean)result2.get("isCompanyBaseUser"))){
                    	return true;
                    }
        		}
        		catch (ConnectorServiceException | ParseException e)
        		{
        			this.getLogger().error(e,e);
        			return false;
        		}
        	}
        	
        	return false; 

        }
        catch (JSONException e)
        {
            if (getLogger().isWarnEnabled()) getLogger().warn("Failed to find node type in JSON response from metadata service: " + e.getMessage());
            return false;
        }
    }
}
