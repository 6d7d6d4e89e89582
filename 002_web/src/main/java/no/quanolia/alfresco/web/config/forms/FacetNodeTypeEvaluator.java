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
 * @see NodeTypeEvaluator
 */
public class FacetNodeTypeEvaluator extends NodeTypeEvaluator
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
        // The condition is comma separated: the first token is the node type, each further token a
        // property test. Example "cm:content,cm:title=A|B" needs type cm:content and title A or B.
        boolean result = false;
        try
        {
            JSONObject json = new JSONObject(new JSONTokener(jsonResponseString));
            StringTokenizer st = new StringTokenizer(ctypeCond, ",", false);
            // An empty or all-comma condition has no type token and never matches.
            if(! st.hasMoreTokens()) return false; // bad config
            String s = st.nextToken();
            result = checkType(s, json);
            if( ! result ) return result;
            if(! st.hasMoreTokens() ) return true;
            // Stops at the first failing property test, so all property tests must hold.
            while(result && st.hasMoreTokens())
            {
                result = checkProp(st.nextToken(), json);
            }
        }
        catch (JSONException e)
        {
            // A parse failure, or a missing "properties" key in checkProp, ends here with the
            // result held so far, which may still be true if the failure came mid-loop.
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
        
        // Throws JSONException when the key is absent, which is caught in
        // checkJsonAgainstCondition.
        Object propsObj = json.get(JSON_PROP);
        
        if(! (propsObj instanceof JSONObject) ) return false;
        
        JSONObject propsArray = (JSONObject) propsObj;
        // "name" alone only tests presence; "name=value" also compares the value. Text after a
        // second '=' is ignored.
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
        // A '|' makes the condition a list of alternatives; any one match is enough.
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
            // Compares text forms, so a null value matches only the literal "null", and numbers or
            // booleans match their printed form.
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
        // The type must be a top-level string field; any other shape never matches.
        if(json.has("type")) typeObj = json.get("type");
        if( typeObj instanceof String)
        {
            String typeString = (String) typeObj;
            return ctypeCond.equals(typeString);
        } 
        return false;
    }
    
}
