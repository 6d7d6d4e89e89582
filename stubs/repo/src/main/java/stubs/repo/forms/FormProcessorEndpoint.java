// Stand-in for the repository host: POST /api/{item_kind}/{item_id}/formprocessor persists a form through the form processor of the item.
package stubs.repo.forms;

import java.util.Map;

import org.alfresco.repo.forms.FormException;
import org.alfresco.repo.forms.Item;
import org.alfresco.repo.forms.processor.action.ActionFormResult;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

import stubs.repo.web.HostEndpoint;
import stubs.repo.web.HttpWebScriptRequest;

/**
 * The body's fields are the form data (prop_pfx_name, assoc_pfx_name_added/_removed,
 * alf_destination, prop_transitions ...). The item id is the URL's item_id, or for nodes
 * store_type/store_id/id. The answer names what was persisted: the node, the task id, the
 * workflow instance id or the action id.
 */
public class FormProcessorEndpoint implements HostEndpoint {

    private FormServiceImpl formService;
    private String url = "/api/{item_kind}/{item_id}/formprocessor";

    public void setFormService(FormServiceImpl formService) {
        this.formService = formService;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return "POST";
    }

    public String getUrl() {
        return url;
    }

    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        Map<String, String> vars = req.getServiceMatch().getTemplateVars();
        String itemId = vars.containsKey("item_id") ? vars.get("item_id")
                : vars.get("store_type") + "/" + vars.get("store_id") + "/" + vars.get("id");
        Item item = new Item(vars.get("item_kind"), itemId);
        String content = req.getContent().getContent();
        JSONObject json = new JSONObject(content == null || content.isEmpty() ? "{}" : content);
        Object persisted;
        try {
            persisted = formService.saveForm(item, FormJson.formData(json));
        } catch (FormException e) {
            throw new WebScriptException(Status.STATUS_BAD_REQUEST, e.getMessage(), e);
        }
        JSONObject answer = new JSONObject();
        answer.put("persistedObject", describe(persisted));
        answer.put("message", "Successfully persisted form for item " + item);
        return answer;
    }

    private static Object describe(Object persisted) {
        if (persisted == null) {
            return JSONObject.NULL;
        }
        if (persisted instanceof WorkflowTask) {
            return ((WorkflowTask) persisted).getId();
        }
        if (persisted instanceof WorkflowInstance) {
            return ((WorkflowInstance) persisted).getId();
        }
        if (persisted instanceof ActionFormResult) {
            return ((ActionFormResult) persisted).getProcessedAction().getId();
        }
        return persisted.toString();
    }
}
