// Stand-in for the repository host: what persisting an action form gives: the action and its result.
package org.alfresco.repo.forms.processor.action;

import org.alfresco.service.cmr.action.Action;

public class ActionFormResult {

    private final Action processedAction;
    private final Object result;

    public ActionFormResult(Action processedAction, Object result) {
        this.processedAction = processedAction;
        this.result = result;
    }

    public Action getProcessedAction() {
        return processedAction;
    }

    public Object getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "ActionFormResult[" + processedAction + "] " + result;
    }
}
