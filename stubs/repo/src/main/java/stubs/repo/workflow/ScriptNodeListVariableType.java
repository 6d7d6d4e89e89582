// Stand-in for the repository host: stores an ActivitiScriptNodeList workflow variable as its node references.
package stubs.repo.workflow;

import org.activiti.engine.impl.variable.ValueFields;
import org.activiti.engine.impl.variable.VariableType;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;

/** The node references are kept comma-separated in the variable's text. */
public class ScriptNodeListVariableType implements VariableType {

    private final WorkflowBeans beans;

    public ScriptNodeListVariableType(WorkflowBeans beans) {
        this.beans = beans;
    }

    @Override
    public String getTypeName() {
        return "alfrescoScriptNodeList";
    }

    @Override
    public boolean isCachable() {
        return false;
    }

    @Override
    public boolean isAbleToStore(Object value) {
        return value instanceof ActivitiScriptNodeList;
    }

    @Override
    public void setValue(Object value, ValueFields valueFields) {
        if (value == null) {
            valueFields.setTextValue(null);
            return;
        }
        StringBuilder text = new StringBuilder();
        for (ActivitiScriptNode node : (ActivitiScriptNodeList) value) {
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(node.getNodeRef());
        }
        valueFields.setTextValue(text.toString());
    }

    @Override
    public Object getValue(ValueFields valueFields) {
        ActivitiScriptNodeList list = new ActivitiScriptNodeList();
        String text = valueFields.getTextValue();
        if (text != null && !text.isEmpty()) {
            for (String nodeRef : text.split(",")) {
                list.add(new ActivitiScriptNode(new NodeRef(nodeRef), beans.getServiceRegistry()));
            }
        }
        return list;
    }
}
