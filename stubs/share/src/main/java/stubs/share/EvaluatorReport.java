// Stand-in for the web-UI host: each configured evaluator's decision for one node, as the web UI would take it.
package stubs.share;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.alfresco.web.config.forms.NodeTypeEvaluator;
import org.alfresco.web.config.forms.TaskTypeEvaluator;
import org.alfresco.web.evaluator.BaseEvaluator;
import org.springframework.extensions.config.ConfigElement;
import org.springframework.extensions.config.ConfigService;
import org.springframework.extensions.config.evaluator.Evaluator;
import org.springframework.extensions.surf.RequestContext;
import org.springframework.extensions.surf.extensibility.ExtensionModuleEvaluator;
import org.springframework.extensions.surf.extensibility.impl.DefaultSubComponentEvaluator;
import org.springframework.extensions.surf.support.ThreadLocalRequestContext;
import org.springframework.extensions.webscripts.connector.Response;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EvaluatorReport
{
    /** One decision: where the UI uses the evaluator, its bean id, and true/false or the error it raised. */
    public static class Decision
    {
        public final String use;
        public final String evaluator;
        public final String result;

        Decision(String use, String evaluator, String result)
        {
            this.use = use;
            this.evaluator = evaluator;
            this.result = result;
        }

        @Override
        public String toString()
        {
            return String.format("%-6s %-50s %s", result, evaluator, use);
        }
    }

    private final ShareHost host;
    private final ExtensionModules extensions;

    public EvaluatorReport(ShareHost host, ExtensionModules extensions)
    {
        this.host = host;
        this.extensions = extensions;
    }

    /**
     * @param nodeRef the node, e.g. workspace://SpacesStore/...
     * @param taskId a workflow task, for the task-form evaluators; null to leave them out
     */
    public List<Decision> evaluate(String nodeRef, String taskId, ShareSession session) throws Exception
    {
        List<Decision> decisions = new ArrayList<Decision>();
        org.json.JSONObject metadata = metadata(nodeRef, session);
        String type = metadata.getString("type");
        org.json.JSONObject properties = metadata.optJSONObject("properties");
        String workflowId = properties != null ? properties.optString("lysedl:workflowId", null) : null;
        Map<String, String> pageTokens = pageTokens(nodeRef, session);

        ConfigService configService = host.getContext().getBean("web.config", ConfigService.class);
        for (ConfigSection section : configService.getSections())
        {
            if (section.getEvaluator() == null)
            {
                continue;
            }
            if ("DocLibActions".equals(section.getCondition()))
            {
                actions(section, nodeRef, type, pageTokens, session, decisions);
                continue;
            }
            Evaluator evaluator = configService.getEvaluator(section.getEvaluator());
            Map<String, String> params = new HashMap<String, String>();
            String obj;
            if (evaluator instanceof NodeTypeEvaluator)
            {
                obj = nodeRef;
                params.put("itemKind", "node");
            }
            else if (evaluator instanceof TaskTypeEvaluator)
            {
                if (taskId == null)
                {
                    decisions.add(new Decision("form " + section.getCondition() + " (task: no task given)", section.getEvaluator(), "-"));
                    continue;
                }
                obj = taskId;
                params.put("itemKind", "task");
            }
            else
            {
                obj = type;
                params.put("itemKind", "type");
                params.put("destination", nodeRef);
            }
            params.put("itemId", obj);
            RequestContext context = host.newRequest("form", params, new HashMap<String, String>(pageTokens), session);
            decisions.add(decide("form " + section.getCondition() + " (" + params.get("itemKind") + " " + obj + ")",
                    section.getEvaluator(), context, () -> evaluator.applies(obj, section.getCondition())));
        }

        for (ExtensionModules.Module module : extensions.getModules())
        {
            for (ExtensionModules.Component component : module.components)
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("nodeRef", nodeRef);
                if (workflowId != null && !workflowId.isEmpty())
                {
                    params.put("workflowId", workflowId);
                }
                RequestContext context = host.newRequest(component.pageId, params, new HashMap<String, String>(pageTokens), session);
                if (module.evaluator != null)
                {
                    ExtensionModuleEvaluator evaluator = host.getContext().getBean(module.evaluator, ExtensionModuleEvaluator.class);
                    decisions.add(decide("module \"" + module.id + "\" on page " + component.pageId, module.evaluator, context,
                            () -> evaluator.applyModule(context, new HashMap<String, String>())));
                }
                for (Map.Entry<String, List<String>> sub : component.subComponentEvaluators.entrySet())
                {
                    for (String id : sub.getValue())
                    {
                        DefaultSubComponentEvaluator evaluator = host.getContext().getBean(id, DefaultSubComponentEvaluator.class);
                        decisions.add(decide("sub-component " + sub.getKey() + " on page " + component.pageId, id, context,
                                () -> evaluator.evaluate(context, new HashMap<String, String>())));
                    }
                }
            }
        }
        return decisions;
    }

    private void actions(ConfigSection section, String nodeRef, String type, Map<String, String> pageTokens, ShareSession session,
            List<Decision> decisions)
            throws Exception
    {
        org.json.simple.JSONObject node = new org.json.simple.JSONObject();
        node.put("nodeRef", nodeRef);
        node.put("type", type);
        org.json.simple.JSONObject record = new org.json.simple.JSONObject();
        record.put("node", node);
        Map<String, String> params = new HashMap<String, String>();
        params.put("nodeRef", nodeRef);
        RequestContext context = host.newRequest("document-details", params, new HashMap<String, String>(pageTokens), session);
        for (ConfigElement element : section.getElements())
        {
            if (!(element instanceof XmlConfigElement) || !"actions".equals(element.getName()))
            {
                continue;
            }
            for (Element action : ((XmlConfigElement) element).getChildren())
            {
                NodeList evaluators = action.getElementsByTagName("evaluator");
                for (int i = 0; i < evaluators.getLength(); i++)
                {
                    String id = evaluators.item(i).getTextContent().trim();
                    BaseEvaluator evaluator = host.getContext().getBean(id, BaseEvaluator.class);
                    decisions.add(decide("doclib action " + action.getAttribute("id"), id, context, () -> evaluator.evaluate(record)));
                }
            }
        }
    }

    private static Decision decide(String use, String evaluator, RequestContext context, Callable<Boolean> decision)
    {
        // Each decision gets its own request context, bound to the thread here and cleared
        // afterwards, where the web UI binds one context per incoming HTTP request.
        ThreadLocalRequestContext.setRequestContext(context);
        try
        {
            return new Decision(use, evaluator, String.valueOf(decision.call()));
        }
        catch (Exception e)
        {
            return new Decision(use, evaluator, "error: " + e);
        }
        finally
        {
            ThreadLocalRequestContext.setRequestContext(null);
        }
    }

    /**
     * The URI tokens of a page showing the node: "site", the short name of the site the node lies in
     * (as the page URL /page/site/{site}/... names it), when it lies in one.
     */
    private Map<String, String> pageTokens(String nodeRef, ShareSession session) throws Exception
    {
        Map<String, String> tokens = new HashMap<String, String>();
        Response response = host.getServiceRegistry().getConnectorService().getConnector("alfresco", session.getUserId(), session)
                .call("/api/lyse/" + nodeRef.replace("://", "/") + "/site-shortname");
        if (response.getStatus().getCode() == 200)
        {
            String site = new org.json.JSONObject(response.getText()).optString("shortName");
            if (!site.isEmpty())
            {
                tokens.put("site", site);
            }
        }
        return tokens;
    }

    /** The node's metadata from the repository (type, aspects, properties by prefixed name). */
    private org.json.JSONObject metadata(String nodeRef, ShareSession session) throws Exception
    {
        Response response = host.getServiceRegistry().getConnectorService().getConnector("alfresco", session.getUserId(), session)
                .call("/api/metadata?nodeRef=" + URLEncoder.encode(nodeRef, StandardCharsets.UTF_8) + "&shortQNames=true");
        if (response.getStatus().getCode() != 200)
        {
            throw new IllegalStateException("No metadata for " + nodeRef + ": status " + response.getStatus().getCode());
        }
        return new org.json.JSONObject(response.getText());
    }
}
