package no.quanolia.alfresco.web.config.forms;

import java.util.StringTokenizer;

import org.alfresco.web.config.forms.ModelTypeEvaluator;

/**
 * Same as underlying class but with com seperate list of model types:
 * 
 * @see {@code ModelTypeEvaluator}
 */
public class MultiModelTypeEvaluator extends ModelTypeEvaluator
{
    /**
     * Same as underlying class but with com seperate list of model types:
     * 
     * @see {@code ModelTypeEvaluator}
     */
    @Override
    public boolean applies(Object obj, String condition)
    {
        boolean result = false;
        // Each comma separated type is tried on its own; the first match wins, and an empty
        // condition gives false.
        StringTokenizer st = new StringTokenizer(condition, ",", false);
        while (st.hasMoreTokens())
        {
            String s = st.nextToken();
            result = super.applies(obj, s);
            if(result) return true;
        }
        return result;
    }

}
