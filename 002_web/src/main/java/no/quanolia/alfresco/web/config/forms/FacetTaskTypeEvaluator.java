package no.quanolia.alfresco.web.config.forms;

import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.alfresco.web.config.forms.TaskTypeEvaluator;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.extensions.surf.exception.ConnectorServiceException;

/**
 * Evaluator that passes the task id into the task instances service to assert a valid task type.
 * This extended class is for evaluating properties in addition to basic type.
 * 
 * @see TaskTypeEvaluator 
 */
public class FacetTaskTypeEvaluator extends TaskTypeEvaluator
{
    protected static final String JSON_PROP = "properties"; 
    
    /**
     * The object supplied must be a String.
     */
    @Override
    public boolean applies(Object obj, String condition)
    {
        // Non-string items and ids failing the task id pattern never call the service and return
        // false.
        boolean result = false;
        if(obj instanceof String)
        {
            String taskId = (String) obj;
            Matcher m = taskIdPattern.matcher(taskId);
            if (m.matches())
            {
                try
                {
                    String jsonResponseString = callService("/api/task-instances/" + taskId);
                    if (jsonResponseString != null)
                    {
                        // Any exception during the call or check is logged and leaves the result
                        // false.
                        result = checkJsonAgainstCondition(condition, jsonResponseString);
                    }
                    else
                    {
                        if (getLogger().isWarnEnabled())
                            getLogger().warn("Task instances service response appears to be null for '" + taskId + "'");
                    }
                }
                catch (ConnectorServiceException cse)
                {
                    if (getLogger().isWarnEnabled()) getLogger().warn("Failed to connect to task instances service.", cse);
                }
                catch (Exception e)
                {
                    if (getLogger().isWarnEnabled()) getLogger().warn("Failed (UNKNOWN) to find task type for '" + taskId + "' in JSON response from task instances service.", e);
                }
            }
        }
        if(getLogger().isTraceEnabled()) getLogger().trace("Returning: " + result + " - Condition was: " + condition);
        return result;
    }

    /**
     * @param ctypeCond The String to check for type.
     * @param jsonResponseString The response from the callService invocation
     * @return true if type found and other conditions met
     */
    protected boolean checkJsonAgainstCondition(String ctypeCond, String jsonResponseString)
    {
        // Same condition format as the node evaluator: "type,prop=val1|val2,..." with every
        // property test required.
        boolean result = false;
        try
        {
            JSONObject json = new JSONObject(new JSONTokener(jsonResponseString));
            // The task-instances response wraps the task in "data"; unwrapped responses are read
            // as they are.
            if(json.has("data")) json = json.getJSONObject("data");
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
        if(getLogger().isDebugEnabled()) getLogger().debug("Checking for Prop: " + tickConds);
        Object propsObj = json.get(JSON_PROP);
        if(! (propsObj instanceof JSONObject) ) return false;
        JSONObject propsArray = (JSONObject) propsObj;
        StringTokenizer st = new StringTokenizer(tickConds, "=", false);
        if(!st.hasMoreTokens()) return false;
        // Property keys in the task response use '_' where the condition uses ':', so "bpm:status"
        // is looked up as "bpm_status".
        String s = st.nextToken().replace(":", "_");
        if(getLogger().isTraceEnabled()) getLogger().trace("Checking for Prop: " + s);
        if(! propsArray.has(s)) return false;
        Object value = propsArray.get(s);
        if(getLogger().isTraceEnabled()) getLogger().trace("found Prop: " + value);
        // Without "=value" only the presence of the property is required.
        if( ! st.hasMoreTokens() ) return true;
        final String valCond = st.nextToken();
        return checkValue(value, valCond);
    }
    /**
     * Checks for value of property.
     * @param value the value of the property as String or JSONObject.
     * @param valCond the condition to check for as String, or '|' delimited String.
     */
    private boolean checkValue(Object value, String valCond) 
    {
        // value is dereferenced here, so a JSON null must arrive as a non-null object for this to
        // log.
        if(getLogger().isTraceEnabled()) getLogger().trace("Checking for Value: " + valCond + " - value: " + value.toString()); 
        // With '|' present, any listed alternative matches.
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
     * @param condition The String to check for type.
     * @param json The task data from the callService invocation
     * @throws JSONException 
     */
    private boolean checkType(final String condition, final JSONObject json) throws JSONException
    {
        if(getLogger().isTraceEnabled()) getLogger().trace("Checking for Type: " + condition);
        // Only definition.type.name is read; a missing level yields false and a wrong field type
        // throws JSONException.
        String type = "";
        // task-instances API format: definition.type.name
        if(json.has("definition"))
        {
            JSONObject defObj = json.getJSONObject("definition");
            if(defObj.has("type")) { JSONObject typeObj = defObj.getJSONObject("type");
            if(typeObj.has("name")) { type = typeObj.getString("name");
            return condition.equals(type);} }
        }
        return false;
    }
    
}
