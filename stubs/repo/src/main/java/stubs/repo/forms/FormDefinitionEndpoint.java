// Stand-in for the repository host: POST /api/formdefinitions answers the fields, values and constraints of an item's form.
package stubs.repo.forms;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormException;
import org.alfresco.repo.forms.Item;
import org.alfresco.service.namespace.NamespaceService;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

import stubs.repo.web.HostEndpoint;
import stubs.repo.web.HttpWebScriptRequest;

/**
 * Body: {itemKind, itemId, fields?, force?, formId?, destination?}. formId and destination go
 * into the context the form filters are given.
 */
public class FormDefinitionEndpoint implements HostEndpoint {

    private static final String[] CONTEXT_KEYS = { "formId", "destination" };

    private FormServiceImpl formService;
    private NamespaceService namespaceService;

    public void setFormService(FormServiceImpl formService) {
        this.formService = formService;
    }

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    public String getMethod() {
        return "POST";
    }

    public String getUrl() {
        return "/api/formdefinitions";
    }

    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        JSONObject json = new JSONObject(req.getContent().getContent());
        String itemKind = json.optString("itemKind", "");
        String itemId = json.optString("itemId", "");
        if (itemKind.isEmpty() || itemId.isEmpty()) {
            throw new WebScriptException(Status.STATUS_BAD_REQUEST, "itemKind and itemId are required");
        }
        Map<String, Object> context = new HashMap<String, Object>();
        for (String key : CONTEXT_KEYS) {
            if (json.has(key)) {
                context.put(key, json.getString(key));
            }
        }
        Form form;
        try {
            form = formService.getForm(new Item(itemKind, itemId), FormJson.strings(json.optJSONArray("fields")),
                    FormJson.strings(json.optJSONArray("force")), context);
        } catch (FormException e) {
            throw new WebScriptException(Status.STATUS_BAD_REQUEST, e.getMessage(), e);
        }
        return FormJson.form(form, namespaceService);
    }
}
