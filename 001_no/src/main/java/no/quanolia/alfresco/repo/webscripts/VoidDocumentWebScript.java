/*
 * Voids each data-list item named in a JSON request body and records a comment on it, then renders
 * the web script's declared template. The body's "nodes" array supplies the node references, and
 * its "comment" string is shared by every item. The node's type chooses which review-status
 * property is set to its void value and which comment call is used. Requests whose content type is
 * not JSON skip all processing but still render the template.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.io.IOException;
import java.util.Map;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.service.LyseCommentService;
import no.quanolia.alfresco.repo.service.PostCommentParameter;

import org.alfresco.repo.content.MimetypeMap;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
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
 * Desc: Voids the data list items given in the request body and posts the supplied comment.
 */
public class VoidDocumentWebScript extends DeclarativeWebScript {

    private NodeService nodeService;
    private LyseCommentService lyseCommentService;

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {

        JSONObject json = null;
        String contentType = req.getContentType();
        // Parameters after a semicolon, as in "application/json; charset=UTF-8", are cut off so
        // the bare MIME type can be compared with the JSON constant.
        if (contentType != null && contentType.indexOf(';') != -1)
            contentType = contentType.substring(0, contentType.indexOf(';'));

        if (MimetypeMap.MIMETYPE_JSON.equals(contentType)) {

            final JSONParser parser = new JSONParser();
            try {
                // The whole body is parsed at once. Malformed JSON raises ParseException, which
                // becomes a 400 response below, while a failure reading the body becomes a 500.
                json = (JSONObject) parser.parse(req.getContent().getContent());

                JSONArray jsonArray = (JSONArray) json.get("nodes");
                String comment = (String) json.get("comment");

                for (final Object aJson : jsonArray) {
                    final JSONObject obj = (JSONObject) aJson;
                    final String nodeRefString = (String) obj.get("nodeRef");

                    // Entries without a "nodeRef" key are skipped, and the remaining entries in
                    // the batch are still processed.
                    if (nodeRefString != null) {

                        // The parameter is built up front with external visibility, but only the
                        // final else branch sends it. It carries the shared comment for the
                        // generic header-comment path.
                        PostCommentParameter postCommentParameter = new PostCommentParameter(new NodeRef(nodeRefString), null, comment,
                                CommentRestriction.EXTERNAL.toString(), null);
                        NodeRef nodeRef = new NodeRef(nodeRefString);
                        QName type = nodeService.getType(nodeRef);

                        // Engineering
                        if (LyseDatalistModel.TYPE_CDL_LIST.equals(type)) {
                            // Update status to void
                            nodeService.setProperty(new NodeRef(nodeRefString), LyseModel.PROP_CDL_REVIEW_STATUS,
                                    LyseModel.CdlReviewStatus.VOID.getValue());

                            // For engineering items, the external default is replaced by the
                            // restriction the comment service computes for the current user and
                            // this node.
                            if (nodeService.hasAspect(nodeRef, LyseModel.ASPECT_ENGINEERING_ASPECT)) {
                                postCommentParameter.setCommentVisibility(lyseCommentService.getCommentRestrictionForUser(nodeRef));
                            }
                        } else if (LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT.equals(type)) {
                            nodeService.setProperty(new NodeRef(nodeRefString), LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS,
                                    LyseModel.CivilCdlReviewStatus.VOID.getValue());
                        }

                        // This chain is separate from the one above. CDL and civil contractors'
                        // document types match none of its types, so they reach the final else and
                        // get the header comment built from the parameter.
                        if (LyseDatalistModel.TYPE_CONTRACT_LIST.equals(type)) {
                            // Update status to void
                            nodeService.setProperty(new NodeRef(nodeRefString), LyseModel.PROP_CDL_REVIEW_STATUS,
                                    LyseModel.CdlReviewStatus.VOID.getValue());
                            // Contract-list types post through the dedicated void-comment call
                            // with the raw comment text instead of the parameter object.
                            lyseCommentService.postVoidComment(new NodeRef(nodeRefString), comment);
                        } else if (LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST.equals(type)) {
                            // Update status to void
                            nodeService.setProperty(new NodeRef(nodeRefString), LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS,
                                    LyseModel.CivilCdlReviewStatus.VOID.getValue());
                            lyseCommentService.postVoidComment(new NodeRef(nodeRefString), comment);
                        } else if (LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST.equals(type)) {
                            // Update status to void
                            nodeService.setProperty(new NodeRef(nodeRefString), LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS,
                                    LyseModel.CompanysDocumentReviewStatus.VOID.getValue());
                            lyseCommentService.postVoidComment(new NodeRef(nodeRefString), comment);
                        } else {
                            lyseCommentService.postCommentWithHeader(postCommentParameter);
                        }
                    }
                }

            } catch (IOException io) {
                throw new WebScriptException(Status.STATUS_INTERNAL_SERVER_ERROR, "Unexpected IOException", io);
            } catch (ParseException je) {
                throw new WebScriptException(Status.STATUS_BAD_REQUEST, "Unexpected ParseException", je);
            }
        }

        // Delegating to the superclass produces the model for the declared response template; the
        // JSON branch above adds nothing to it.
        return super.executeImpl(req, status, cache);

    }

    //------------------------
    //--- Setters
    //------------------------

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setLyseCommentService(LyseCommentService lyseCommentService) {
        this.lyseCommentService = lyseCommentService;
    }
}
