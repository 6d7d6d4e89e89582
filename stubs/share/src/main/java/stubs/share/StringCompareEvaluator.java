// Stand-in for the web-UI host: applies when the object is the condition string (e.g. "DocLibActions").
package stubs.share;

import org.springframework.extensions.config.evaluator.Evaluator;

public class StringCompareEvaluator implements Evaluator
{
    public boolean applies(Object obj, String condition)
    {
        return condition != null && condition.equals(obj);
    }
}
