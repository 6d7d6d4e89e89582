/*
 * Reads a JSON request body with a "nodes" array and asks lyseWorkflowService to complete the
 * civil measured quantities of each node reference it lists. Each reference goes into a success or
 * failed list, depending on the boolean the service returns. Parameters are stripped from the
 * content type before it is compared with the JSON mimetype. A request of any other type skips
 * this work and falls through to the base web script. Both lists are put in the model as JSON
 * strings under "success" and "failed".
 */
package no.quanolia.alfresco.repo.webscripts.workflow;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.alfresco.repo.content.MimetypeMap;
import org.alfresco.service.cmr.repository.NodeRef;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class CivilMQSetCompletedWebScript extends DeclarativeWebScript {
    /**
     * Injected through the setter below and used for every listed node, so it must be set before
     * the first request arrives.
     */
    private LyseWorkflowService lyseWorkflowService;

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        String contentType = req.getContentType();
        if (contentType != null) {
            // Cuts at the first semicolon, so "application/json; charset=UTF-8" becomes
            // "application/json" and can match the exact comparison that follows.
            int index = contentType.indexOf(';');
            if (index != -1) {
                contentType = contentType.substring(0, index);
            }
        }

        if (MimetypeMap.MIMETYPE_JSON.equals(contentType)) {
            JSONParser parser = new JSONParser();
            try {
                // The parsed body is cast straight to an object, so the top level of the JSON must
                // be an object holding "nodes".
                JSONObject json = (JSONObject) parser.parse(req.getContent().getContent());
                JSONArray jsonArray = (JSONArray) json.get("nodes");


                JSONArray success = new JSONArray();
                JSONArray failed = new JSONArray();

                Map<String, Object> model = new HashMap<String, Object>();

                // Entries lacking a "nodeRef" key are skipped and appear in neither list; a
                // reference listed twice is processed and reported twice.
                for (Object jsonItem : jsonArray) {
                    JSONObject obj = (JSONObject) jsonItem;
                    String nodeRefString = (String) obj.get("nodeRef");
                    if(nodeRefString != null) {
                        // Input order is kept within each list.
                        boolean completed = lyseWorkflowService.completeCivilMeasuredQuantities(new NodeRef(nodeRefString));
                        if(completed) {
                            success.add(nodeRefString);
                        } else {
                            failed.add(nodeRefString);
                        }
                    }
                }

                model.put("success", success.toJSONString());
                model.put("failed", failed.toJSONString());

                return model;
            } catch (IOException ioException) {
                // A failure reading the body is reported as 500, while the parse error below is
                // blamed on the client with 400.
                throw new WebScriptException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "Unexpected IOException", ioException);
            } catch (ParseException parseException) {
                throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST,
                        "Unexpected ParseException", parseException);
            }
        }

        // Reached only when the content type is missing or is not JSON.
        return super.executeImpl(req, status, cache);
    }

    public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService) {
        this.lyseWorkflowService = lyseWorkflowService;
    }
}
