/*
 * Handles a web script request for one repository node. It ends the confirm-outcome tasks of the
 * workflow whose id is stored on that node. Unless the endwf template variable is "true", it also
 * moves the node's review status from approved-with-comments to approved and removes its reviewed
 * aspect, provided the node's type names a status property. executeImpl builds the NodeRef from
 * the URL template variables and sets the order of calls. endConfirmTasks and changeStatus share
 * only the injected services, which Spring sets through the setters and afterPropertiesSet checks.
 */
package no.quanolia.alfresco.repo.webscripts.workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class SetApprovedStatus extends DeclarativeWebScript implements InitializingBean
{
    private static final Logger LOGGER = Logger.getLogger(SetApprovedStatus.class);
    /**
     * Collaborators are set once by Spring; request data lives only in locals, never in fields.
     */
    private DictionaryService dictionaryService;
    private WorkflowService workflowService;
    private NodeService nodeService;
    private NamespaceService namespaceService;
    private LyseWorkflowService lyseWorkflowService;

    @Override
    public Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        // Nothing is ever put into this map, so the response model is always empty and the call's
        // only effect is on the repository.
        Map<String, Object> result = new HashMap<String, Object>(1);
        Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
        String storeType = templateVars.get("store_type");
        String storeId = templateVars.get("store_id");
        String nodeId = templateVars.get("id");
        String endWfParam = templateVars.get("endwf");
        // A missing endwf, or any value other than "true" in any letter case, leaves endWf false
        // and takes the full path below.
        Boolean endWf = false;
        if(StringUtils.isNotEmpty(endWfParam))
        {
            endWf = StringUtils.equalsIgnoreCase(endWfParam, "true");
        }
        
        // Boolean.valueOf gives true only for "true" in any letter case; a missing parameter
        // (null) gives false.
        Boolean uploadNewRevision = Boolean.valueOf(req.getParameter("uploadNewRevision"));
        
        NodeRef nodeRef = new NodeRef(storeType, storeId, nodeId);
        // The workflow id is a property of the node itself; when it is null or empty no tasks are
        // touched, but changeStatus still runs on the non-endwf path.
        String workflowId = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        // With endwf=true only the tasks are ended; the status and the reviewed aspect stay as
        // they are.
        if(endWf)
        {
            if(StringUtils.isNotEmpty(workflowId))
            {
                endConfirmTasks(workflowId);
            }
        }
        else
        {
            if(StringUtils.isNotEmpty(workflowId))
            {
                endConfirmTasks(workflowId);
            }
            
            changeStatus(nodeRef, uploadNewRevision);
            
            // endConfirmTasks queries the process afresh, so this second pass ends any confirm
            // task present at this point, including one the first query did not return.
            if(StringUtils.isNotEmpty(workflowId))
            {
                endConfirmTasks(workflowId);
            }
        }
        
        return result;
    }
    
    /**
     * Task names are compared in prefix:localName form built through namespaceService against six
     * confirm task types. Tasks of any other type in the process are left running.
     */
    public void endConfirmTasks(String workflowId)
    {
        WorkflowTaskQuery query = new WorkflowTaskQuery();
        query.setProcessId(workflowId);
        List<WorkflowTask> tasks = workflowService.queryTasks(query, false);
        for (final WorkflowTask task : tasks) {
            if(LyseWorkflowModel.TASK_CDL_CONFIRM_OUTCOME.toPrefixString(namespaceService).equals(task.getName()) ||
                    LyseWorkflowModel.TASK_ENG_CONFIRM_OUTCOME_USER_TASK.toPrefixString(namespaceService).equals(task.getName()) ||
                    LyseWorkflowModel.TASK_COMPANY_DOCUMENT_CONFIRM_OUTCOME.toPrefixString(namespaceService).equals(task.getName()) ||
                    LyseWorkflowModel.TASK_CIVIL_CDL_CONFIRM_OUTCOME.toPrefixString(namespaceService).equals(task.getName()) ||
                    LyseWorkflowModel.TASK_ENG_CONFIRM_IFC_USER_TASK.toPrefixString(namespaceService).equals(task.getName()) ||
                    LyseWorkflowModel.TASK_CONTRACT_CONFIRM_OUTCOME.toPrefixString(namespaceService).equals(task.getName()))
            {
                // The end runs as the system user, so the caller needs no rights on the task; the
                // null transition makes the task leave by its default transition.
                AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>()
                {
                    @Override
                    public Void doWork() throws Exception
                    {
                        workflowService.endTask(task.getId(), null);
                        return null;
                    }
                });
                
            }
        }
    }
    
    /**
     * The real status property is not fixed in code. Its name is the default value of
     * PROP_STATUS_PROPERTY_NAME in the node's type definition, parsed as a full
     * {namespace}localName QName. Types without that property, or with a blank default, are left
     * unchanged.
     */
    public void changeStatus(NodeRef nodeRef, Boolean uploadNewRevision)
    {        
        QName type = nodeService.getType(nodeRef);
        TypeDefinition typeDefinition = dictionaryService.getType(type);
        PropertyDefinition statusNamePropDef = typeDefinition.getProperties().get(LyseDatalistModel.PROP_STATUS_PROPERTY_NAME);
        if (statusNamePropDef != null && statusNamePropDef.getName() != null)
        {
            String reviewStatusName = statusNamePropDef.getDefaultValue();
            if (StringUtils.isNotBlank(reviewStatusName))
            {
                QName statusQName = QName.createQName(statusNamePropDef.getDefaultValue().trim());
                String status = nodeService.getProperty(nodeRef, statusQName).toString();
                
                // Only approved-with-comments is promoted to approved; any other status value is
                // kept as it is.
                if(LyseModel.CdlReviewStatus.APPROVED_WITH_COMMENTS.getValue().equals(status))
                {
                    nodeService.setProperty(nodeRef, statusQName, LyseModel.CdlReviewStatus.APPROVED.getValue());
                }
                
                // The reviewed aspect is removed whatever the status was, as long as a status
                // property name was found above.
                if(nodeService.hasAspect(nodeRef, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED))
                {
                    nodeService.removeAspect(nodeRef, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED);
                }
                
            }
        }
    }
    
    /**
     * Spring calls this after the setters; a missing service fails the bean at startup instead of
     * raising a NullPointerException during a request.
     */
    @Override
    public void afterPropertiesSet() throws Exception
    {
        Assert.notNull(dictionaryService);
        Assert.notNull(workflowService);
        Assert.notNull(nodeService);
        Assert.notNull(namespaceService);
        Assert.notNull(lyseWorkflowService);
    }

    /**
     * Setters are called by Spring during wiring, before afterPropertiesSet checks them.
     */
    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }
    
    public void setDictionaryService(DictionaryService dictionaryService) {
        this.dictionaryService = dictionaryService;
    }
    
    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService) {
        this.lyseWorkflowService = lyseWorkflowService;
    }
}
