// Stand-in for the web-UI host: the form web script's model building from config and the repository's form definition.
package org.alfresco.web.scripts.forms;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.web.config.forms.FormConfigElement;
import org.alfresco.web.config.forms.Mode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.extensions.config.ConfigService;
import org.springframework.extensions.surf.RequestContext;
import org.springframework.extensions.surf.ServletUtil;
import org.springframework.extensions.surf.exception.ConnectorServiceException;
import org.springframework.extensions.surf.support.ThreadLocalRequestContext;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.extensions.webscripts.connector.Response;

public class FormUIGet extends DeclarativeWebScript
{
    protected ConfigService configService;

    public void setConfigService(ConfigService configService)
    {
        this.configService = configService;
    }

    /** The field ids the form shows in the mode; null when the form lists none (all fields). */
    protected List<String> getVisibleFields(Mode mode, FormConfigElement formConfig)
    {
        return formConfig.getVisibleFieldNames(mode);
    }

    /**
     * Asks the repository's form service for the definition of the item's fields:
     * POST /api/formdefinitions {"itemKind", "itemId", "fields"}.
     */
    protected Response retrieveFormDefinition(String itemKind, String itemId, List<String> visibleFields,
            FormConfigElement formConfig)
    {
        RequestContext context = ThreadLocalRequestContext.getRequestContext();
        JSONObject body = new JSONObject();
        body.put("itemKind", itemKind);
        body.put("itemId", itemId);
        if (visibleFields != null)
        {
            body.put("fields", new JSONArray(visibleFields));
        }
        try
        {
            return context.getServiceRegistry().getConnectorService()
                    .getConnector("alfresco", context.getUserId(), ServletUtil.getSession())
                    .call("POST", "/api/formdefinitions", body.toString());
        }
        catch (ConnectorServiceException e)
        {
            throw new WebScriptException(Status.STATUS_INTERNAL_SERVER_ERROR, "Form service unreachable", e);
        }
    }

    /**
     * The form model: "form" holds "mode" and "fields", the form's fields by id (config field id,
     * e.g. "cm:title"), each with the label and control the config gives, else the definition's.
     * A field whose definition has a LIST constraint gets its allowed values as the control's
     * "options" (with "optionSeparator" ",") unless the config sets them.
     */
    protected Map<String, Object> generateFormModel(WebScriptRequest request, Mode mode, Response formSvcResponse,
            FormConfigElement formConfig)
    {
        JSONArray definitions = new JSONObject(formSvcResponse.getText()).getJSONObject("data")
                .getJSONObject("definition").getJSONArray("fields");
        Map<String, Field> fields = new LinkedHashMap<String, Field>();
        for (int i = 0; i < definitions.length(); i++)
        {
            JSONObject definition = definitions.getJSONObject(i);
            String name = definition.getString("name");
            String id = fieldId(name);
            String label = formConfig.getLabel(id) != null ? formConfig.getLabel(id) : definition.optString("label", id);
            Map<String, String> params = new HashMap<String, String>(formConfig.getControlParams(id));
            JSONArray constraints = definition.optJSONArray("constraints");
            if (constraints != null && !params.containsKey("options"))
            {
                for (int j = 0; j < constraints.length(); j++)
                {
                    JSONObject constraint = constraints.getJSONObject(j);
                    if ("LIST".equals(constraint.optString("type")))
                    {
                        JSONArray allowed = constraint.getJSONObject("parameters").getJSONArray("allowedValues");
                        StringBuilder options = new StringBuilder();
                        for (int k = 0; k < allowed.length(); k++)
                        {
                            options.append(k > 0 ? "," : "").append(allowed.getString(k));
                        }
                        params.put("options", options.toString());
                        params.put("optionSeparator", ",");
                    }
                }
            }
            fields.put(id, new Field(name, label, new FieldControl(params)));
        }
        Map<String, Object> form = new HashMap<String, Object>();
        form.put("mode", mode.name().toLowerCase());
        form.put("fields", fields);
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("form", form);
        return model;
    }

    /** The config id of a definition field name: "prop_cm_title" and "assoc_cm_title" give "cm:title". */
    private static String fieldId(String name)
    {
        String qname = name.replaceFirst("^(prop|assoc)_", "");
        return qname.equals(name) ? name : qname.replaceFirst("_", ":");
    }

    /** A field of the form model. */
    public static class Field
    {
        private final String name;
        private final String label;
        private final FieldControl control;

        public Field(String name, String label, FieldControl control)
        {
            this.name = name;
            this.label = label;
            this.control = control;
        }

        public String getName()
        {
            return name;
        }

        public String getLabel()
        {
            return label;
        }

        public FieldControl getControl()
        {
            return control;
        }
    }

    /** The control that renders a field, with its parameters. */
    public static class FieldControl
    {
        private final Map<String, String> params;

        public FieldControl(Map<String, String> params)
        {
            this.params = params;
        }

        public Map<String, String> getParams()
        {
            return params;
        }
    }
}
