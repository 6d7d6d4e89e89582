// Stand-in for the repository host: stores an ActivitiScriptNode workflow variable as its node reference.
package stubs.repo.workflow;

import org.activiti.engine.impl.variable.ValueFields;
import org.activiti.engine.impl.variable.VariableType;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;

public class ScriptNodeVariableType implements VariableType {

    private final WorkflowBeans beans;

    public ScriptNodeVariableType(WorkflowBeans beans) {
        this.beans = beans;
    }

    @Override
    public String getTypeName() {
        return "alfrescoScriptNode";
    }

    @Override
    public boolean isCachable() {
        return true;
    }

    @Override
    public boolean isAbleToStore(Object value) {
        return value instanceof ActivitiScriptNode;
    }

    @Override
    public void setValue(Object value, ValueFields valueFields) {
        valueFields.setTextValue(value == null ? null : ((ActivitiScriptNode) value).getNodeRef().toString());
    }

    @Override
    public Object getValue(ValueFields valueFields) {
        String text = valueFields.getTextValue();
        return text == null ? null : new ActivitiScriptNode(new NodeRef(text), beans.getServiceRegistry());
    }
}
