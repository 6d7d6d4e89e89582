/*
 * Web script that returns the allowed values of a dictionary constraint named by the
 * constraintQName request parameter. Empty and null entries are removed, and the result goes under
 * the model key allowedValues. The name is resolved through the NamespaceService and the
 * constraint is read from the DictionaryService. Both services are checked when the bean starts.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.collections.ListUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

/**
 * This webscript looks up which values that's allowed by the constraint.
 * 
 * @return JSON of the allowed values
 */
public class GetAllowedValuesForConstraintWebScript extends DeclarativeWebScript implements InitializingBean { 

    private DictionaryService dictionaryService;
    private NamespaceService namespaceService;
    
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(this.dictionaryService, "You have to provide an instance of DictionaryService");
        Assert.notNull(this.namespaceService, "You have to provide an instance of NamespaceService");
    }

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        String constraintQName = req.getParameter("constraintQName");
        QName constraintName = null;
        if (constraintQName == null) {
            // A missing parameter ends the request with HTTP 412 Precondition Failed before any
            // lookup is made.
            throw new WebScriptException(HttpServletResponse.SC_PRECONDITION_FAILED, "You have to provide a constraint QName");
        } else {
            // A prefixed name such as cm:status is expanded to its full namespace form using the
            // registered prefixes.
            constraintName = QName.createQName(constraintQName, namespaceService);
        }

        Map<String, Object> model = new HashMap<String, Object>(7, 1.0f);

        @SuppressWarnings("unchecked")
		List<String> allowedValues = (List<String>) dictionaryService.getConstraint(constraintName).getConstraint().getParameters().get("allowedValues");
        // ListUtils.subtract returns a new list with one occurrence each of the empty string and
        // null removed. For example, the values empty, Open, Closed give Open, Closed. A second
        // empty entry would stay.
        List<String> filteredAllowedValues = (List<String>) ListUtils.subtract(allowedValues, Arrays.asList("", null));
        model.put("allowedValues", filteredAllowedValues);
        
        return model;
    }

    /**
     * @param dictionaryService the dictionaryService to set
     */
    public void setDictionaryService(DictionaryService dictionaryService) {
        this.dictionaryService = dictionaryService;
    }

    /**
     * @param namespaceService the namespaceService to set
     */
    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }
}
