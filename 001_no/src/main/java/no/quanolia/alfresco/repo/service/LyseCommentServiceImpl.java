/*
 * Builds, stores and permission-controls the comments that sit on Alfresco data list items and
 * documents, and works out the header text that precedes each comment body. The public postXxx
 * entry points compose a header with getHeader, wrap the body, and all funnel into postComment,
 * which finds or creates the node's forum and comments topic, then creates a forum post as the
 * system user inside a retrying transaction. Inside that transaction, postComment sets
 * permissions, records topic and visibility aspects, writes HTML content, posts an activity and
 * links replies. The remaining methods decide which visibility a user may pick, copy permissions
 * onto comments, backfill visibility on older posts and read the newest comment date.
 */
package no.quanolia.alfresco.repo.service;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.bean.LabelValueBean;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.model.ForumModel;
import org.alfresco.repo.content.MimetypeMap;
import org.alfresco.repo.dictionary.constraint.ListOfValuesConstraint;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.service.cmr.activities.ActivityService;
import org.alfresco.service.cmr.dictionary.Constraint;
import org.alfresco.service.cmr.dictionary.ConstraintDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.ResultSetRow;
import org.alfresco.service.cmr.search.SearchParameters;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.alfresco.util.PropertyMap;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.surf.util.I18NUtil;
import org.springframework.util.Assert;

/**
 * Spring bean whose collaborators are injected through setters; afterPropertiesSet must run before
 * use, and no per-request state is kept in fields, so one instance can serve all callers.
 */
public class LyseCommentServiceImpl implements LyseCommentService, InitializingBean
{
    /**
     * Used for almost every read and write of nodes, properties, aspects and associations in this
     * class.
     */
    private NodeService nodeService;

    /**
     * Wraps comment creation, topic setup and permission copying so the callback is re-run from
     * the start if the transaction is retried.
     */
    private RetryingTransactionHelper transactionHelper;

    /**
     * Lets postComment and createCommentsFolder stop policies from firing while they create
     * comment posts and discussion folders.
     */
    private BehaviourFilter behaviourFilter;

    private ContentService contentService;

    private PermissionService permissionService;

    private SiteService siteService;

    /**
     * Supplies the project-specific group lists (company, contractor, civil site) used when
     * restricting who can read a comment.
     */
    private ProjectService projectService;

    private LyseNodeUtils lyseNodeUtils;

    private ActivityService activityService;

    private DictionaryService dictionaryService;

    private AuthorityService authorityService;

    private SearchService searchService;

    /**
     * Only touched by addDocumentVersionToComment, which suspends and re-enables locks around one
     * aspect change.
     */
    private LockService lockService;

    private final Logger logger = Logger.getLogger(LyseCommentServiceImpl.class);

    /**
     * Searched in list order by getHeader; the first property with a non-blank value on the item
     * becomes the "Rev." part of the header, so earlier entries win when an item carries several.
     */
    private static final Collection<QName> REVISION_NUMBER_PROPS = Arrays.asList(LyseModel.PROP_CDL_REV_NUMBER, LyseModel.PROP_REV_NUMBER, LyseDatalistModel.PROP_VOR_REVISION, LyseDatalistModel.PROP_CIVIL_VOR_REVISION, LyseDatalistModel.PROP_META_REV_NUMBER, LyseModel.PROP_HSE_VD_REVNO, LyseModel.PROP_MEL_REVISION, LyseModel.PROP_EPC_GEM_REV_NO, LyseModel.PROP_MCC_SIGNAL_REVISION_NUMBER, LyseModel.PROP_GENERIC_REV_NUMBER, LyseModel.PROP_SWP_REVISION, LyseModel.PROP_CIVIL_MQ_REVISION_NUMBER);

    /**
     * Searched in list order by getHeader; the first non-blank status is shown, localised through
     * a message key built from the property's local name.
     */
    private static final Collection<QName> REVISION_STATUS_PROPS = Arrays.asList(LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS);

    /**
     * Called by Spring once the setters have run; each Assert throws IllegalArgumentException with
     * the given text if that collaborator was not injected, so a wiring error stops the context
     * instead of failing on the first comment.
     */
    public void afterPropertiesSet() throws Exception
    {
        Assert.notNull(nodeService, "You have to provide an instance of " + "NodeService");
        Assert.notNull(transactionHelper, "You have to provide an instance of " + "RetryingTransactionHelper");
        Assert.notNull(behaviourFilter, "You have to provide an instance of " + "BehaviourFilter");
        Assert.notNull(contentService, "You have to provide an instance of " + "ContentService");
        Assert.notNull(permissionService, "You have to provide an instance of " + "PermissionService");
        Assert.notNull(siteService, "You have to provide an instance of " + "SiteService");
        Assert.notNull(projectService, "You have to provide an instance of " + "ProjectService");
        Assert.notNull(lyseNodeUtils, "You have to provide an instance of " + "LyseNodeUtils");
        Assert.notNull(activityService, "You have to provide an instance of " + "ActivityService");
        Assert.notNull(authorityService, "You have to provide an instance of " + "AuthorityService");
        Assert.notNull(dictionaryService, "You have to provide an instance of " + "DictionaryService");
        Assert.notNull(lockService, "You have to provide an instance of " + "LockService");
    }

    /**
     * Returns the label/value pairs a user may choose as comment visibility, sorted by label.
     * Every constraint value except CIVIL and ENGINEERING is always offered; on items with the
     * engineering aspect, CIVIL is added for everyone and ENGINEERING only when the user is a
     * member of the item's site.
     */
    @Override
    public List<LabelValueBean> getCommentRestrictionOptions(final NodeRef datalistItemNodeRef, String userId)
    {
        // The allowed values come from the content model's list constraint, so adding a value to
        // that constraint adds an option here without code changes, as long as its suffix is not
        // CIVIL or ENGINEERING.
        final ConstraintDefinition constraintDefinition = dictionaryService.getConstraint(LyseWorkflowModel.CONSTRAINT_SHARE_RESTRICTION);
        final Constraint constraint = constraintDefinition.getConstraint();
        final boolean engineeringDocument = nodeService.hasAspect(datalistItemNodeRef, LyseModel.ASPECT_ENGINEERING_ASPECT);

        // The cast assumes the constraint is a list-of-values constraint; any other constraint
        // type makes this line throw ClassCastException.
        ListOfValuesConstraint lovConstraint = (ListOfValuesConstraint) constraint;
        List<String> allowedValues = lovConstraint.getAllowedValues();
        List<LabelValueBean> localisedValues = new ArrayList<LabelValueBean>(allowedValues.size());
        for (String value : allowedValues)
        {
            // Keeps only the text after the last dot and upper-cases it, e.g. "a.b.civil" becomes
            // "CIVIL", so the value matches the CommentRestriction names; a value without any dot
            // turns into an empty string.
            final String trimmedValue = StringUtils.substringAfterLast(value, ".").toUpperCase();
            final String displayLabel = lovConstraint.getDisplayLabel(value, dictionaryService);
            // Unrestricted options are added straight away; the two restricted ones are only added
            // by the engineering branch below.
            if (!CommentRestriction.CIVIL.toString().equals(trimmedValue) && !CommentRestriction.ENGINEERING.toString().equals(trimmedValue))
            {
                localisedValues.add(new LabelValueBean(displayLabel, trimmedValue));
            }

            // The site lookup is repeated for each allowed value, but the membership test and the
            // adds only fire when the current value is ENGINEERING or CIVIL respectively.
            if (engineeringDocument)
            {
                // The site is read as the system user so the lookup works even if the current user
                // cannot read the item itself.
                final SiteInfo site = AuthenticationUtil.runAsSystem(new RunAsWork<SiteInfo>()
                    {
                        @Override
                        public SiteInfo doWork() throws Exception
                        {
                            return siteService.getSite(datalistItemNodeRef);
                        }

                    });
                // isMember runs in the caller's security context with the site found above; a null
                // site would make getShortName throw NullPointerException.
                if (siteService.isMember(site.getShortName(), userId))
                {
                    if (CommentRestriction.ENGINEERING.toString().equals(trimmedValue))
                    {
                        localisedValues.add(new LabelValueBean(displayLabel, trimmedValue));
                    }
                }
                // CIVIL is offered for every engineering item regardless of site membership.
                if (CommentRestriction.CIVIL.toString().equals(trimmedValue))
                {
                    localisedValues.add(new LabelValueBean(displayLabel, trimmedValue));
                }
            }
        }

        // sort ascending (based on label)
        Collections.sort(localisedValues, new Comparator<LabelValueBean>()
            {
                @Override
                public int compare(LabelValueBean lvb1, LabelValueBean lvb2)
                {
                    String label1 = lvb1.getLabel();
                    String label2 = lvb2.getLabel();
                    // Orders by label ascending; when the first label is null it sorts before a
                    // non-null label and two null labels are equal.
                    return label1 != null ? label1.compareTo(label2) : label2 != null ? -1 : 0;
                }
            });

        return localisedValues;
    }

    /**
     * Backfills the visibility property on forum posts that lack the visibility aspect, at most
     * bulkPatchSize of them per call, and returns a summary line with the total and the number of
     * replies.
     */
    @Override
    public String patchCommentVisibility(int bulkPatchSize)
    {
        logger.info("patching comments with visibility property, size of batch: " + bulkPatchSize);
        // Lucene/FTS query for all posts of type fm:post that do not yet carry the visibility
        // aspect, searched in the workspace SpacesStore.
        String query = new String("+TYPE:\"" + ForumModel.TYPE_POST.toString() + "\" -ASPECT:\"" + LyseModel.ASPECT_COMMENT_VISIBILITY.toString() + "\"");

        SearchParameters sp = new SearchParameters();
        // Caps the result set, so a large backlog has to be worked through by calling this method
        // repeatedly.
        sp.setMaxItems(bulkPatchSize);
        sp.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        sp.setLanguage(SearchService.LANGUAGE_FTS_ALFRESCO);
        sp.setQuery(query);

        ResultSet rs = searchService.query(sp);
        int count = 0;
        int replies = 0;

        for (ResultSetRow row : rs)
        {
            NodeRef comment = row.getNodeRef();

            // A post with a references association is treated as a reply; a post with none is
            // treated as a root comment.
            List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(comment, ContentModel.ASSOC_REFERENCES);

            if (CollectionUtils.isEmpty(targetAssocs))
            {
                // this is a new root comment

                if (permissionService.getInheritParentPermissions(comment))
                {
                    // Root comments that still inherit permissions are readable as their parent
                    // allows, so they are marked EXTERNAL; ones with inheritance broken are marked
                    // INTERNAL.
                    nodeService.setProperty(comment, LyseModel.PROP_COMMENT_VISIBILITY, CommentRestriction.EXTERNAL.toString());
                }
                else
                {
                    nodeService.setProperty(comment, LyseModel.PROP_COMMENT_VISIBILITY, CommentRestriction.INTERNAL.toString());
                }

                count++;
                continue;
            }
            else
            {
                // this is a reply
                if (logger.isDebugEnabled())
                {
                    logger.debug("this is a reply using parent comment inherit flag when setting visibility");
                }
                // Only the first referenced post is consulted; the reply takes EXTERNAL or
                // INTERNAL from that post's inherit flag, not from its own.
                NodeRef parentPostingRef = targetAssocs.get(0).getTargetRef();
                if (permissionService.getInheritParentPermissions(parentPostingRef))
                {
                    nodeService.setProperty(comment, LyseModel.PROP_COMMENT_VISIBILITY, CommentRestriction.EXTERNAL.toString());
                }
                else
                {
                    nodeService.setProperty(comment, LyseModel.PROP_COMMENT_VISIBILITY, CommentRestriction.INTERNAL.toString());
                }
                replies++;
                count++;
            }

            // Progress is logged when the running count reaches a multiple of 100 at this point;
            // root comments leave the loop iteration early and do not reach this check.
            if (count % 100 == 0)
            {
                logger.info(String.format("Patched %s comments..", count));
            }
        }
        logger.info(String.format("finished patching batch of %s comments", count));
        // count includes replies, so with 10 root comments and 4 replies this reports a total of
        // 14, of which 4 were replies.
        return String.format("Patched a total of %s comments, where %s were comment replies", count, replies);
    }

    /**
     * Stamps the comment with the document's current version label by adding the document-comment
     * aspect, and returns the same comment reference it was given.
     */
    @Override
    public NodeRef addDocumentVersionToComment(NodeRef documentNodeRef, NodeRef commentNodeRef)
    {
        // The version label is stored as read; if the document has no version label the aspect is
        // added with a null value.
        String currentDocumentVersion = (String) nodeService.getProperty(documentNodeRef, ContentModel.PROP_VERSION_LABEL);
        Map<QName, Serializable> documentCommentAspectProperties = new HashMap<QName, Serializable>();
        documentCommentAspectProperties.put(LyseModel.PROP_DOCUMENT_COMMENT_DOCUMENT_VERSION, currentDocumentVersion);
        // Locks are only suspended when the document's type equals the generic action list type
        // exactly; subtypes do not match this equals check.
        if (LyseDatalistModel.TYPE_GENERIC_ACTION_LIST.equals(nodeService.getType(documentNodeRef)))
        {
            // suspend locks so the aspect can be added to the comment
            lockService.suspendLocks();
        }
        nodeService.addAspect(commentNodeRef, LyseModel.ASPECT_DOCUMENT_COMMENT_ASPECT, documentCommentAspectProperties);
        // The type is checked again so enableLocks is only called when suspendLocks was called
        // above.
        if (LyseDatalistModel.TYPE_GENERIC_ACTION_LIST.equals(nodeService.getType(documentNodeRef)))
        {
            // reenabling locks to restore old state.
            lockService.enableLocks();
        }
        return commentNodeRef;
    }

    /**
     * Builds a header for comments made from an Activiti task, using the task name; the two review
     * task keys add "Decision" after it.
     */
    public String getHeaderBpmComment(DelegateTask wfTask, NodeRef datalistItem)
    {
        String append = null;

        // The key is compared case-sensitively; any other key, or a null key, leaves append null
        // so getHeader skips that part.
        if (wfTask.getTaskDefinitionKey() != null && (wfTask.getTaskDefinitionKey().equals("CompanyReviewUserTask") || wfTask.getTaskDefinitionKey().equals("ContractorReviewUserTask")))
        {
            append = "Decision";
        }

        return getHeader(wfTask.getName(), null, datalistItem, append);
    }

    /**
     * Builds the header for a share-for-commenting comment listing each receiver's full name and
     * the due date.
     */
    public String getHeaderForShareForCommenting(NodeRef datalistItem, Collection<NodeRef> receivers, Date dueDate)
    {
        String listOfNames = "";

        for (NodeRef receiver : receivers)
        {
            if (!listOfNames.isEmpty())
            {
                listOfNames += ", ";
            }

            // Each receiver becomes "first last"; a missing first or last name becomes an empty
            // string, so a person with no last name leaves a trailing space.
            listOfNames += Objects.toString(nodeService.getProperty(receiver, ContentModel.PROP_FIRSTNAME), "") + " " + Objects.toString(nodeService.getProperty(receiver, ContentModel.PROP_LASTNAME), "");

        }
        // A new SimpleDateFormat is made per call, which avoids sharing that non-thread-safe
        // formatter between threads.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        // The share text goes into the append slot, so it follows revision and form text and
        // precedes the status in the final header.
        return getHeader(null, null, datalistItem, "Share for commenting to " + listOfNames + ", Due date " + df.format(dueDate));
    }

    /**
     * Convenience overload for workflow-form comments: passes the task title, or null when there
     * is no task, and no append text.
     */
    public String getHeader(WorkflowTask wfTask, FormData data, NodeRef datalistItem)
    {
        return getHeader(wfTask == null ? null : wfTask.getTitle(), data, datalistItem, null);
    }

    /**
     * Joins up to five optional parts in fixed order (revision, form text, task name, append,
     * status) with ", " and wraps them as "(…): ". For example revision "3", formId "upload-ifc",
     * no task, append "Reply" and status "S" gives "(Rev. 3, IFC, Reply, S): "; when every part is
     * empty the result is "".
     */
    @Override
    public String getHeader(String taskName, FormData data, final NodeRef datalistItem, String append)
    {
        String header = "";

        String revisionNumberText = "";
        String formText = "";
        String statusText = "";

        if (datalistItem != null)
        {
            // Each property is read as the system user so the header can be built even when the
            // caller cannot read the item.
            for (final QName prop : REVISION_NUMBER_PROPS)
            {
                // runAs with the system user name behaves like runAsSystem here; the RunAsWork
                // needs final prop and datalistItem, hence their final declarations.
                Object revisionNumber = AuthenticationUtil.runAs(new RunAsWork<Object>()
                    {

                        @Override
                        public Object doWork() throws Exception
                        {
                            return nodeService.getProperty(datalistItem, prop);
                        }
                    }, AuthenticationUtil.getSystemUserName());

                // A value is used only if its toString is not blank; the loop stops at the first
                // such value, so later properties in REVISION_NUMBER_PROPS are ignored.
                if ((revisionNumber != null) && StringUtils.isNotBlank(revisionNumber.toString()))
                {
                    revisionNumberText = "Rev. " + revisionNumber;
                    break;
                }
            }

            // Status is resolved the same way as the revision number, with the first non-blank
            // status winning.
            for (final QName prop : REVISION_STATUS_PROPS)
            {
                Object status = AuthenticationUtil.runAs(new RunAsWork<Object>()
                    {

                        @Override
                        public Object doWork() throws Exception
                        {
                            return nodeService.getProperty(datalistItem, prop);
                        }
                    }, AuthenticationUtil.getSystemUserName());

                if ((status != null) && StringUtils.isNotBlank(status.toString()))
                {
                    statusText = status.toString();
                    // Message key is "listconstraint.lyse_" + property local name + "Constraint."
                    // + raw value; if a message is returned it replaces the raw value, otherwise
                    // the raw value is shown.
                    String localizedStatusText = I18NUtil.getMessage("listconstraint." + "lyse_" + prop.getLocalName() + "Constraint." + status.toString());
                    if (localizedStatusText != null)
                    {
                        statusText = localizedStatusText;
                    }
                    break;
                }
            }
        }

        // Form text is only added when form data was passed and contains a formId field.
        if ((data != null) && data.hasFieldData("formId"))
        {
            Map<String, String> formTexts = new HashMap<String, String>();
            formTexts.put("edit-revision", "Upload new revision");
            formTexts.put("upload-redlined", "Redlined");
            formTexts.put("upload-ifc", "IFC");
            formTexts.put("as-built", "As built");

            // Maps known form ids to fixed English labels; an unknown formId yields null, which
            // the join loop below skips.
            formText = formTexts.get(data.getFieldData("formId").getValue());
        }

        // Array order fixes the order of parts in the header; reorder here to change how headers
        // read.
        String[] headerTextElements =
                { revisionNumberText, formText, taskName, append, statusText };

        StringBuilder sb = new StringBuilder();
        // Tracks whether anything has been written yet, so the separator is only placed between
        // non-empty parts and never leads.
        Boolean isPreviousEmpty = true;

        for (String headerTextElement : headerTextElements)
        {
            if ((headerTextElement != null) && !headerTextElement.isEmpty())
            {
                if (!isPreviousEmpty)
                {
                    sb.append(", ");
                }
                sb.append(headerTextElement);
                isPreviousEmpty = false;
            }
        }

        header = sb.toString();

        // Only a non-empty header gets the brackets and trailing ": ", so callers can always
        // prepend the result to the body.
        if (!header.isEmpty())
        {
            header = "(" + header + "): ";
        }

        return header;
    }

    /**
     * Posts a comment from an Activiti task, with the task header prepended and the body wrapped
     * in a paragraph.
     */
    @Override
    public NodeRef postCommentWithHeader(NodeRef datalistItem, String comment, DelegateTask task,
            String commentRestriction)
    {
        // Uses the four-argument PostCommentParameter constructor, unlike the sibling overloads
        // which pass an extra trailing null.
        PostCommentParameter postCommentParameter = new PostCommentParameter(datalistItem, null,
                getHeaderBpmComment(task, datalistItem) + "<p>" + comment + "</p>", commentRestriction);
        return postComment(postCommentParameter);
    }

    /**
     * Posts a comment made from a workflow form, with header built from the task title and form
     * id, body wrapped in a paragraph.
     */
    @Override
    public NodeRef postCommentWithHeader(NodeRef datalistItem, String comment, WorkflowTask wfTask, FormData data,
            String commentRestriction)
    {
        PostCommentParameter postCommentParameter = new PostCommentParameter(datalistItem, null,
                getHeader(wfTask, data, datalistItem) + "<p>" + comment + "</p>", commentRestriction, null);
        return postComment(postCommentParameter);
    }

    /**
     * Passing null for the task resolves to the WorkflowTask overload above, so the header carries
     * only revision, form text and status.
     */
    @Override
    public NodeRef postCommentWithHeader(NodeRef datalistItem, String comment, FormData data,
            final String commentRestriction)
    {
        return postCommentWithHeader(datalistItem, comment, null, data, commentRestriction);
    }

    /**
     * Posts a "Void document" comment; visibility is always EXTERNAL, so no permission restriction
     * is applied to it.
     */
    @Override
    public NodeRef postVoidComment(NodeRef datalistItem, String comment)
    {
        PostCommentParameter postCommentParameter = new PostCommentParameter(datalistItem, null,
                getHeader(null, null, datalistItem, "Void document") + "<p>" + comment + "</p>",
                CommentRestriction.EXTERNAL.toString(), null);
        return postComment(postCommentParameter);
    }

    /**
     * Posts a share-for-commenting comment; the body is appended after the header without a
     * paragraph wrapper.
     */
    @Override
    public NodeRef postShareForCommentingComment(NodeRef datalistItem, String comment, Collection<NodeRef> receivers,
            final String commentRestriction, Date dueDate)
    {
        PostCommentParameter postCommentParameter = new PostCommentParameter(datalistItem, null,
                getHeaderForShareForCommenting(datalistItem, receivers, dueDate) + comment, commentRestriction, null);
        return postComment(postCommentParameter);
    }

    /**
     * Posts a reply to an existing post; the replied-to post is passed to postComment, which may
     * use its folder and links the new post to it.
     */
    @Override
    public NodeRef postReplyToCommentComment(NodeRef datalistItem, NodeRef replyToPosting, String comment,
            final String commentRestriction)
    {
        // The reply body is appended after a "Reply" header without a paragraph wrapper.
        PostCommentParameter postCommentParameter = new PostCommentParameter(datalistItem, replyToPosting,
                getHeader(null, null, datalistItem, "Reply") + comment, commentRestriction);
        return postComment(postCommentParameter);
    }

    /**
     * Prepends the header built from the parameter's node and append text and wraps the body in a
     * paragraph before posting.
     */
    @Override
    public NodeRef postCommentWithHeader(final PostCommentParameter postCommentParameter)
    {
        // getHeader returns an empty string rather than null when nothing applies, so this branch
        // runs for every call.
        String header = getHeader(null, null, postCommentParameter.getNodeRef(), postCommentParameter.getAppend());
        if ((header != null))
        {
            // The parameter object is changed in place, so passing the same object here twice
            // would wrap the text twice.
            postCommentParameter.setComment(header + "<p>" + postCommentParameter.getComment() + "</p>");
        }
        return postComment(postCommentParameter);
    }

    /**
     * Creates one forum post holding the comment and returns its reference. The comments folder is
     * the node's topic folder when a node is given, else the folder of the post being replied to;
     * everything else runs as the system user in one retrying transaction.
     */
    @Override
    public NodeRef postComment(final PostCommentParameter parameterObject)
    {
        NodeRef commentsFolder;

        // A node reference takes precedence over a reply target; when both are set the comment
        // goes under the node's topic, created on first use.
        if (parameterObject.getNodeRef() != null)
        {
            commentsFolder = getOrCreateCommentsFolder(parameterObject.getNodeRef(), parameterObject.getCommentTopic());
        }
        else if (parameterObject.getReplyToPosting() != null)
        {
            // For a reply without a node, the new post is stored next to the replied-to post in
            // the same topic folder.
            commentsFolder = nodeService.getPrimaryParent(parameterObject.getReplyToPosting()).getParentRef();
        }
        else
        {
            // At least one of node reference and reply target must be set.
            throw new AlfrescoRuntimeException("Could not determine where to store the comment!");
        }

        // Running as system lets users who may comment but not create children in the forum still
        // post; the caller's identity is still used for the activity below.
        NodeRef ref = AuthenticationUtil.runAsSystem(new RunAsWork<NodeRef>()
            {
                @Override
                public NodeRef doWork() throws Exception
                {
                    // Everything inside execute may run more than once if the transaction is
                    // retried, so each run derives its own unique name and creates its own post.
                    return transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>()
                    {
                        @Override
                        public NodeRef execute() throws Throwable
                        {
                            // The unique name is based on "comment" and checked against existing
                            // children of the comments folder, so repeated comments do not collide
                            // on cm:name.
                            String name = lyseNodeUtils.getUniqueChildName(commentsFolder, "comment");

                            // The association QName uses the content model namespace with a valid
                            // local name derived from the unique name.
                            NodeRef commentRef = nodeService.createNode(commentsFolder, ContentModel.ASSOC_CONTAINS, QName.createQName("http://www.alfresco.org/model/content/1.0",
                                        QName.createValidLocalName(name)), ForumModel.TYPE_POST).getChildRef();

                            // disable behaviours so no policies are triggered on comment
                            behaviourFilter.disableBehaviour(commentRef);

                            // set the comment topic as aspect property
                            PropertyMap aspectProperties = new PropertyMap();
                            // The topic name is stored on the comment so readers can tell which
                            // topic folder it belongs to.
                            aspectProperties.put(LyseModel.PROP_COMMENT_TOPIC, parameterObject.getCommentTopic());

                            nodeService.addAspect(commentRef, LyseModel.ASPECT_COMMENT_TOPIC, aspectProperties);
                            // The site is looked up from the new post; the INTERNAL, ENGINEERING
                            // and CIVIL branches below dereference it, so posting those outside a
                            // site fails there.
                            SiteInfo site = siteService.getSite(commentRef);

                            // Activities reference the newly created post as the last reply.
                            NodeRef lastReply = commentRef;
                            // check if we only could comment for specific groups, then override the public possibility to add
                            // comment
                            if (!CollectionUtils.isEmpty(parameterObject.getGroups()))
                            {
                                // break permission inheritance
                                permissionService.setInheritParentPermissions(commentRef, false);
                                // With explicit groups, each non-empty group gets SITE_CONTRIBUTOR
                                // and the visibility value is not used for permissions, though it
                                // is still recorded below.
                                for (String group : parameterObject.getGroups())
                                {
                                    if (!StringUtils.isEmpty(group))
                                    {
                                        permissionService.setPermission(commentRef, group, SiteModel.SITE_CONTRIBUTOR, true);
                                    }
                                }
                            }
                            else
                            // check if we only could comment for internal folks, then override the public possibility to
                            // add comment
                            {
                                // INTERNAL breaks inheritance and grants SITE_CONTRIBUTOR to each
                                // company group of the site, so only those groups keep access.
                                if (CommentRestriction.INTERNAL.toString().equals(parameterObject.getCommentVisibility()))
                                {
                                    // break permission inheritance
                                    permissionService.setInheritParentPermissions(commentRef, false);
                                    // getAllCompanyGroups is given the site short name read from
                                    // the comment's own site.
                                    List<String> companyGroups = projectService.getAllCompanyGroups(site.getShortName());
                                    for (String companyGroup : companyGroups)
                                    {
                                        permissionService.setPermission(commentRef, companyGroup, SiteModel.SITE_CONTRIBUTOR, true);
                                    }
                                }

                                // ENGINEERING grants read access to all groups under the site
                                // group and to the interface reviewers of the commented item; both
                                // helpers break inheritance.
                                if (CommentRestriction.ENGINEERING.toString().equals(parameterObject.getCommentVisibility()))
                                {
                                    setSitePermissionsOnComment(site.getShortName(), commentRef);
                                    setInterfacePermissionsOnComment(parameterObject.getNodeRef(), commentRef);
                                }

                                // CIVIL grants read access to the site's groups plus the
                                // contractor and company groups of the project's civil site.
                                if (CommentRestriction.CIVIL.toString().equals(parameterObject.getCommentVisibility()))
                                {
                                    setSiteAndCivilPermissionsOnComment(site.getShortName(), commentRef);
                                }
                            }

                            // Visibility is recorded even when explicit groups or EXTERNAL were
                            // used; EXTERNAL or any other value leaves permissions inherited from
                            // the folder.
                            PropertyMap commentVisibilityProps = new PropertyMap();
                            commentVisibilityProps.put(LyseModel.PROP_COMMENT_VISIBILITY, parameterObject.getCommentVisibility());

                            nodeService.addAspect(commentRef, LyseModel.ASPECT_COMMENT_VISIBILITY, commentVisibilityProps);

                            // The writer is opened with update true, so the content is committed
                            // when putContent returns.
                            ContentWriter writer = contentService.getWriter(commentRef, ContentModel.PROP_CONTENT, true);
                            writer.setMimetype(MimetypeMap.MIMETYPE_HTML);

                            // With a null comment the post is created without content and no
                            // activity is posted.
                            if (parameterObject.getComment() != null)
                            {
                                // put contents in the comment
                                writer.putContent(parameterObject.getComment());

                                // An activity is posted for a new comment only when the commented
                                // node is of a cm:content type; for other types nothing is posted.
                                if (parameterObject.getNodeRef() != null)
                                {
                                    QName nodeType = nodeService.getType(parameterObject.getNodeRef());
                                    // The first forum child of the node is used as the discussable
                                    // node, and its site gives the activity's site id.
                                    if (dictionaryService.isSubClass(nodeType, ContentModel.TYPE_CONTENT))
                                    {
                                        Set<QName> types = new HashSet<QName>(1, 1.0f);
                                        types.add(ForumModel.TYPE_FORUM);

                                        List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(parameterObject.getNodeRef(), types);
                                        // childAssocs.get(0) assumes the forum child exists; it
                                        // was created earlier via getOrCreateCommentsFolder when
                                        // the node had none.
                                        NodeRef discussableNode = childAssocs.get(0).getChildRef();

                                        String siteId = siteService.getSiteShortName(discussableNode);
                                        // createActivity can return null, in which case
                                        // postActivity posts nothing.
                                        JSONObject jsonObject = createActivity(parameterObject.getNodeRef(), discussableNode, lastReply);

                                        // push activity about new comment
                                        postActivity(siteId, "org.alfresco.comments.comment-created", jsonObject, AuthenticationUtil.getFullyAuthenticatedUser());
                                    }
                                }
                                else
                                {
                                    // Walks up from the replied-to post: topic folder, then forum,
                                    // then the node that owns the forum.
                                    NodeRef commentsNodeRef = nodeService.getPrimaryParent(parameterObject.getReplyToPosting()).getParentRef();
                                    NodeRef forumNodeRef = nodeService.getPrimaryParent(commentsNodeRef).getParentRef();
                                    NodeRef attachmentNodeRef = nodeService.getPrimaryParent(forumNodeRef).getParentRef();
                                    // Replies on discussions owned by folders produce no activity;
                                    // all other owner types produce a reply activity in the
                                    // comment's site.
                                    if (!dictionaryService.isSubClass(nodeService.getType(attachmentNodeRef), ContentModel.TYPE_FOLDER))
                                    {
                                        String siteId = siteService.getSiteShortName(commentRef);
                                        JSONObject jsonObject = createActivity(attachmentNodeRef, commentRef, lastReply);
                                        postActivity(siteId, "no.quanolia.comment.reply", jsonObject, AuthenticationUtil.getFullyAuthenticatedUser());
                                    }
                                }
                            }

                            // Only existing posts of exactly the fm:post type are linked via
                            // references; that association is what patchCommentVisibility uses to
                            // recognise replies.
                            if (parameterObject.getReplyToPosting() != null)
                            {
                                // only make the association if referencing node is a comment reply
                                QName type = nodeService.getType(parameterObject.getReplyToPosting());
                                // When the target is missing or of another type, the comment is
                                // kept without a link and a warning is logged.
                                boolean exists = nodeService.exists(parameterObject.getReplyToPosting());
                                if (exists && type.isMatch(ForumModel.TYPE_POST))
                                {
                                    // associate comment reply to posting (forum.post)
                                    nodeService.createAssociation(commentRef, parameterObject.getReplyToPosting(), ContentModel.ASSOC_REFERENCES);
                                }
                                else
                                {
                                    logger.warn(String.format("Could not associate comment, exists=%s, type=%s", exists,
                                            type));
                                }

                            }

                            // enable behaviours again
                            behaviourFilter.enableBehaviour(commentRef);

                            // The reference leaves the transaction and run-as blocks unchanged,
                            // and postComment returns it.
                            return commentRef;
                        } // execute
                    }); // doInTransaction
                } // doWork
            });
        return ref;
    }

    /**
     * Decides which visibility the current user should use on an engineering item, checking in
     * order: site membership, being an interface reviewer (directly or through a group) and
     * belonging to the civil site's groups; anything else gets EXTERNAL.
     */
    @Override
    public String getCommentRestrictionForUser(NodeRef engineeringItemNodeRef)
    {
        if (!nodeService.hasAspect(engineeringItemNodeRef, LyseModel.ASPECT_ENGINEERING_ASPECT))
        {
            throw new AlfrescoRuntimeException("This is only applicable for items with engineering aspect applied.");
        }

        // The fully authenticated user is used, so a surrounding runAs does not change whose
        // restriction is computed.
        final String userId = AuthenticationUtil.getFullyAuthenticatedUser();
        SiteInfo site = AuthenticationUtil.runAsSystem(new RunAsWork<SiteInfo>()
            {
                @Override
                public SiteInfo doWork() throws Exception
                {
                    return siteService.getSite(engineeringItemNodeRef);
                }

            });
        // Site members get ENGINEERING straight away, without the reviewer or civil group checks.
        if (siteService.isMember(site.getShortName(), userId))
        {
            return CommentRestriction.ENGINEERING.toString();
        }

        // Includes the user's own name and the groups the user belongs to, so a match can come
        // from the person or from a group.
        Set<String> authoritiesForUser = authorityService.getAuthoritiesForUser(userId);

        // if the user (person or group) is directly referenced as authorised to comment, then use engineering as
        // restriction
        List<AssociationRef> interfaceRevAssocs = nodeService.getTargetAssocs(engineeringItemNodeRef, LyseDatalistModel.ASSOC_CDL_INTERFACE_REVIEWERS);
        // Each reviewer association points at a person or group node; its authority name is
        // matched against the user's authorities.
        for (AssociationRef interfaceRevAssoc : interfaceRevAssocs)
        {
            NodeRef authorityNodeRef = interfaceRevAssoc.getTargetRef();
            String authorityName = (String) nodeService.getProperty(authorityNodeRef, ContentModel.PROP_AUTHORITY_NAME);
            if (authoritiesForUser.contains(authorityName))
            {
                return CommentRestriction.ENGINEERING.toString();
            }
        }

        // The civil site must exist for the project; a null civil site makes the next line throw
        // NullPointerException.
        SiteInfo civilSite = projectService.getCivilSiteForProject(site.getShortName());
        List<String> contractorGroups = projectService.getContractorGroups(civilSite.getShortName());
        List<String> companyGroups = projectService.getCompanyGroups(civilSite.getShortName());
        List<String> civilGroups = new ArrayList<String>();
        civilGroups.addAll(contractorGroups);
        civilGroups.addAll(companyGroups);

        for (String civilGroup : civilGroups)
        {
            if (authoritiesForUser.contains(civilGroup))
            {
                return CommentRestriction.CIVIL.toString();
            }
        }

        // Reached only when none of the earlier checks matched.
        return CommentRestriction.EXTERNAL.toString();
    }

    /**
     * Breaks inheritance on the comment and gives SITE_CONSUMER to each group nested under the
     * site's container group, at any depth since immediate is false.
     */
    @Override
    public void setSitePermissionsOnComment(String shortName, NodeRef commentRef)
    {
        // break permission inheritance
        permissionService.setInheritParentPermissions(commentRef, false);
        // The container site group itself is not granted here; only the groups it contains are.
        String siteGroup = siteService.getSiteGroup(shortName);
        Set<String> groupsInsideContainerGroup = authorityService.getContainedAuthorities(AuthorityType.GROUP, siteGroup,
                false);
        for (String group : groupsInsideContainerGroup)
        {
            permissionService.setPermission(commentRef, group, SiteModel.SITE_CONSUMER, true);
        }
    }

    /**
     * Breaks inheritance and gives SITE_CONSUMER to the group sets ProjectService derives from
     * each interface reviewer on the item.
     */
    @Override
    public void setInterfacePermissionsOnComment(NodeRef relatedDatalistItem, NodeRef commentRef)
    {
        permissionService.setInheritParentPermissions(commentRef, false);
        List<AssociationRef> interfaceRevAssocs = nodeService.getTargetAssocs(relatedDatalistItem, LyseDatalistModel.ASSOC_CDL_INTERFACE_REVIEWERS);
        for (AssociationRef interfaceRevAssoc : interfaceRevAssocs)
        {
            NodeRef authorityNodeRef = interfaceRevAssoc.getTargetRef();
            String authorityName = (String) nodeService.getProperty(authorityNodeRef, ContentModel.PROP_AUTHORITY_NAME);
            // The group set comes from projectService.getAllGroups for each reviewer's authority
            // name.
            Set<String> authorities = projectService.getAllGroups(authorityName);
            projectService.setPermissions(commentRef, authorities, SiteModel.SITE_CONSUMER, true);
        }
    }

    /**
     * Combines site groups with the contractor and company groups of the project's civil site, all
     * as SITE_CONSUMER.
     */
    @Override
    public void setSiteAndCivilPermissionsOnComment(String shortName, NodeRef commentRef)
    {
        this.setSitePermissionsOnComment(shortName, commentRef);

        // Uses the civil site's short name, not the engineering site's, for the contractor and
        // company group lookups.
        SiteInfo civilSite = projectService.getCivilSiteForProject(shortName);
        List<String> contractorGroups = projectService.getContractorGroups(civilSite.getShortName());
        List<String> companyGroups = projectService.getCompanyGroups(civilSite.getShortName());
        List<String> permissionGroups = new ArrayList<String>();
        permissionGroups.addAll(contractorGroups);
        permissionGroups.addAll(companyGroups);
        for (String group : permissionGroups)
        {
            permissionService.setPermission(commentRef, group, SiteModel.SITE_CONSUMER, true);
        }
    }

    /**
     * Builds the activity payload for a comment: data list items link to the item's details page,
     * other nodes link to their document details page titled after the owning item; null means no
     * activity.
     */
    private JSONObject createActivity(NodeRef nodeRef, NodeRef discussableNode, NodeRef lastReply)
    {
        String url;
        String title;

        QName type = nodeService.getType(nodeRef);
        // Subtypes of the data list item type also take this branch.
        if (dictionaryService.isSubClass(type, DataListModel.TYPE_DATALIST_ITEM))
        {
            NodeRef listNodeRef = nodeService.getPrimaryParent(nodeRef).getParentRef();
            String itemId = nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID).toString();
            String dataListTitle = (String) nodeService.getProperty(listNodeRef, ContentModel.PROP_TITLE);
            if (dataListTitle == null || dataListTitle.isEmpty())
            {
                dataListTitle = (String) nodeService.getProperty(listNodeRef, ContentModel.PROP_NAME);
            }
            // Title becomes "list title: item id", falling back to the list's cm:name when the
            // title is null or empty.
            url = "lyse-datalist-details?nodeRef=";
            title = dataListTitle + ": " + itemId;
        }
        else
        {
            // attachments and generic documents link to the document details page
            List<AssociationRef> sourceAssocs = nodeService.getSourceAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
            // Attachments are found via the attachments association first; generic documents are
            // only checked when no attachment link exists.
            if (sourceAssocs == null || sourceAssocs.size() == 0)
            {
                sourceAssocs = nodeService.getSourceAssocs(nodeRef, LyseModel.ASSOC_GENERIC_DOCUMENT);
            }

            NodeRef itemNodeRef = null;

            if ((sourceAssocs != null) && !sourceAssocs.isEmpty())
            {
                itemNodeRef = sourceAssocs.get(0).getSourceRef();
            }
            // A node not linked from any item gives null, which makes postActivity skip posting.
            if (itemNodeRef == null)
            {
                return null;
            }
            NodeRef listNodeRef = nodeService.getPrimaryParent(itemNodeRef).getParentRef();

            String attachmentTitle = (String) nodeService.getProperty(nodeRef, ContentModel.PROP_NAME);

            String itemId = nodeService.getProperty(itemNodeRef, DatalistIDService.PROP_DATALISTITEM_ID).toString();
            String dataListTitle = (String) nodeService.getProperty(listNodeRef, ContentModel.PROP_NAME);
            url = "document-details?nodeRef=";
            // Example: list name "L", item id "7", document name "d.pdf" gives "L: 7 - d.pdf".
            title = dataListTitle + ": " + itemId + " - " + attachmentTitle;
        }
        return createJSON(title, url, nodeRef, discussableNode, lastReply);
    }

    /**
     * Returns the first attachment-folder target of the node, or null when it has none.
     */
    private NodeRef getAttachmentFolder(NodeRef nodeRef)
    {
        List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
        if (CollectionUtils.isNotEmpty(targetAssocs))
        {
            return targetAssocs.get(0).getTargetRef();
        }

        return null;
    }

    /**
     * Assembles the JSON for an activity: title, a page link built from url plus the URL-encoded
     * urlRef, the discussable node reference and the comment reference.
     */
    private JSONObject createJSON(String title, String url, NodeRef urlRef, NodeRef nodeRef, NodeRef lastReply)
    {
        JSONObject json = new JSONObject();
        json.put("title", title);
        try
        {
            StringBuilder sb = new StringBuilder(url);
            // The node reference is URL-encoded as UTF-8 because it contains characters such as
            // ":" and "/" that would break the query string.
            sb.append(URLEncoder.encode(urlRef.toString(), "UTF-8"));
            NodeRef attachmentFolder = getAttachmentFolder(urlRef);
            if (attachmentFolder != null)
            {
                // When the linked node has an attachment folder, its reference is added as a
                // docLib parameter without encoding.
                sb.append("&docLib=" + attachmentFolder);
            }

            json.put("page", sb.toString());
            json.put("nodeRef", nodeRef.toString());

        }
        catch (UnsupportedEncodingException e)
        {
            // On encoding failure page and nodeRef are left out, but title and commentRef are
            // still returned.
            logger.warn("Unable to urlencode page for create comment activity");
        }
        if (lastReply != null)
        {
            json.put("commentRef", lastReply.toString());
        }
        return json;
    }

    private void postActivity(String siteId, String activityType, JSONObject activityData, String user)
    {
        // A null payload, as returned by createActivity for unlinked nodes, means no activity is
        // posted.
        if (activityData != null)
        {
            activityService.postActivity(activityType, siteId, "comments", activityData.toString(),
                    user);
        }
    }

    /**
     * Returns the named topic folder under the node's discussion, creating the discussion and
     * topic on first use.
     */
    private NodeRef getOrCreateCommentsFolder(NodeRef nodeRef, String commentsTopicName)
    {
        NodeRef commentsFolder = getCommentsFolder(nodeRef, commentsTopicName);
        // if doesn't exists, create it
        if (commentsFolder == null)
        {
            commentsFolder = createCommentsFolder(nodeRef, commentsTopicName);
        }
        return commentsFolder;
    }

    /**
     * Finds the topic folder with the given cm:name under the first forum child of the node;
     * returns null when there is no forum or no such topic.
     */
    @Override
    public NodeRef getCommentsFolder(NodeRef nodeRef, String commentsTopicName)
    {
        NodeRef commentsFolder = null;
        // check if document has a discussion folder
        List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(nodeRef,
                Collections.singleton(ForumModel.TYPE_FORUM));

        // Only the first forum child is searched, so a node with several forum children is read
        // through the first one returned.
        if (childAssocs.size() > 0)
        {
            // extract discussion node ref
            NodeRef discussionFolder = childAssocs.get(0).getChildRef();
            // search for an existing comments topic folder
            commentsFolder = nodeService.getChildByName(discussionFolder, ContentModel.ASSOC_CONTAINS, commentsTopicName);
        }

        return commentsFolder;
    }

    /**
     * Adds the discussable aspect to the node, which creates its discussion forum, then creates a
     * topic named commentsTopicName in it, all as system; auditable behaviour on the node is
     * disabled around this and re-enabled in finally. Returns null when no discussion child
     * appears.
     */
    @Override
    public NodeRef createCommentsFolder(final NodeRef nodeRef, final String commentsTopicName)
    {
        NodeRef commentsFolder = null;

        // Disables the auditable behaviour for the node so adding the aspect does not update its
        // modifier and modified date.
        AuthenticationUtil.runAsSystem(new RunAsWork<Void>()
            {
                @Override
                public Void doWork() throws Exception
                {
                    transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>()
                    {
                        @Override
                        public Void execute() throws Throwable
                        {
                            // disable behaviours so no policies are triggered creating comment topic
                            behaviourFilter.disableBehaviour(nodeRef, ContentModel.ASPECT_AUDITABLE);
                            return null;
                        }
                    });
                    return null;
                }
            });

        try
        {

            // create the discussable aspect first
            List<ChildAssociationRef> assocs = AuthenticationUtil.runAsSystem(new RunAsWork<List<ChildAssociationRef>>()
                {
                    @Override
                    public List<ChildAssociationRef> doWork() throws Exception
                    {
                        nodeService.addAspect(nodeRef, ForumModel.ASPECT_DISCUSSABLE, // aspect qname
                                null); // properties

                        // retrieve the node ref of newly generated discussion folder
                        List<ChildAssociationRef> assocs = nodeService.getChildAssocs(nodeRef, ForumModel.ASSOC_DISCUSSION,
                                RegexQNamePattern.MATCH_ALL);
                        return assocs;
                    }
                });

            // No discussion child means the aspect did not create a forum, and null is returned to
            // the caller.
            if (assocs.size() != 0)
            {
                // acquire its ref
                final NodeRef forumFolder = assocs.get(0).getChildRef();

                // The topic's cm:name is set to commentsTopicName so getCommentsFolder can find it
                // later with getChildByName.
                Map<QName, Serializable> props = new HashMap<>(1);
                props.put(ContentModel.PROP_NAME, commentsTopicName);
                commentsFolder = AuthenticationUtil.runAsSystem(new RunAsWork<NodeRef>()
                    {
                        @Override
                        public NodeRef doWork() throws Exception
                        {
                            return nodeService.createNode(forumFolder, ContentModel.ASSOC_CONTAINS,
                                    QName.createQName("http://www.alfresco.org/model/content/1.0", commentsTopicName),
                                    ForumModel.TYPE_TOPIC, props).getChildRef();
                        }
                    });
            }
        }
        finally
        {
            // Runs even when creation throws, so the auditable behaviour on the node is always
            // re-enabled.
            AuthenticationUtil.runAsSystem(new RunAsWork<Void>()
                {
                    @Override
                    public Void doWork() throws Exception
                    {
                        transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>()
                        {
                            @Override
                            public Void execute() throws Throwable
                            {
                                // enable behaviours again
                                behaviourFilter.enableBehaviour(nodeRef, ContentModel.ASPECT_AUDITABLE);
                                return null;
                            }
                        });
                        return null;
                    }
                });
        }
        return commentsFolder;
    }

    /**
     * Replaces the comment's permissions with those set directly on the item's associated
     * document, as SITE_CONSUMER, and copies its inherit flag; only runs for existing items with
     * the engineering aspect.
     */
    @Override
    public void replicatePermissionsFromAssociatedDocument(final NodeRef nodeRef, final NodeRef commentNodeRef, final QName associatedDocument)
    {
        if (nodeService.exists(nodeRef) && nodeService.hasAspect(nodeRef, LyseModel.ASPECT_ENGINEERING_ASPECT))
        {
            AuthenticationUtil.runAsSystem(new RunAsWork<Void>()
                {
                    @Override
                    public Void doWork() throws Exception
                    {
                        transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>()
                        {
                            @Override
                            public Void execute() throws Throwable
                            {
                                List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(nodeRef, associatedDocument);
                                NodeRef cdlDocument = null;
                                // When several documents are associated, the loop leaves the last
                                // one in cdlDocument; with none, nothing is changed.
                                for (AssociationRef cdlAssoc : targetAssocs)
                                {
                                    cdlDocument = cdlAssoc.getTargetRef();
                                }
                                if (cdlDocument != null)
                                {
                                    logger.info("Replicating permissions from datalistitem: " + nodeRef + " to upload new revision comment: " + commentNodeRef);
                                    // Clears every permission set on the comment first, so only
                                    // the document's direct entries remain afterwards.
                                    permissionService.deletePermissions(commentNodeRef);
                                    Set<AccessPermission> permissions = permissionService.getAllSetPermissions(cdlDocument);
                                    boolean includeInherited = permissionService.getInheritParentPermissions(cdlDocument);

                                    for (AccessPermission permission : permissions)
                                    {
                                        // Inherited entries are skipped here; they reach the
                                        // comment through the inherit flag copied below instead.
                                        if (permission.isSetDirectly())
                                        {
                                            permissionService.setPermission(commentNodeRef, permission.getAuthority(), SiteModel.SITE_CONSUMER,
                                                    permission.getAccessStatus().equals(AccessStatus.ALLOWED));
                                        }
                                    }

                                    // Copying the flag last means the comment inherits from its
                                    // own parent exactly when the document inherits from its
                                    // parent.
                                    permissionService.setInheritParentPermissions(commentNodeRef, includeInherited);
                                }
                                return null;
                            }
                        });
                        return null;
                    }
                });
        }
    }

    /**
     * Setters are used by Spring for dependency injection before afterPropertiesSet runs.
     */
    public void setActivityService(ActivityService activityService)
    {
        this.activityService = activityService;
    }

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public void setTransactionHelper(RetryingTransactionHelper transactionHelper)
    {
        this.transactionHelper = transactionHelper;
    }

    public void setBehaviourFilter(BehaviourFilter behaviourFilter)
    {
        this.behaviourFilter = behaviourFilter;
    }

    public void setContentService(ContentService contentService)
    {
        this.contentService = contentService;
    }

    public void setPermissionService(PermissionService permissionService)
    {
        this.permissionService = permissionService;
    }

    public void setSiteService(SiteService siteService)
    {
        this.siteService = siteService;
    }

    public void setProjectService(ProjectService projectService)
    {
        this.projectService = projectService;
    }

    public void setLyseNodeUtils(LyseNodeUtils lyseNodeUtils)
    {
        this.lyseNodeUtils = lyseNodeUtils;
    }

    public void setDictionaryService(DictionaryService dictionaryService)
    {
        this.dictionaryService = dictionaryService;
    }

    public void setAuthorityService(AuthorityService authorityService)
    {
        this.authorityService = authorityService;
    }

    /**
     * Returns the creation date of the newest post in the node's COMMENTS topic, or null when the
     * topic or its posts are missing.
     */
    @Override
    public Date getLastCommentDateOnNode(NodeRef nodeRef)
    {
        NodeRef commentsFolder = getCommentsFolder(nodeRef, PostCommentParameter.CommentsTopicName.COMMENTS.getValue());
        if (commentsFolder != null)
        {
            Set<QName> types = new HashSet<QName>(1, 1.0f);
            types.add(ForumModel.TYPE_POST);

            List<NodeRef> sorted = new ArrayList<NodeRef>();
            // Only direct post children of the topic are read, so replies stored there count the
            // same as root comments.
            List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(commentsFolder, types);
            for (ChildAssociationRef child : childAssocs)
            {
                sorted.add(child.getChildRef());
            }
            // Sorted ascending by creation time, so the newest post ends up last.
            Collections.sort(sorted, getNodeCreationDateComparator(nodeService));
            if (!sorted.isEmpty())
            {

                // Takes the last entry; its created date is read again from the node rather than
                // from the comparator's cache.
                NodeRef youngest = sorted.get(sorted.size() - 1);
                return (Date) nodeService.getProperty(youngest, ContentModel.PROP_CREATED);
            }
            else
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns a comparator ordering nodes by cm:created, oldest first, with each node's date read
     * once per comparator instance.
     */
    public Comparator<NodeRef> getNodeCreationDateComparator(final NodeService nodeService)
    {
        return new Comparator<NodeRef>()
        {
            // Cache of creation times in milliseconds; a new comparator starts empty, so dates are
            // read fresh for each sort.
            private Map<NodeRef, Long> dates = new HashMap<NodeRef, Long>();

            @Override
            public int compare(NodeRef o1, NodeRef o2)
            {
                long date1 = getDate(o1);
                long date2 = getDate(o2);
                return Long.compare(date1, date2);
            }

            private long getDate(NodeRef node)
            {
                Long date = dates.get(node);
                if (date == null)
                {
                    Date dateObj = (Date) nodeService.getProperty(node, ContentModel.PROP_CREATED);
                    // A node without a created date is cached as -1 and therefore sorts before
                    // every dated node.
                    date = dateObj == null ? -1 : dateObj.getTime();
                    dates.put(node, date);
                }
                return date;
            }
        };
    }

    public void setSearchService(SearchService searchService)
    {
        this.searchService = searchService;
    }

    public void setLockService(LockService lockService)
    {
        this.lockService = lockService;
    }

}
