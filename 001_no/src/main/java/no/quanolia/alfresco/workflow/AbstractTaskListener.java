/*
 * Provides a common base for workflow task listeners that keep a workflow task and its related
 * datalist item in step. The final notify entry point copies the due date, a status value from the
 * item and the priority onto the task, then hands control to the subclass hook. Helpers copy
 * properties and associations between the item and task or execution variables, and resolve
 * reviewer groups into individual assignees. Other helpers file workflow attachments under the
 * site's document library, link them to the item, post comments and record transition activities.
 * Every helper reads the related datalist item from the execution variable that initTaskVariables
 * also requires.
 */
package no.quanolia.alfresco.workflow;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.activities.LyseActivityService;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.service.LyseCommentService;
import no.quanolia.alfresco.repo.utils.LyseAuthenticationUtil;
import no.quanolia.alfresco.repo.utils.LyseAuthenticationUtilImpl;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;
import no.quanolia.alfresco.workflow.utils.LyseStringUtils;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtil;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtilImpl;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.TaskListener;
import org.activiti.engine.delegate.VariableScope;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.WorkflowQNameConverter;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tika.exception.TikaException;
import org.xml.sax.SAXException;

/**
 * Subclasses supply their behaviour only through notifyInternal, because notify is final and
 * always runs initTaskVariables first.
 */
public abstract class AbstractTaskListener implements TaskListener {

    private static final long serialVersionUID = -8643729610214556547L;

    private final static Logger LOG = Logger.getLogger(AbstractTaskListener.class);

    /**
     * These four helpers are fetched once, when each listener instance is built, so the singletons
     * and the named context beans must already be available at that point.
     */
    protected final LyseWorkflowUtil workflowUtil = LyseWorkflowUtilImpl.getInstance();
    protected final LyseAuthenticationUtil lyseAuthenticationUtil = LyseAuthenticationUtilImpl.getInstance();
    protected final LyseActivityService lyseActivityService = (LyseActivityService) workflowUtil.getAlfrescoContextBean("lyse.lyseActivityService");
    protected final LyseNodeUtils nodeUtils = (LyseNodeUtils) this.workflowUtil.getAlfrescoContextBean("lyse.nodeUtils");

    /**
     * Some methods reach the workflow helper through this accessor and others through the field
     * directly; both give the same instance unless a subclass overrides this method.
     */
    protected LyseWorkflowUtil getLyseWorkflowUtil() {
        return workflowUtil;
    }

    /**
     * Reusable method to collect the assignees from the users of the reviewer groups associated to the datalist item.
     *
     */
    public ActivitiScriptNodeList getAssign(NodeRef datalistItem, QName assocReviewer, QName propReviewer) {

        // Builds the assignee list from every group linked through assocReviewer, and sets the
        // boolean propReviewer on the item to true as soon as at least one such link exists.
        AuthorityService as= getLyseWorkflowUtil().getServiceRegistry().getAuthorityService();
        NodeService nodeService =getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        ActivitiScriptNodeList assignees = new ActivitiScriptNodeList();

        List<AssociationRef> targetAssocs =nodeService.getTargetAssocs(datalistItem,assocReviewer);
        // When no reviewer is linked, the flag is left untouched and the loop below does nothing,
        // so an empty list is returned.
        if(!CollectionUtils.isEmpty(targetAssocs)) {
            /* Mark that the reviewer association has been filled */
            getLyseWorkflowUtil().getServiceRegistry().getNodeService().setProperty(datalistItem, propReviewer, true);
        }
        for(AssociationRef reviewerAssoc : targetAssocs) {
            // Each association target is expected to be a group node whose authority name property
            // holds the group name.
            String groupName = (String) nodeService.getProperty(reviewerAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_NAME);
            // Passing false for the immediate flag also returns users of nested subgroups, not
            // only direct members.
            Set<String> containedUsers = as.getContainedAuthorities(AuthorityType.USER, groupName, false);
            for (String user : containedUsers) {
                ActivitiScriptNode userNode = new ActivitiScriptNode(as.getAuthorityNodeRef(user),getLyseWorkflowUtil().getServiceRegistry());
                // Skips a node that is already in the list, so a user who belongs to two reviewer
                // groups appears once when the two script nodes compare equal.
                if (!assignees.contains(userNode)) {
                    assignees.add(userNode);
                }
            }
        }
        return assignees;
    }

    protected abstract void notifyInternal(DelegateTask task);

    /**
     * Runs the common setup and then the subclass hook, with trace logging of the task variables
     * before and after when trace is on.
     */
    public final void notify(DelegateTask task) {
        try {
            if(LOG.isTraceEnabled()) {
                LOG.trace("Execute");
                workflowUtil.logVariables(task);
            }

            ActivitiScriptNode datalistNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
            // The order matters here: the subclass hook can then rely on the due date, the status
            // variable and the priority already being set on the task.
            initTaskVariables(task);
            notifyInternal(task);

            if(LOG.isTraceEnabled()) {
                LOG.trace("End");
                workflowUtil.logVariables(task);
            }
        } catch(Exception e) {
            // The error is logged and then rethrown, so the workflow engine still sees the failure
            // and the task action does not complete silently.
            LOG.error("Error while executing notify", e);
            throw e;
        }
    }

    /**
     * Records the outcome of the task as an activity on the datalist item under the key
     * no.quanolia.task.transition, running as the currently fully authenticated user so the
     * activity is attributed to that user.
     */
    protected void postTaskTransitionActivity(final DelegateTask task, final NodeRef datalistItemNodeRef, final String taskOutcome) {
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("Posting task transition activity: outcome=%s, task=%s", taskOutcome, task));
                }
                lyseActivityService.addTaskTransitionActivity(datalistItemNodeRef, "no.quanolia.task.transition", task.getName(), taskOutcome);
                return null;
            }
        }, AuthenticationUtil.getFullyAuthenticatedUser());
    }

    /**
     * Posts a comment with a header built from the task, using the caller's restriction value; a
     * comment that is blank or that the string helper judges to be empty HTML is skipped.
     */
    protected void addDatalistComment(NodeRef datalistItemNodeRef, DelegateTask task, String comment, String commentRestriction) {
        LyseCommentService commentService = (LyseCommentService) workflowUtil.getAlfrescoContextBean("lyse.commentService");

        try {
            if (!StringUtils.isBlank(comment) && !LyseStringUtils.isEmptyHtml(comment)) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("Adding comment to datalist item %s: %s", datalistItemNodeRef, comment));
                }
                commentService.postCommentWithHeader(datalistItemNodeRef, comment, task, commentRestriction);
            } else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Skipped empty comment");
                }
            }
        } catch (TikaException | SAXException | IOException e) {
            // Failures while parsing the comment are logged and swallowed, so a bad comment does
            // not stop the workflow transition.
            LOG.error(e, e);
        }
    }

    /**
     * Works the same as the overload above but always uses the EXTERNAL comment restriction.
     */
    protected void addDatalistComment(NodeRef datalistItemNodeRef, DelegateTask task, String comment) {
        LyseCommentService commentService = (LyseCommentService) workflowUtil.getAlfrescoContextBean("lyse.commentService");

        try {
            if (!StringUtils.isBlank(comment) && !LyseStringUtils.isEmptyHtml(comment)) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("Adding comment to datalist item %s: %s", datalistItemNodeRef, comment));
                }
                commentService.postCommentWithHeader(datalistItemNodeRef, comment, task, CommentRestriction.EXTERNAL.toString());
            } else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Skipped empty comment");
                }
            }
        } catch (TikaException | SAXException | IOException e) {
            LOG.error(e, e);
        }
    }

    /**
     * Removes each variable named by mapping its QName through the workflow converter; a null
     * varargs array removes nothing.
     */
    protected void removeVariables(VariableScope scope, QName... properties) {
        if (properties != null) {
            for (QName property : properties) {
                scope.removeVariable(workflowUtil.getWorkflowQNameConverter().mapQNameToName(property));
            }
        }
    }

    /**
     * Prepares a new task from the execution and the datalist item; the execution must hold the
     * related datalist item, because its node reference is read without a null check.
     */
    protected void initTaskVariables(DelegateTask task) {
        // The due date is copied only when one is set, so the task keeps any due date it already
        // has.
        Date dueDate = (Date) workflowUtil.getTaskVar(task, WorkflowModel.PROP_WORKFLOW_DUE_DATE);
        if (dueDate != null) {
            task.setDueDate(dueDate);
        }

        //Store properties defined as default value on the datalist's type into task
        NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        DictionaryService dictionaryService = getLyseWorkflowUtil().getServiceRegistry().getDictionaryService();

        ActivitiScriptNode datalistItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        NodeRef nodeRef = datalistItemScriptNode.getNodeRef();
        QName type= nodeService.getType(nodeRef);
        TypeDefinition typeDefinition = dictionaryService.getType(type);

        // Only item types that are subtypes of the status item type carry a status mapping; for
        // any other type the status step is skipped.
        Collection<QName> datalistStatusDrivenTypes = dictionaryService.getSubTypes(LyseDatalistModel.TYPE_LYSE_DATALIST_STATUS_ITEM, true);
        if(datalistStatusDrivenTypes.contains(typeDefinition.getName())) {
             /* Collect review status property from default value of the property defined as review status */
            PropertyDefinition reviewStatusNamePropDef = typeDefinition.getProperties().get(LyseDatalistModel.PROP_STATUS_PROPERTY_NAME);

            if (reviewStatusNamePropDef != null && reviewStatusNamePropDef.getName() != null) {
                String reviewStatusName = reviewStatusNamePropDef.getDefaultValue();
                if (StringUtils.isNotBlank(reviewStatusName)) {
                    // The trimmed default value is parsed as a QName string, so it must be in full
                    // namespace form, for example {uri}status, to resolve to the right property.
                    QName reviewStatusQName = QName.createQName(reviewStatusNamePropDef.getDefaultValue().trim());
                    // The status property is written back with its current value before being
                    // copied into the task variable of the same name.
                    nodeService.setProperty(nodeRef, reviewStatusQName, nodeService.getProperty(nodeRef, reviewStatusQName));
                    getLyseWorkflowUtil().setTaskVar(task,reviewStatusQName, nodeService.getProperty(nodeRef, reviewStatusQName));
                }
            }
        }

        Integer priority = (Integer)workflowUtil.getExecutionVar(task.getExecution(), WorkflowModel.PROP_WORKFLOW_PRIORITY);
        // Falls back to priority 2 when the execution has no workflow priority variable.
        task.setPriority(priority != null ? priority : 2);
    }

    /**
     * Stores the task creation time as a task-local variable, running as the system user.
     */
    protected void setTaskStartTime(final DelegateTask task) {
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                String localName = workflowUtil.getWorkflowQNameConverter().mapQNameToName(LyseWorkflowModel.PROP_TASK_STARTTIME);
                task.setVariableLocal(localName, task.getCreateTime());
                return null;
            }
        }, AuthenticationUtil.getSystemUserName());
    }

    /**
     * Files the given nodes under Attachments/folderName/subFolderName in the document library of
     * the item's site, creating the two lower folders when they are missing; a null or empty list
     * returns before any lookup.
     */
    protected void moveToAttachmentsFolder(String folderName, String subFolderName, NodeRef datalistItemNodeRef, List<NodeRef> nodes) {

        if (nodes==null || nodes.size() <= 0) {
            return;
        }
        NodeService nodeService = workflowUtil.getServiceRegistry().getNodeService();
        SiteService siteService = workflowUtil.getServiceRegistry().getSiteService();
        ProjectService projectService = (ProjectService) workflowUtil.getAlfrescoContextBean("lyse.projectService");

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Moving nodes to attachments folder %s / %s", folderName, subFolderName));
        }

        // Find attachments folder
        SiteInfo site = siteService.getSite(datalistItemNodeRef);
        // The item must belong to a site, since the site's short name is used to locate its
        // document library.
        NodeRef doclib = siteService.getContainer(site.getShortName(), "documentLibrary");

        if (LOG.isTraceEnabled()) {
            LOG.trace("Doclib: " + doclib);
        }

        // The Attachments folder itself is only looked up, never created, so it must already exist
        // in the document library.
        NodeRef attachmentsFolder = nodeService.getChildByName(doclib, ContentModel.ASSOC_CONTAINS, "Attachments");

        if (LOG.isTraceEnabled()) {
            LOG.trace("Attachments folder: " + attachmentsFolder);
        }

        NodeRef folderNode = nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, folderName);
        if (folderNode == null) {

            HashMap<QName, Serializable> properties = new HashMap<QName, Serializable>();
            properties.put(ContentModel.PROP_NAME, folderName);
            if (LOG.isTraceEnabled()) {
                LOG.trace("Creating folder " + folderName);
            }
            folderNode = nodeService.createNode(
                    attachmentsFolder,
                    ContentModel.ASSOC_CONTAINS,
                    QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, folderName),
                    ContentModel.TYPE_FOLDER, properties).getChildRef();
        }

        NodeRef subFolderNode = nodeService.getChildByName(folderNode, ContentModel.ASSOC_CONTAINS, subFolderName);
        if (subFolderNode == null) {

            HashMap<QName, Serializable> properties = new HashMap<QName, Serializable>();
            properties.put(ContentModel.PROP_NAME, subFolderName);
            if (LOG.isTraceEnabled()) {
                LOG.trace("Creating subfolder " + subFolderName);
            }
            subFolderNode = nodeService.createNode(
                    folderNode,
                    ContentModel.ASSOC_CONTAINS,
                    QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, subFolderName),
                    ContentModel.TYPE_FOLDER, properties).getChildRef();
        }

        // Each node is moved into the subfolder with an association name built from its final name
        // in the content model namespace.
        for (NodeRef node : nodes) {

            // Check if node is already in the folder
            if (nodeService.getPrimaryParent(node).getParentRef().equals(subFolderNode)) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Node already in the folder, skipping " + node);
                }
                continue;
            }

            // Get unique name and move
            String name = (String) nodeService.getProperty(node, ContentModel.PROP_NAME);
            String originalName = name;

            if (LOG.isTraceEnabled()) {
                LOG.trace("Moving node: " + name);
            }

            // The project service returns a child name that is unique in the subfolder; when it
            // differs from the current name, the node is renamed before the move so that the name
            // and the association name match.
            name = projectService.getUniqueChildName(subFolderNode, ContentModel.ASSOC_CONTAINS, name);

            QName qname = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, name);

            if (!originalName.equals(name) ) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Updating name: " + name);
                }
                nodeService.setProperty(node, ContentModel.PROP_NAME, name);
            }

            nodeService.moveNode(node, subFolderNode, ContentModel.ASSOC_CONTAINS, qname);

            if (LOG.isTraceEnabled()) {
                LOG.trace("Moved node: " + name);
            }
        }

    }

    /**
     * Creates an association of the given type from the datalist item to each node not already
     * linked, and returns only the nodes that were newly linked.
     */
    protected List<NodeRef> associateToDatalist(NodeRef datalistNodeRef, List<NodeRef> nodeRefs, QName associationType) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Associate to datalist");
        }
        List<NodeRef> addedAssocNodes = new ArrayList<>();

        for (NodeRef nodeRef : nodeRefs) {
            // The existing targets are re-read on each pass, so a node listed twice in the input
            // is linked only once, on its first occurrence.
            Collection<NodeRef> existingAssociatedNodes = nodeUtils.getTargetNodes(datalistNodeRef, associationType);
            if (!existingAssociatedNodes.contains(nodeRef)) {
                workflowUtil.getServiceRegistry().getNodeService().createAssociation(datalistNodeRef, nodeRef, associationType);
                addedAssocNodes.add(nodeRef);
            }
        }
        return addedAssocNodes;
    }

    /**
     * Deletes every datalist attachment that is no longer in the workflow attachment list; the
     * workflow list must be non-null whenever the datalist list has entries.
     */
    protected void removeDeletedAttachmentsFromDatalist(ArrayList<NodeRef> wfAttachmentList, ArrayList<NodeRef> datalistAttachments) {

        if (datalistAttachments!=null && datalistAttachments.size()>0) {

            for(final NodeRef datalistAttchment : datalistAttachments) {

                if(wfAttachmentList.contains(datalistAttchment)==false) {

                    //Delete
                    AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {

						@Override
						public Void doWork() throws Exception {
							 if (LOG.isTraceEnabled()) {
	                                LOG.trace(String.format("Deleting attachment with nodeRef %sfrom datalist since its been deleted from attachments in workflow", datalistAttchment));
	                           }
	                                NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
	                                // A node that has already gone is skipped; otherwise it is
	                                // unlocked and the undeletable aspect is removed first,
	                                // because either one would block deleteNode.
	                                if (nodeService.exists(datalistAttchment)) {
	                                    workflowUtil.unlockNode(datalistAttchment);
	                                    if (nodeService.hasAspect(datalistAttchment, ContentModel.ASPECT_UNDELETABLE)) {
	                                        nodeService.removeAspect(datalistAttchment, ContentModel.ASPECT_UNDELETABLE);
	                                    }
	                                    nodeService.deleteNode(datalistAttchment);
	                                }
							 return null;
						}

					}, AuthenticationUtil.getSystemUserName());
                }
            }
        }
    }

    /**
     * Copies item property values into task variables under converter-mapped names, null values
     * included, and turns each association into a collection of its target node references.
     */
    protected void copyFromDatalist(NodeRef nodeRef, DelegateTask task, Collection<QName> properties, Collection<QName> associations) {
        NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        WorkflowQNameConverter converter = getLyseWorkflowUtil().getWorkflowQNameConverter();

        if (properties != null) {
            for (QName property : properties) {
                Object value = nodeService.getProperty(nodeRef, property);
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("copyFromDatalist: property %s (class: %s): %s", property, (value != null ? value.getClass() : null), value));
                }
                task.setVariable(converter.mapQNameToName(property), value);
            }
        }

        if (associations != null) {
            for (QName association : associations) {
                List<AssociationRef> associationRefs = nodeService.getTargetAssocs(nodeRef, association);
                Collection<NodeRef> nodeRefs = new ArrayList<>(associationRefs.size());
                for (AssociationRef associationRef : associationRefs) {
                    nodeRefs.add(associationRef.getTargetRef());
                }
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("copyFromDatalist: association %s: %s", association, nodeRefs));
                }
                task.setVariable(converter.mapQNameToName(association), nodeRefs);
            }
        }
    }



    /**
     * Copies task variables back onto the item and mirrors each value into an execution variable,
     * so later tasks of the same process see the update.
     */
    protected void copyToDatalist(NodeRef nodeRef, DelegateTask task, Collection<QName> properties, Collection<QName> associations) {
        NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        WorkflowQNameConverter converter = getLyseWorkflowUtil().getWorkflowQNameConverter();

        if (properties != null) {
            for (QName property : properties) {
                Object value = task.getVariable(converter.mapQNameToName(property));
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("copyToDatalist: property %s (class: %s): %s", property, (value != null ? value.getClass() : null), value));
                }
                // Each value is cast to Serializable for the node service, so a property variable
                // must hold a serializable value.
                nodeService.setProperty(nodeRef, property, (Serializable) value);
                getLyseWorkflowUtil().setExecutionVar(task.getExecution(), property, value);
            }
        }

        if (associations != null) {
            for (QName association : associations) {
                String variableName = converter.mapQNameToName(association);
                Object value = task.getVariable(variableName);

                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("copyToDatalist: association %s (class: %s): %s", association, (value != null ? value.getClass() : null), value));
                }

                // A list of nodes replaces the association targets on the item and is stored in
                // the execution as their references joined by commas, for example two nodes give
                // "ref1,ref2".
                if (value instanceof ActivitiScriptNodeList) {
                    List<NodeRef> nodes = ((ActivitiScriptNodeList) value).getNodeReferences();
                    nodeService.setAssociations(nodeRef, association, nodes);
                    value = StringUtils.join(nodes, ',');
                } else if (value instanceof ActivitiScriptNode) {
                    NodeRef node = ((ActivitiScriptNode) value).getNodeRef();
                    nodeService.setAssociations(nodeRef, association, Collections.singletonList(node));
                    value = node.toString();
                } else if (value != null) {
                    LOG.error("Don't know how to handle this type: " + value.getClass());
                }
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("Setting assoc %s to %s",variableName,value));
                }
                task.getExecution().setVariable(variableName, value);
            }
        }
    }

    /**
     * Keeps a single association on the item in step with the task variable of the same name, and
     * sets workflowProp to the contentType property read from the chosen target node.
     */
    protected void setWorkflowTaskAndAssoc(DelegateTask task, NodeService nodeService, NodeRef datalistItem, QName association, QName workflowProp, QName contentType) {
        Object associationValue = getLyseWorkflowUtil().getTaskVar(task, association);
        NodeRef associationNodeRef = null;
        if (associationValue != null) {
            if (associationValue instanceof ActivitiScriptNodeList) {
                ActivitiScriptNodeList associationScriptNodeList = (ActivitiScriptNodeList) associationValue;
                // An empty node list clears the association on the item and sets workflowProp to
                // an empty string.
                if (org.apache.commons.collections.CollectionUtils.isEmpty(associationScriptNodeList) || associationScriptNodeList.isEmpty()) {
                    nodeService.setAssociations(datalistItem, association, new ArrayList<NodeRef>());
                    getLyseWorkflowUtil().setTaskVar(task, workflowProp, "");
                } else {
                    // Only the first node of a list is used, so a list of three nodes leaves just
                    // the first one associated.
                    associationNodeRef = associationScriptNodeList.get(0).getNodeRef();
                }
            } else {
                // Any non-list value is cast to a single script node, so another type would fail
                // the cast here.
                ActivitiScriptNode associationScriptNode = (ActivitiScriptNode) associationValue;
                associationNodeRef = associationScriptNode.getNodeRef();
            }

            if (associationNodeRef != null) {
                getLyseWorkflowUtil().setTaskVar(task, workflowProp, nodeService.getProperty(associationNodeRef, contentType));

                List<NodeRef> associations = new ArrayList<>();
                associations.add(associationNodeRef);
                nodeService.setAssociations(datalistItem, association, associations);
            }
        } else {
            // No task value at all clears both the association and workflowProp, just as an empty
            // list does.
            List<NodeRef> associations = new ArrayList<>();
            getLyseWorkflowUtil().setTaskVar(task, workflowProp, "");
            nodeService.setAssociations(datalistItem, association, associations);
        }
    }

    /**
     * Files the workflow attachments in a subfolder named after the item's numeric datalist id (id
     * 42 gives Attachments/folderName/42), then links them to the item and locks them, in that
     * order.
     */
    protected void handleWorkflowAttachments(VariableScope scope, NodeRef dataListItem, String folderName) {
        ActivitiScriptNodeList attachments = workflowUtil.getNodeList(scope, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        if (attachments != null) {
            // The item must carry a datalist id, because the value is unboxed to build the
            // subfolder name.
            Integer itemId = (Integer) workflowUtil.getServiceRegistry().getNodeService().getProperty(dataListItem, DatalistIDService.PROP_DATALISTITEM_ID);
            moveToAttachmentsFolder(folderName, itemId.toString(), dataListItem, attachments.getNodeReferences());
            associateToDatalist(dataListItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
            workflowUtil.lockNodes(attachments);
        }
    }
}
