/*
 * A web script that sets a status value on one repository node and applies follow-up changes for
 * engineering items. The node comes from the store_type, store_id and id URL variables, and the
 * value comes from the statusValue parameter. After checking that the caller may write the node,
 * the request runs changeStatus as system. changeStatus looks up which property holds the status
 * through the node type's dictionary definition and writes the value there. For nodes with the
 * engineering aspect, it also clears and cancels the recorded workflow when the status is IFC,
 * then removes the exclude-from-query-list aspect and resets construction permissions.
 */
package no.quanolia.alfresco.repo.webscripts.workflow;

import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class SetStatus extends DeclarativeWebScript implements InitializingBean
{
    private static final Logger LOGGER = Logger.getLogger(SetStatus.class);
    private DictionaryService dictionaryService;
    private NodeService nodeService;
    private ProjectService projectService;
    private LyseWorkflowService lyseWorkflowService;
    private PermissionService permissionService;

    @Override
    public Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        // Nothing is ever put into this map, so the response model is always empty.
        Map<String, Object> result = new HashMap<String, Object>(1);
        Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
        String storeType = templateVars.get("store_type");
        String storeId = templateVars.get("store_id");
        String nodeId = templateVars.get("id");
        // The parameter is not checked, so a missing or blank value is passed on and written as it
        // is.
        String statusValue = req.getParameter("statusValue");
        
        NodeRef nodeRef = new NodeRef(storeType, storeId, nodeId);
        // The status is changed as system, so the calling user must be allowed to write the node.
        if (permissionService.hasPermission(nodeRef, PermissionService.WRITE) != AccessStatus.ALLOWED) {
            throw new WebScriptException(403, "Permission denied!");
        }
        
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>()
        {
            @Override
            public Void doWork() throws Exception
            {
                changeStatus(nodeRef, statusValue);
                
                // The work has no result of its own, so it returns null.
                return null;
            }
        });

        return result;
    }
    
    /**
     * Can also be called directly, and then it runs as whoever calls it. The status property is
     * found indirectly: the node's type defines PROP_STATUS_PROPERTY_NAME, whose default value is
     * a QName string naming the real status property. So a type whose default is "{ns}myStatus"
     * gets statusValue written to myStatus.
     */
    public void changeStatus(NodeRef nodeRef, String statusValue)
    {        
        QName type = nodeService.getType(nodeRef);
        TypeDefinition typeDefinition = dictionaryService.getType(type);
        PropertyDefinition statusNamePropDef = typeDefinition.getProperties().get(LyseDatalistModel.PROP_STATUS_PROPERTY_NAME);
        // Types that lack the lookup property skip the write but still get the engineering-aspect
        // handling below.
        if (statusNamePropDef != null && statusNamePropDef.getName() != null)
        {
            String reviewStatusName = statusNamePropDef.getDefaultValue();
            // A blank or missing default also skips the write.
            if (StringUtils.isNotBlank(reviewStatusName))
            {
                // Leading and trailing spaces are trimmed so the QName string parses cleanly.
                QName statusQName = QName.createQName(statusNamePropDef.getDefaultValue().trim());
                nodeService.setProperty(nodeRef, statusQName, statusValue);
            }
        }
        
        if(nodeService.hasAspect(nodeRef, LyseModel.ASPECT_ENGINEERING_ASPECT))
        {
            if(LyseModel.CdlReviewStatus.IFC.getValue().equals(statusValue))
            {
                // The id is read before the property is cleared, so the workflow can still be
                // cancelled afterwards.
                String currentWorkflowId = (String)nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
                nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, null);
                
                // When this is reached from executeImpl it is already running as system, so this
                // wrapper matters only for direct callers.
                AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>()
                {
                    @Override
                    public Void doWork() throws Exception
                    {
                        // Cancellation is skipped if no workflow id was stored on the node.
                        if(currentWorkflowId != null)
                        {
                            lyseWorkflowService.cancelWorkflowForDatalistItem(currentWorkflowId);
                        }
                        
                        return null;
                    }
                });
            }
            
            
            // These two steps run for every engineering node, whatever the status value is.
            nodeService.removeAspect(nodeRef, LyseModel.ASPECT_EXCLUDE_FROM_QUERY_LIST);
            projectService.setConstructionPermissions(nodeRef);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // Spring calls this after the setters, so a bean missing any of the five services fails at
        // startup rather than on the first request.
        Assert.notNull(dictionaryService);
        Assert.notNull(nodeService);
        Assert.notNull(projectService);
        Assert.notNull(lyseWorkflowService);
        Assert.notNull(permissionService);
    }

    /**
     * The five setters are the Spring injection points that afterPropertiesSet checks.
     */
    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }
    
    public void setDictionaryService(DictionaryService dictionaryService) {
        this.dictionaryService = dictionaryService;
    }
    
    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService) {
        this.lyseWorkflowService = lyseWorkflowService;
    }

    public void setPermissionService(PermissionService permissionService) {
        this.permissionService = permissionService;
    }
}
