// Stand-in for the repository host: base of an action executer, named by its bean name.
package org.alfresco.repo.action.executer;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.springframework.beans.factory.BeanNameAware;

public abstract class ActionExecuterAbstractBase implements ActionExecuter, BeanNameAware {

    private String name;

    @Override
    public void setBeanName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<ParameterDefinition> getParameterDefinitions() {
        List<ParameterDefinition> paramList = new ArrayList<ParameterDefinition>();
        addParameterDefinitions(paramList);
        return paramList;
    }

    /** The label of a parameter; the stand-in has no message bundles, so it is the parameter name. */
    protected String getParamDisplayLabel(String paramName) {
        return paramName;
    }

    @Override
    public void execute(Action action, NodeRef actionedUponNodeRef) {
        // Runs executeImpl directly, without the checks of mandatory parameters and node type that
        // Alfresco's base makes first.
        executeImpl(action, actionedUponNodeRef);
    }

    protected abstract void executeImpl(Action action, NodeRef actionedUponNodeRef);

    protected abstract void addParameterDefinitions(List<ParameterDefinition> paramList);
}
