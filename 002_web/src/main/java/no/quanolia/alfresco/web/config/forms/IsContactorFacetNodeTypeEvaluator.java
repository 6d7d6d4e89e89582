package no.quanolia.alfresco.web.config.forms;

import java.util.StringTokenizer;

import org.alfresco.web.config.forms.NodeTypeEvaluator;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Evaluator that passes the NodeRef of the item into the metadata service to assert a valid node type.
 * This extended class is for evaluating properties in addition to basic type.
 * 
 * Never applies for admins or users in user-group 'company-user'.
 * 
 * @see NodeTypeEvaluator
 */
public class IsContactorFacetNodeTypeEvaluator extends NodeTypeEvaluator
{
    protected static final String JSON_PROP = "properties"; 
    
    /**
     * @param ctypeCond The String to check for type.
     * @param jsonResponseString The response from the callService invocation
     * @return true if type found and other conditions met
     */
    @Override
    protected boolean checkJsonAgainstCondition(String ctypeCond, String jsonResponseString)
    {
        boolean result = false;
        Boolean isCompanyUser = false;
        Boolean isAdminUser = false;
        
        //check if user is in user-group 'company-user' or a admin
        try{
        	// This call sends no destination, so the answer concerns the current user only.
        	String resultJSON= callService("/api/lyse/forms/is-company-user");
        	JSONObject jsonResult = new JSONObject(new JSONTokener(resultJSON));
            isCompanyUser = (Boolean) jsonResult.get("isCompanyUser");
            isAdminUser = (Boolean) jsonResult.get("isAdminUser");
        }catch(Exception e ){
            if (getLogger().isWarnEnabled()) getLogger().warn("Failed to check user-role: " + e);
        }
        
        //if(current user is an admin) -> not a contactor
        if(isAdminUser){
        	return false;
        }
        
        //if(current user is a company-user) -> not a contactor
        if(isCompanyUser){
        	return false;
        }

        try
        {
            JSONObject json = new JSONObject(new JSONTokener(jsonResponseString));
            StringTokenizer st = new StringTokenizer(ctypeCond, ",", false);
            if(! st.hasMoreTokens()) return false; // bad config
            String s = st.nextToken();
            result = checkType(s, json);
            if( ! result ) return result;
            if(! st.hasMoreTokens() ) return true;
            // All property tests must pass; the loop ends at the first failure.
            while(result && st.hasMoreTokens())
            {
                result = checkProp(st.nextToken(), json);
            }
        }
        catch (JSONException e)
        {
            // A missing "properties" key or bad JSON ends here with the result held so far.
            if (getLogger().isWarnEnabled()) getLogger().warn("Failed to find node type in JSON response from metadata service: " + e.getMessage());
        }
        return result;
    }

    
    /**
     * Checks for prop present with values and records results.
     * @param tickConds The conditions to be found in 'tick' format.
     * @param json The JSONObject where the properties are.
     * @throws JSONException
     */
    private boolean checkProp(String tickConds, JSONObject json) throws JSONException
    {
        Object propsObj = json.get(JSON_PROP);
        
        if(! (propsObj instanceof JSONObject) ) return false;
        
        JSONObject propsArray = (JSONObject) propsObj;
        // "name" only tests presence; "name=value" also compares the value.
        StringTokenizer st = new StringTokenizer(tickConds, "=", false);
        if(!st.hasMoreTokens()) return false;
        String s = st.nextToken();
        if(! propsArray.has(s)) return false;
        Object value = propsArray.get(s);
        if( ! st.hasMoreTokens() ) return true;
        final String valCond = st.nextToken();
        return checkValue(value, valCond);
    }
    /**
     * Checks for value of property.
     * @param value the value of the property as String or JSONObject.
     * @param valCond the condition to check for as String or '|' delimited list
     */
    private boolean checkValue(Object value, String valCond) 
    {
        if( -1 <  valCond.indexOf('|') )
        {
            StringTokenizer st = new StringTokenizer(valCond, "|", false);
            while(st.hasMoreTokens())
            {
                String s = st.nextToken();
                if(checkSingleValue(value, s)) return true;
            }
            return false;
        }
        else
        {
            return checkSingleValue(value, valCond);
        }
    }
    
    /**
     * Checks for a single value in the properties.
     * @param value the value of the property as String or JSONObject.
     * @param valCond the condition to check for as String
     */
    private static boolean checkSingleValue(Object value, String valCond)
    {
            // Compares text forms; a null value only equals the literal "null".
            boolean result = valCond.equals(null != value ?  value.toString() : "null");
            return result;
    }
    
    /**
     * Checks for type of item.
     * @param ctypeCond The String to check for type.
     * @param json The parsed response from the callService invocation
     * @return true if ctypeCond equals the type
     * @throws JSONException
     */
    private boolean checkType(String ctypeCond, JSONObject json) throws JSONException
    {
        Object typeObj = null;
        // The type must be a top-level string field to match.
        if(json.has("type")) typeObj = json.get("type");
        if( typeObj instanceof String)
        {
            String typeString = (String) typeObj;
            return ctypeCond.equals(typeString);
        } 
        return false;
    }    
}
