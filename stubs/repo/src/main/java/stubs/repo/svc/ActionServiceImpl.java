// Stand-in for the repository host: creates actions and runs them with the executer bean named like the action.
package stubs.repo.svc;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.action.ActionImpl;
import org.alfresco.repo.action.executer.ActionExecuter;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ActionService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.util.GUID;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ActionServiceImpl implements ActionService, ApplicationContextAware {

    private static final Log LOGGER = LogFactory.getLog(ActionServiceImpl.class);

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public Action createAction(String name) {
        return createAction(name, null);
    }

    @Override
    public Action createAction(String name, Map<String, Serializable> params) {
        getExecuter(name);
        return new ActionImpl(null, GUID.generate(), name, params);
    }

    @Override
    public void executeAction(Action action, NodeRef actionedUponNodeRef) {
        executeAction(action, actionedUponNodeRef, true, false);
    }

    @Override
    public void executeAction(Action action, NodeRef actionedUponNodeRef, boolean checkConditions) {
        executeAction(action, actionedUponNodeRef, checkConditions, false);
    }

    /** Runs the action at once in the caller's thread and security context; the stand-in has no action conditions. */
    @Override
    public void executeAction(Action action, NodeRef actionedUponNodeRef, boolean checkConditions, boolean executeAsynchronously) {
        ActionExecuter executer = getExecuter(action.getActionDefinitionName());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Executing " + action + " on " + actionedUponNodeRef);
        }
        // The executeAsynchronously flag is ignored. Alfresco hands such an action to an
        // asynchronous queue, but here it always runs before this method returns.
        executer.execute(action, actionedUponNodeRef);
    }

    private ActionExecuter getExecuter(String name) {
        try {
            return applicationContext.getBean(name, ActionExecuter.class);
        } catch (BeansException e) {
            throw new AlfrescoRuntimeException("No action executer named " + name, e);
        }
    }
}
