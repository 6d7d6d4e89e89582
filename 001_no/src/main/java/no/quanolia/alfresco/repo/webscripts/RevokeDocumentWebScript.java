/*
 * Revokes the workflow on each node listed in a JSON request body and posts a comment on each one
 * recording the revocation. executeImpl parses the body, then for every entry with a nodeRef calls
 * the workflow service first and the comment service second, and finally renders the declarative
 * template.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.io.IOException;
import java.util.Map;

import no.quanolia.alfresco.repo.service.LyseCommentService;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;
import no.quanolia.alfresco.repo.service.PostCommentParameter;

import org.alfresco.repo.content.MimetypeMap;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.commons.lang.StringEscapeUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;

/**
 * WebScript for revoking documents (remove workflow for a document). Multiple
 * nodes can be revoked in one request.
 */
public class RevokeDocumentWebScript extends DeclarativeWebScript {

	private LyseCommentService lyseCommentService;
	private LyseWorkflowService lyseWorkflowService;

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
		JSONObject json = null;

		// Parameters are stripped so that "application/json; charset=UTF-8" compares equal to the
		// JSON mimetype.
		String contentType = req.getContentType();
		if (contentType != null && contentType.indexOf(';') != -1)
			contentType = contentType.substring(0, contentType.indexOf(';'));

		// A body of any other type is ignored and nothing is revoked, but the template is still
		// rendered.
		if (MimetypeMap.MIMETYPE_JSON.equals(contentType)) {
			JSONParser jsonparser = new JSONParser();
			try {
				json = (JSONObject) jsonparser.parse(req.getContent().getContent());

				// The body is expected to hold a "nodes" array of objects, each with a "nodeRef"
				// string, plus one "comment" that is applied to every node.
				JSONArray nodes = (JSONArray) json.get("nodes");
				String comment = (String) json.get("comment");
				for (Object jsonobject : nodes) {

					JSONObject obj = (JSONObject) jsonobject;
					String nodeRefString = (String) obj.get("nodeRef");

					if (nodeRefString != null) {
						NodeRef nodeRef = new NodeRef(nodeRefString);
						lyseWorkflowService.revokeEngineeringWorkflow(nodeRef);
						NodeRef username = null;
						java.util.List<String> restrictionUsername = null;
						// The comment body is the service's "Revoked" header followed by the
						// user's text, HTML-escaped and wrapped in a paragraph; no username and no
						// list of restricted users is given.
						PostCommentParameter postCommentParameter = new PostCommentParameter(nodeRef, username,
								lyseCommentService.getHeader(null, null, nodeRef, "Revoked") + "<p>" + StringEscapeUtils.escapeHtml(comment) + "</p>",
								lyseCommentService.getCommentRestrictionForUser(nodeRef), restrictionUsername);

						lyseCommentService.postComment(postCommentParameter);

					}
				}

			} catch (IOException ioException) {
				// A read failure maps to a 500 status and malformed JSON to a 400.
				throw new WebScriptException(Status.STATUS_INTERNAL_SERVER_ERROR, "Unexpected IOException",
						ioException);
			} catch (ParseException parseException) {
				throw new WebScriptException(Status.STATUS_BAD_REQUEST, "Unexpected ParseException", parseException);
			}

		}
		return super.executeImpl(req, status, cache);
	}

	public void setLyseWorkflowService(final LyseWorkflowService lyseWorkflowService) {
		this.lyseWorkflowService = lyseWorkflowService;
	}

	public void setLyseCommentService(final LyseCommentService lyseCommentService) {
		this.lyseCommentService = lyseCommentService;
	}

}
