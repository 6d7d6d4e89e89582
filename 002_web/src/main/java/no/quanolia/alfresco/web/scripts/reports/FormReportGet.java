/*
 * Builds a web-script model that lists, for each item id taken from the request's query string,
 * the fields of two named report forms. executeImpl parses the ids and calls generateReportModel
 * once for each form. That method resolves the form config through getReportFormConfig, fetches
 * the definition with the inherited retrieveFormDefinition and generateFormModel, then flattens
 * each field to a label, a name and an optional list of allowed values. The returned map has a
 * single "result" entry, keyed by item id.
 */
package no.quanolia.alfresco.web.scripts.reports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.web.config.forms.FormConfigElement;
import org.alfresco.web.config.forms.FormsConfigElement;
import org.alfresco.web.config.forms.Mode;
import org.alfresco.web.scripts.forms.FormUIGet;
import org.springframework.extensions.config.Config;
import org.springframework.extensions.config.ConfigElement;
import org.springframework.extensions.surf.RequestContext;
import org.springframework.extensions.surf.support.ThreadLocalRequestContext;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.ConfigModel;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.extensions.webscripts.connector.Response;

public class FormReportGet extends FormUIGet
{
    /**
     * Item kind sent to the form service, so every id is looked up as a type name.
     */
    protected String ITEM_KIND  = "type";
    protected String FORM_OVERDUE = "report-overdue";
    protected String FORM_STATUS = "report-status";

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache)
    {
    	List<String> items = new ArrayList<String>();
    	String query = req.getQueryString();
    	// The value of every parameter is taken whatever its name, so "a=cm:content&b=my:doc"
    	// yields cm:content and my:doc. A pair with no value, such as "a=", splits to ["a"] and is
    	// skipped, while "a==b" gives an empty second part that is kept.
    	String [] params = query.split("&");
    	for (String param : params) {
    		String [] parts = param.split("=");
    		if (parts.length > 1) {
    			items.add(parts[1]);
    		}
    	}
        Map<String, Object> itemResult = null;
        Map<String, Object> combined = new HashMap<String, Object>();
        
        Map<String, Object> result = new HashMap<String, Object>();
        

        // An id that appears twice in the query maps to the same key, so the later pass replaces
        // the earlier entry.
        for (String itemId : items) {

            itemResult = new HashMap<String, Object>();

            // Generate the report models to be returned
            if (itemId != null && itemId.length() > 0)
            {
                // Both report forms are built in create mode.
                itemResult.put("overdue", generateReportModel(ITEM_KIND, itemId, Mode.CREATE, FORM_OVERDUE, status, req));
                itemResult.put("status", generateReportModel(ITEM_KIND, itemId, Mode.CREATE, FORM_STATUS, status, req));
            }
            else
            {
                // Empty ids still appear in the result, with null for both reports.
                itemResult.put("overdue", null);
                itemResult.put("status", null);
            }
            combined.put(itemId, itemResult);
        }
        result.put("result", combined);
        return result;
    }
    
    protected FormConfigElement getReportFormConfig(String itemId, String formId)
    {
        // Get the field data for the type from the config
        FormConfigElement formConfig = null;
        FormsConfigElement formsConfig = null;
        RequestContext requestContext = ThreadLocalRequestContext.getRequestContext();
        
        // Scoped extended config is checked first, so an extension's forms config for this item id
        // wins over the base config service lookup.
        ConfigModel extendedTemplateConfigModel = requestContext.getExtendedTemplateConfigModel(null);
       
        if (extendedTemplateConfigModel != null) {
            Map<String, ConfigElement> configs = (Map<String, ConfigElement>)extendedTemplateConfigModel.getScoped().get(itemId);
            if (configs != null) {
                formsConfig = (FormsConfigElement)configs.get("forms");
            }
        }
        if (formsConfig == null) {
            // Get the form definition XML from Surf config API
            Config configResult = configService.getConfig(itemId);
            formsConfig = (FormsConfigElement)configResult.getConfigElement("forms");
        }
        if (formsConfig != null)
        {
            // Get the specific named form config
            if (formsConfig != null && formId != null && formId.length() > 0)
            {
                // With a null or empty form id no form is chosen and null is returned, which makes
                // generateReportModel return an empty list.
                formConfig = formsConfig.getForm(formId);
            }
        }

        return formConfig;
    }   

    protected List<Object> generateReportModel(
            String itemKind, String itemId, Mode mode, String formId,
            Status status, WebScriptRequest request)
    {
        // Generate the form definition model to be returned
        Map<String, Object> model = null;
        Map<String, Object> item = null;
        List<Object> items = new ArrayList<Object>();
        
        // Get the forms report config XML for the item
        FormConfigElement formConfig = getReportFormConfig(itemId, formId);
        if (formConfig == null) {
        	// Returning an empty list rather than null lets the caller store a missing form the
        	// same way as a form with no fields.
        	return items;
        }
        // Determine which fields or sets are visible so we can request data for them from Alfresco
        List<String> visibleFields = getVisibleFields(mode, formConfig);

        // Retrieve data for the types/aspects and fields we've calculated are visible/invisible
        Response formSvcResponse = retrieveFormDefinition(itemKind, itemId, visibleFields, formConfig);

        // Any response other than 200 also yields the empty list.
        if (formSvcResponse.getStatus().getCode() == 200)
        {      
        	model = generateFormModel(request, mode, formSvcResponse, formConfig);
            Map<String, Object> testForms = (Map<String, Object>)model.get("form");
            Map<String, Field> testFields = (Map<String, Field>)testForms.get("fields");
            // Entries are added in the iteration order of the generated field map.
            for (Map.Entry<String, Field> entry : testFields.entrySet()) {
            	Field field = entry.getValue();
            	item = new HashMap<String, Object>();
            	item.put("label", field.getLabel());
            	item.put("name", field.getName());
            	Map<String, String> constraints = field.getControl().getParams();
            	String options = constraints.get("options");
            	String optionsSeparator = constraints.get("optionSeparator");
            	if (options != null && optionsSeparator != null) {
            		// String.split treats the separator as a regular expression, so options
            		// "high,low" with separator "," give [high, low]. A field lacking either
            		// parameter gets no "constraints" key.
            		item.put("constraints", Arrays.asList(options.split(optionsSeparator)));
            	}
            	items.add(item);
            }
        }
        return items;
    }    
}
