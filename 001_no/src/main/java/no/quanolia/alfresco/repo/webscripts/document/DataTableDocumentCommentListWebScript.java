/*
 * Lists the comments on a document, given as the "nodeRef" request parameter, for a data-table
 * view. getCommentsFolder finds the "Comments" topic under the document's discussion forum, and
 * getRootComments keeps the posts there that reference no other node. executeImpl sorts those
 * posts newest first with the caching comparator. For each post it appends the replies that
 * reference it to an HTML body, then adds author, date, review-aspect fields, an answer flag, an
 * effective inheritance flag and the permissions set on the post. Spring injects the services
 * through the setters, and afterPropertiesSet checks some of them before any request runs.
 */
package no.quanolia.alfresco.repo.webscripts.document;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.model.ForumModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class DataTableDocumentCommentListWebScript extends DeclarativeWebScript implements InitializingBean
{
    private final static Logger LOGGER = Logger.getLogger(DataTableDocumentCommentListWebScript.class);
    private SiteService siteService;
    private NodeService nodeService;
    private ContentService contentService;
    private PermissionService permissionService;
    private ProjectService projectService;
    private PersonService personService;
    private AuthorityService authorityService;
    

    
    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache)
    {
        HashMap<String, Object> result = new HashMap<String, Object>();
        NodeRef nodeRef = new NodeRef(req.getParameter("nodeRef"));
        
        LOGGER.info("NodeRef"+nodeRef);
     
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Entering DataTableDocumentCommentListWebScript: NodeRef=" + nodeRef);
        }
      
        // The list is placed in the result before the existence check, so the template always
        // receives a "comments" key, empty when the node is missing.
        List<Map<String, Serializable>> comments = new ArrayList<Map<String, Serializable>>();
        result.put("comments", comments);
        if (!nodeService.exists(nodeRef))
        {
            LOGGER.warn(nodeRef + " does not exist");
            return result;
        }
        
        
        // A new formatter is built for each request because SimpleDateFormat is not thread-safe.
        // It renders in the server's default time zone.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        List<NodeRef> commentsNodeRefs = getRootComments(nodeRef);
        // The comparator orders by creation time, newest first.
        Collections.sort(commentsNodeRefs, getNodeCreationDateComparator(nodeService));

        for (NodeRef postNodeRef : commentsNodeRefs)
        {
            StringBuilder commentBody = new StringBuilder();
            commentBody.append(getNodeContentMarkup(postNodeRef));

            // A reply is a node whose references association points at this post. Each reply adds
            // a header line with its date and author, then its filtered content, to the post's
            // body.
            List<AssociationRef> repliesAssocs = nodeService.getSourceAssocs(postNodeRef, ContentModel.ASSOC_REFERENCES);
            for (AssociationRef replyAssoc : repliesAssocs)
            {
                NodeRef replyNodeRef = replyAssoc.getSourceRef();
                Map<QName, Serializable> replyProperties = nodeService.getProperties(replyNodeRef);
                commentBody.append("</br>");
                commentBody.append(df.format(replyProperties.get(ContentModel.PROP_CREATED)));
                commentBody.append(" - Reply from ");
                // The author name is HTML-escaped because it is written straight into the markup.
                // Post content goes through stripUnsafeHTMLTags instead.
                commentBody.append(StringEscapeUtils.escapeHtml(getPersonFullName((String)replyProperties.get(ContentModel.PROP_CREATOR))));
                commentBody.append(":");
                commentBody.append("</br>");
                commentBody.append(getNodeContentMarkup(replyNodeRef));
            }
            

            Map<QName, Serializable> commentProperties = nodeService.getProperties(postNodeRef);
            Map<String, Serializable> comment = new HashMap<String, Serializable>();
            comment.put("postNodeRef", postNodeRef.toString());
            comment.put("commentBody", commentBody);
            // userName carries the display name and owner the raw creator user name, so the client
            // can match ownership separately from what it shows.
            comment.put("userName", getPersonFullName((String)commentProperties.get(ContentModel.PROP_CREATOR)));
            comment.put("owner", (String)commentProperties.get(ContentModel.PROP_CREATOR));
            comment.put("dateCreated", df.format(commentProperties.get(ContentModel.PROP_CREATED)));
            
            // Posts without the review aspect get an empty version and false for done. With the
            // aspect, documentCommentIsDone is whatever the property holds, which may be null if
            // it was never set.
            if (nodeService.hasAspect(postNodeRef, LyseModel.ASPECT_DOCUMENT_COMMENT_ASPECT))
            {
                String version = (String)commentProperties.get(LyseModel.PROP_DOCUMENT_COMMENT_DOCUMENT_VERSION);
                if (version != null)
                {
                    comment.put("documentCommentDocumentVersion", version);
                }
                else
                {
                    comment.put("documentCommentDocumentVersion", "");
                }
                
                comment.put("documentCommentIsDone", (commentProperties.get(LyseModel.PROP_DOCUMENT_COMMENT_IS_DONE)));
            }
            else
            {
                comment.put("documentCommentDocumentVersion", "");
                comment.put("documentCommentIsDone", false);
            }

            //Check if comment node is an answer already (has association to any node)
            List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(postNodeRef,  ContentModel.ASSOC_REFERENCES);
           
            // A post that references another node is itself a reply, so it is not offered for
            // answering.
            if(CollectionUtils.isEmpty(targetAssocs))
            {
                comment.put("allowAnswer", true);
            }
            else
            {
                comment.put("allowAnswer", false);
            }
            
            
            // The post's own inherit flag is overridden to true when its groups include every
            // group of the NEC-related parent of the document. For example, parent groups [A, B]
            // with post groups [A, B, C] gives true, while post groups [A] keep the stored flag.
            // An empty parent group list also gives true, since containsAll of an empty list
            // holds.
            Boolean inherit = permissionService.getInheritParentPermissions(postNodeRef);
            // Treat as inherited when the comment has all groups of the related NEC parent
            NodeRef primaryParent = projectService.getNecRelatedParent(nodeRef);
            if (primaryParent != null) {
                List<String> necGroups = projectService.getUniqueGroupsOfNode(primaryParent);
                List<String> nodeGroups = projectService.getUniqueGroupsOfNode(postNodeRef);
                if(nodeGroups.containsAll(necGroups)){
                    inherit = true;
                }
            }        
            comment.put("inheritParentPermission", inherit);

            // Each permission set directly on the post becomes one JSON object holding the
            // authority and its display name. The list's toString joins them as a JSON array
            // string, such as [{"itemName":…,"displayName":…}].
            Collection<JSONObject> items = new ArrayList<JSONObject>();
            for (AccessPermission permission : permissionService.getAllSetPermissions(postNodeRef))
            {
                JSONObject groupObject = new JSONObject();
                try
                {
                    groupObject.put("itemName", permission.getAuthority());
                    groupObject.put("displayName", authorityService.getAuthorityDisplayName(permission.getAuthority()));
                }
                catch (JSONException e)
                {
                    LOGGER.error(e, e);
                }
                items.add(groupObject);
            }
            comment.put("authority", items.toString());

            comments.add(comment);
        }

        return result;
    }
    
    /**
     * The returned comparator caches each node's creation time, so a sort reads each property once
     * rather than on every comparison. A node with no created date counts as -1, which places it
     * last in this newest-first order.
     */
    public Comparator<NodeRef> getNodeCreationDateComparator(final NodeService nodeService)
    {
    
        return new Comparator<NodeRef>()
        {
            private Map<NodeRef, Long> dates = new HashMap<NodeRef, Long>();
    
            public int compare(NodeRef o1, NodeRef o2)
            {
                final long date1 = getDate(o1);
                final long date2 = getDate(o2);

                return Long.compare(date2, date1);
            }
    
            private long getDate(NodeRef node)
            {
                Long date = this.dates.get(node);
                if (date == null)
                {
                    Date dateObj = (Date)nodeService.getProperty(node, ContentModel.PROP_CREATED);
                    date = dateObj == null ? -1 : dateObj.getTime();
                    dates.put(node, date);
                }
                return date.longValue();
            }
        };
    }
    
    
    /**
     * Joins first and last name with a space. Only when that result is blank, for example both
     * names empty giving " ", does it fall back to the user name.
     */
    private String getPersonFullName(String userName)
    {
        
        NodeRef personRef = personService.getPerson(userName);        
        PersonService.PersonInfo person = personService.getPerson(personRef);
        String fullName = person.getFirstName() + " " + person.getLastName();
        if(StringUtils.isBlank(fullName))
        {
            fullName = userName;
        }
        
        return fullName;
    }
    
    
    /**
     * Content is passed through stripUnsafeHTMLTags because it goes into the HTML body. Absent
     * content becomes an empty string.
     */
    private String getNodeContentMarkup(NodeRef nodeRef)
    {
        String content = getNodeContentString(nodeRef);
        return content == null ? "" : org.springframework.extensions.webscripts.ui.common.StringUtils.stripUnsafeHTMLTags(content);
    }


    private String getNodeContentString(NodeRef nodeRef)
    {
        // A node with no content property yields a null reader, which is mapped to an empty
        // string.
        ContentReader reader = contentService.getReader(nodeRef, ContentModel.PROP_CONTENT);
        if (reader != null)
        {
            return reader.getContentString();
        }
        else
        {
            return "";
        }
    }

    
    public void setProjectService(ProjectService projectService){
        this.projectService = projectService;
    }

    public void setPersonService(PersonService personService){
        this.personService = personService;
    }

    public void setSiteService(SiteService siteService)
    {
        this.siteService = siteService;
    }

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public void setContentService(final ContentService contentService)
    {
        this.contentService = contentService;
    }

    public void setPermissionService(PermissionService permissionService){
        this.permissionService = permissionService;
    }
    
    public void setAuthorityService(AuthorityService authorityService){
        this.authorityService = authorityService;
    }


    
    /**
     * Orders attachment maps by their "name" entry using case-sensitive String ordering. A map
     * with no name sorts before one with a name.
     */
    protected static class AttachmentComparator implements Comparator<Map<String, Serializable>>
    {
    
        public int compare(Map<String, Serializable> o1, Map<String, Serializable> o2)
        {
            if (o1.get("name") == null)
            {
                return -1;
            }
            else if (o2.get("name") == null)
            {
                return 1;
            }
            else
            {
                return ((String)o1.get("name")).compareTo((String)o2.get("name"));
            }
        }
    }

   
    /**
     * Only the site, node and content services are checked here. The other services are first used
     * during a request.
     */
    @Override
    public void afterPropertiesSet() throws Exception
    {
        Assert.notNull(siteService);
        Assert.notNull(nodeService);
        Assert.notNull(contentService);
    }

    
    /**
     * Get all root comments for a node
     */
    public List<NodeRef> getRootComments(NodeRef node)
    {
        // Posts that reference another node are replies and are left out, so only top-level
        // comments are returned. The list is empty when the node has no comments topic or the
        // topic has no children.
        List<NodeRef> result = new ArrayList<NodeRef>();
        // try to find the comments folder
        NodeRef commentsFolder = getCommentsFolder(node);
        if (commentsFolder != null)
        {
            // get the comments on the node
            List<ChildAssociationRef> children = this.nodeService.getChildAssocs(commentsFolder, ContentModel.ASSOC_CONTAINS,
                    RegexQNamePattern.MATCH_ALL);
            if (!children.isEmpty())
            {
                for (ChildAssociationRef child : children)
                {

                    // A null result is treated like an empty one, so such a child still counts as
                    // a root comment.
                    List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(child.getChildRef(), ContentModel.ASSOC_REFERENCES);

                    if (targetAssocs == null || targetAssocs.isEmpty())
                    {
                        result.add(child.getChildRef());
                    }
                }
            }
        }
        return result;
    } 
    
    
    /**
     * Returns null when the current user cannot read the node, the node lacks the discussable
     * aspect, or the forum has no child named cm:Comments.
     */
    public NodeRef getCommentsFolder(NodeRef node)
    {
        NodeRef result = null;
        if (AccessStatus.ALLOWED.equals(this.permissionService.hasPermission(node, PermissionService.READ)))
        {
            if (this.nodeService.hasAspect(node, ForumModel.ASPECT_DISCUSSABLE))
            {
                List<ChildAssociationRef> forumFolders = this.nodeService.getChildAssocs(node, ForumModel.ASSOC_DISCUSSION,
                        RegexQNamePattern.MATCH_ALL);
                // Only the first discussion child is used as the forum.
                NodeRef forumFolder = forumFolders.get(0).getChildRef();
                List<ChildAssociationRef> topicFolder = this.nodeService.getChildAssocs(forumFolder, ContentModel.ASSOC_CONTAINS,
                        QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, COMMENTS_TOPIC_NAME));
                result = topicFolder.isEmpty() ? null : topicFolder.get(0).getChildRef();
            }
        }
        return result;
    }
    
    /**
     * The topic is matched by the local name of its contains association, in the content model
     * namespace.
     */
    private final static String COMMENTS_TOPIC_NAME = "Comments";
}
