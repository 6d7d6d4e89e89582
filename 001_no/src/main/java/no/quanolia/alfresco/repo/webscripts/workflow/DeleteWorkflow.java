/*
 * Deletes the workflow named by the "workflowId" URL template variable. When a "nodeRef" parameter
 * is also given, it resets that node's status property to its dictionary default. The node's type
 * must define the status-property-name property, whose default value holds the name of the actual
 * status property. That name is parsed as a QName, and the named property's own default is written
 * to the node. No model is built, and the method returns null.
 */
package no.quanolia.alfresco.repo.webscripts.workflow;

import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class DeleteWorkflow extends DeclarativeWebScript {
    private static final Logger logger = Logger.getLogger(DeleteWorkflow.class);

    /**
     * Package-private and injected through the setters above and below.
     */
    WorkflowService workflowService;
    NodeService nodeService;
    DictionaryService dictionaryService;

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    public void setDictionaryService(DictionaryService dictionaryService) {
        this.dictionaryService = dictionaryService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    @Override
    public Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
        String workflowId = templateVars.get("workflowId");

        // Stops with an error before anything is deleted when the template variable is absent or
        // empty.
        if(workflowId == null || workflowId.isEmpty()) {
            throw new AlfrescoRuntimeException("WorkflowId not set or empty");
        }

        // Runs whether or not a nodeRef is supplied; the reset below is optional.
        workflowService.deleteWorkflow(workflowId);


        // reset status to default if exists
        String stringNodeRef = req.getParameter("nodeRef");
        // A blank or missing nodeRef ends the request right after the deletion.
        if(StringUtils.isNotBlank(stringNodeRef)) {
            NodeRef nodeRef = new NodeRef(stringNodeRef);

            QName type = nodeService.getType(nodeRef);

            TypeDefinition typeDefinition = dictionaryService.getType(type);

            // A type without this property definition skips the reset without logging.
            PropertyDefinition reviewStatusNamePropDef = typeDefinition.getProperties().get(LyseDatalistModel.PROP_STATUS_PROPERTY_NAME);
            if(reviewStatusNamePropDef != null && reviewStatusNamePropDef.getName() != null) {
                // This default is itself a property name as text, for example "{ns}status", not a
                // status value.
                String reviewStatusName = reviewStatusNamePropDef.getDefaultValue();
                if(StringUtils.isNotBlank(reviewStatusName)){
                    // Trimmed so whitespace around the name in the model's default does not become
                    // part of the QName.
                    QName reviewStatusQName = QName.createQName(reviewStatusNamePropDef.getDefaultValue().trim());

                    PropertyDefinition reviewStatusPropDef = dictionaryService.getProperty(reviewStatusQName);

                    // Sets the named property to its own dictionary default, which resets the
                    // status.
                    nodeService.setProperty(nodeRef, reviewStatusQName, reviewStatusPropDef.getDefaultValue());

                }else{
                    // Reached when the name property declares no usable default; the logged name
                    // is then blank or null.
                    logger.warn("There is no default value declared for "+ reviewStatusName +" in the dictionary, will not reset property.");
                }
            }
        }
        return null;
    }
}
