// Stand-in for the repository host: the script action, running a JavaScript file on the actioned node.
package stubs.repo.jscript;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.action.ParameterDefinitionImpl;
import org.alfresco.repo.action.executer.ActionExecuterAbstractBase;
import org.alfresco.repo.jscript.ScriptNode;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.ScriptService;

/**
 * Parameter script-ref: the node of the script file. The script runs with the script service's root
 * objects and document (the actioned node, unless it is a folder) and space (the folder: the actioned
 * folder, else the document's parent).
 */
public class ScriptActionExecuter extends ActionExecuterAbstractBase {

    public static final String PARAM_SCRIPTREF = "script-ref";

    private ServiceRegistry serviceRegistry;
    private ScriptService scriptService;

    public void setServiceRegistry(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    public void setScriptService(ScriptService scriptService) {
        this.scriptService = scriptService;
    }

    @Override
    protected void executeImpl(Action action, NodeRef actionedUponNodeRef) {
        NodeService nodeService = serviceRegistry.getNodeService();
        NodeRef scriptRef = (NodeRef) action.getParameterValue(PARAM_SCRIPTREF);
        if (scriptRef == null || !nodeService.exists(scriptRef)) {
            throw new AlfrescoRuntimeException("No script file " + scriptRef);
        }
        ContentReader reader = serviceRegistry.getContentService().getReader(scriptRef, ContentModel.PROP_CONTENT);
        // The model gets only document and space, with companyhome and person added by the script
        // service; Alfresco's script action builds the script service's default model, which also
        // holds userhome and the script node.
        Map<String, Object> model = new HashMap<String, Object>();
        if (actionedUponNodeRef != null) {
            NodeRef space = actionedUponNodeRef;
            if (!serviceRegistry.getDictionaryService().isSubClass(nodeService.getType(actionedUponNodeRef), ContentModel.TYPE_FOLDER)) {
                model.put("document", new ScriptNode(actionedUponNodeRef, serviceRegistry));
                space = nodeService.getPrimaryParent(actionedUponNodeRef).getParentRef();
            }
            model.put("space", new ScriptNode(space, serviceRegistry));
        }
        scriptService.executeScriptString(reader.getContentString(), model);
    }

    @Override
    protected void addParameterDefinitions(List<ParameterDefinition> paramList) {
        paramList.add(new ParameterDefinitionImpl(PARAM_SCRIPTREF, DataTypeDefinition.NODE_REF, true, getParamDisplayLabel(PARAM_SCRIPTREF)));
    }
}
