/*
 * After a workflow task form is saved, copies four submitted safe work permit fields onto the data
 * list item related to the task: risk level, work activity lead, lead phone and conditions. It
 * acts only for the review request user task definition, for tasks in the IN_PROGRESS state, and
 * for related nodes of the safe work permit type. Both services come from setters and are asserted
 * non-null in afterPropertiesSet. The other phases do nothing.
 */
package no.quanolia.alfresco.repo.form.filter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.processor.AbstractFilter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class SaveDraftSafeWorkPermitFilter extends AbstractFilter<WorkflowTask, WorkflowTask> implements InitializingBean {
    private static final Logger LOGGER = Logger.getLogger(SaveDraftSafeWorkPermitFilter.class);

    private NodeService nodeService;
    private NamespaceService namespaceService;

    private final String IN_PROGRESS = "IN_PROGRESS";

    @Override
    public void beforeGenerate(WorkflowTask item, List<String> fields, List<String> forcedFields, Form form, Map<String, Object> context) {
    }

    @Override
    public void afterGenerate(WorkflowTask item, List<String> fields, List<String> forcedFields, Form form, Map<String, Object> context) {
    }

    @Override
    public void beforePersist(WorkflowTask item, FormData data) {
    }

    @Override
    public void afterPersist(WorkflowTask item, FormData data, WorkflowTask persistedObject) {
        // The task definition id is compared with the task type's prefixed string form, so the
        // namespace service must resolve that prefix.
        if (!LyseWorkflowModel.TASK_SAFE_WORK_PERMIT_REVIEW_REQUEST_USER_TASK.toPrefixString(namespaceService)
                .equals(item.getDefinition().getId())) return;

        // The state is compared by enum name, so any task not in IN_PROGRESS is skipped.
        if (!StringUtils.equals(item.getState().name(), IN_PROGRESS)) return;

        Map<QName, Serializable> taskProperties = item.getProperties();

        if (taskProperties.containsKey(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM.toPrefixString(namespaceService)))
            return;

        // The related item is read under the association QName, and a missing entry ends the
        // method on the next check.
        NodeRef datalistItem = (NodeRef) taskProperties.get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

        if (datalistItem == null) return;

        if (LOGGER.isDebugEnabled()) LOGGER.debug("Updating SafeWorkPermit datalist item: " + datalistItem.toString() + " properties by form filter.");

        QName type = nodeService.getType(datalistItem);
        // The node type must equal the safe work permit type exactly, so subtypes are skipped.
        if (!LyseDatalistModel.TYPE_MCC_SAFE_WORK_PERMIT.equals(type)) return;

        //Risk level
        String riskProperty = "prop_" + LyseModel.PROP_SWP_RISK_LEVEL.toPrefixString(namespaceService)
                .replace(":", "_");
        // Each form key is "prop_" plus the property's prefixed name with ':' replaced by '_', so
        // "p:name" becomes "prop_p_name".
        FormData.FieldData riskField = data.getFieldData(riskProperty);

        // Only fields present in the submitted data are written, and an absent field leaves the
        // node's property as it was. The value is cast to String.
        if (riskField != null) nodeService.setProperty(datalistItem, LyseModel.PROP_SWP_RISK_LEVEL, (String)riskField.getValue());


        //Work activity lead
        String leadProperty = "prop_" + LyseModel.PROP_SWP_WORK_ACTIVITY_LEAD.toPrefixString(namespaceService)
                .replace(":", "_");
        FormData.FieldData leadField = data.getFieldData(leadProperty);

        if (leadField != null) nodeService.setProperty(datalistItem, LyseModel.PROP_SWP_WORK_ACTIVITY_LEAD, (String)leadField.getValue());


        //Work activity lead phone
        String phoneProperty = "prop_" + LyseModel.PROP_SWP_WORK_ACTIVITY_LEAD_PHONE.toPrefixString(namespaceService)
                .replace(":", "_");
        FormData.FieldData phoneField = data.getFieldData(phoneProperty);

        if (phoneField != null) nodeService.setProperty(datalistItem, LyseModel.PROP_SWP_WORK_ACTIVITY_LEAD_PHONE, (String)phoneField.getValue());

        //Conditions
        String conditionProperty = "prop_" + LyseModel.PROP_SWP_CONDITIONS.toPrefixString(namespaceService).replace(":", "_");
        FormData.FieldData conditionField = data.getFieldData(conditionProperty);

        if (conditionField != null) nodeService.setProperty(datalistItem, LyseModel.PROP_SWP_CONDITIONS, (String)conditionField.getValue());
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Fails bean startup when either service is missing, instead of failing on the first saved
        // task.
        Assert.notNull(nodeService, "You need to provide nodeService!");
        Assert.notNull(namespaceService, "You need to provide namespaceService!");
    }

    /******************** setters ************************/
    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }
    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }
}
