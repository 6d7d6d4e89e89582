package no.quanolia.alfresco.web.config.forms;

import java.util.StringTokenizer;

import org.alfresco.web.config.forms.TaskTypeEvaluator;

/**
 * Same as underlying class but with com seperate list of task types:
 * 
 * @see {@link TaskTypeEvaluator}
 */
public class MultiTaskTypeEvaluator extends TaskTypeEvaluator
{
    /**
     * Same as underlying class but with com seperate list of task types:
     * 
     * @see {@link TaskTypeEvaluator}
     */
    @Override
    public boolean applies(Object obj, String condition)
    {
        boolean result = false;
        // Each token is a separate task type, each one costing a service call until one matches.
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
