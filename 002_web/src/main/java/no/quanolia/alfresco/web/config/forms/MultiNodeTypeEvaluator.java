package no.quanolia.alfresco.web.config.forms;

import java.util.StringTokenizer;

import org.alfresco.web.config.forms.NodeTypeEvaluator;

/**
 * Same as underlying class but with com seperate list of node types, but not more than one aspect:
 * 
 * @see {@code NodeTypeEvaluator}
 */
public class MultiNodeTypeEvaluator extends NodeTypeEvaluator
{
    /**
     * Same as underlying class but with com seperate list of node types, but not more than one aspect:
     * 
     * @see {@code NodeTypeEvaluator}
     */
    @Override
    public boolean applies(Object obj, String condition)
    {
        boolean result = false;
        // Each comma separated token goes to the base evaluator on its own, so one token cannot
        // hold a list; the first match wins.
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
