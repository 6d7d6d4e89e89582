// Stand-in for the web-UI host: a document-library action evaluator, given the node's JSON record.
package org.alfresco.web.evaluator;

import org.json.simple.JSONObject;

public abstract class BaseEvaluator
{
    /**
     * @param jsonObject the document-library record, with "node" holding "nodeRef" and "type"
     */
    public abstract boolean evaluate(JSONObject jsonObject);
}
