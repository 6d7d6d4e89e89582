// Stand-in for the web-UI host: applies when the item (a type name, as in a create form) is the condition.
package org.alfresco.web.config.forms;

import org.springframework.extensions.config.evaluator.Evaluator;

public class ModelTypeEvaluator implements Evaluator
{
    public boolean applies(Object obj, String condition)
    {
        return obj instanceof String && obj.equals(condition);
    }
}
