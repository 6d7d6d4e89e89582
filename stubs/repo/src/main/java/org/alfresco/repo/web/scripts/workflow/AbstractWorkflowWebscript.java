// Stand-in for the repository host: the base of workflow web scripts (services, paging and filter helpers).
package org.alfresco.repo.web.scripts.workflow;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.util.ISO8601DateFormat;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

public abstract class AbstractWorkflowWebscript extends DeclarativeWebScript {

    public static final String PARAM_MAX_ITEMS = "maxItems";
    public static final String PARAM_SKIP_COUNT = "skipCount";
    public static final String PARAM_EXCLUDE = "exclude";

    /** The value of a date filter that matches only a missing date. */
    private static final String EMPTY = "";

    protected NamespaceService namespaceService;
    protected NodeService nodeService;
    protected PersonService personService;
    protected AuthenticationService authenticationService;
    protected WorkflowService workflowService;

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    public void setAuthenticationService(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        WorkflowModelBuilder modelBuilder = new WorkflowModelBuilder(namespaceService, nodeService, authenticationService,
                personService, workflowService);
        return buildModel(modelBuilder, req, status, cache);
    }

    protected abstract Map<String, Object> buildModel(WorkflowModelBuilder modelBuilder, WebScriptRequest req, Status status,
            Cache cache);

    protected int getIntParameter(WebScriptRequest req, String paramName, int defaultValue) {
        String value = req.getParameter(paramName);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new WebScriptException(Status.STATUS_BAD_REQUEST, "Parameter " + paramName + " is not a number: " + value);
        }
    }

    /** Puts the ISO 8601 date of the parameter into the filters; the value "null" matches a missing date. */
    protected void processDateFilter(WebScriptRequest req, String paramName, Map<String, Object> filters) {
        String value = req.getParameter(paramName);
        if (value == null) {
            return;
        }
        if ("null".equals(value) || value.isEmpty()) {
            filters.put(paramName, EMPTY);
            return;
        }
        try {
            filters.put(paramName, ISO8601DateFormat.parse(value.replaceAll(" ", "+")));
        } catch (RuntimeException e) {
            throw new WebScriptException(Status.STATUS_BAD_REQUEST, "Parameter " + paramName + " is not a date: " + value);
        }
    }

    /** Whether the date is before (or after) the filter date; the empty filter matches a missing date only. */
    protected boolean isDateMatchForFilter(Date date, Object filterValue, boolean dateBeforeFilter) {
        if (EMPTY.equals(filterValue)) {
            return date == null;
        }
        if (date == null) {
            return false;
        }
        Date filterDate = (Date) filterValue;
        return dateBeforeFilter ? !date.after(filterDate) : !date.before(filterDate);
    }

    /** Matches task type names against a comma-separated list; an entry ending in "*" matches by prefix. */
    public static class ExcludeFilter {

        private static final String WILDCARD = "*";

        private final Set<String> exactTypes = new HashSet<String>();
        private final Set<String> prefixes = new HashSet<String>();

        public ExcludeFilter(String filters) {
            for (String filter : filters.split(",")) {
                String type = filter.trim();
                if (type.endsWith(WILDCARD)) {
                    prefixes.add(type.substring(0, type.length() - WILDCARD.length()));
                } else if (!type.isEmpty()) {
                    exactTypes.add(type);
                }
            }
        }

        public boolean isMatch(String type) {
            if (exactTypes.contains(type)) {
                return true;
            }
            for (String prefix : prefixes) {
                if (type.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }
}
