/*
 * Reacts to repository events on TYPE_CDL_LIST items and their linked content through Alfresco
 * policy behaviours, which afterPropertiesSet registers once per class loader. onCreateNode gives
 * a new item its own attachment folder and versioned, locked placeholder files linked back by
 * associations, with three more placeholders on sites using the "epc-engineering-site" preset.
 * Property updates on engineering items start the review workflow and keep the drawing status in
 * step with the review status, and uploads to an as-built file set the item to AS_BUILT, which
 * feeds back into that drawing-status step. Deletion is split across two calls: beforeDeleteNode
 * blocks direct deletion of linked documents and collects an item's documents in a per-thread,
 * per-transaction set, and onDeleteNode deletes them at commit. Removing an association revokes
 * interface-reviewer permissions and deletes the file it pointed to.
 */
package no.quanolia.alfresco.repo.policy;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.activities.LyseActivityService;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.content.ContentServicePolicies;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.cmr.version.VersionType;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.PropertyMap;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * This class handles policies relating to the Contractors Documents and Drawings list module.
 */
public class CdlPolicies
        extends AbstractInterfaceReviewerPolicy
        implements ContentServicePolicies.OnContentUpdatePolicy, NodeServicePolicies.OnUpdatePropertiesPolicy,
        NodeServicePolicies.OnCreateNodePolicy, InitializingBean,
        NodeServicePolicies.BeforeDeleteNodePolicy, NodeServicePolicies.OnDeleteNodePolicy,
        NodeServicePolicies.OnCreateAssociationPolicy, NodeServicePolicies.OnDeleteAssociationPolicy
{

    private static final Logger LOGGER = Logger.getLogger(CdlPolicies.class);

    /**
     * Transaction resource key marking that the per-thread set was started in the current transaction.
     */
    private static final String KEY_NODES_TO_DELETE = CdlPolicies.class.getName() + ".nodesToDelete";

    /**
     * Flag indicating whether this class has completed it's associations
     */
    private static boolean isInitialized = false;

    /**
     * Document nodes collected by beforeDeleteNode and consumed by onDeleteNode; a thread-local
     * set is replaced whenever KEY_NODES_TO_DELETE is missing from the current transaction, so
     * entries left over from an earlier transaction on a reused thread are never deleted by a
     * later one.
     */
    private ThreadLocal<Set<NodeRef>> nodesToDelete = new ThreadLocal<Set<NodeRef>>();

    /**
     * Collaborators set through the setters at the end of the class; afterPropertiesSet asserts
     * that each of these six is non-null.
     */
    private WorkflowService workflowService;

    private ContentService contentService;

    private DatalistIDService datalistIDService;

    private VersionService versionService;

    private LyseActivityService lyseActivityService;
    
    private LyseWorkflowService lyseWorkflowService;

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception
    {

        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace("Entered afterPropertiesSet");
        }
        // The flag is static, so the bindings are made once per class loader even if several
        // instances of this bean are created; later instances only run the assertions below.
        if (!isInitialized)
        {
            // FIRST_EVENT calls the handler only for the first matching event per node in a
            // transaction, EVERY_EVENT for each one, and TRANSACTION_COMMIT queues it until
            // commit; beforeDeleteNode is bound both to list items and to LyseModel.TYPE_CONTENT
            // nodes so it can guard linked documents too.
            policyComponent.bindClassBehaviour(
                    NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, LyseDatalistModel.TYPE_CDL_LIST,
                    new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));

            policyComponent.bindClassBehaviour(
                    NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, LyseModel.TYPE_CONTENT,
                    new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));

            // Runs at commit, after the beforeDeleteNode calls of the transaction have filled
            // nodesToDelete.
            policyComponent.bindClassBehaviour(
                    NodeServicePolicies.OnDeleteNodePolicy.QNAME, LyseDatalistModel.TYPE_CDL_LIST,
                    new JavaBehaviour(this, "onDeleteNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            policyComponent.bindClassBehaviour(
                    NodeServicePolicies.OnUpdatePropertiesPolicy.QNAME, LyseDatalistModel.TYPE_CDL_LIST,
                    new JavaBehaviour(this, "onUpdateProperties", Behaviour.NotificationFrequency.EVERY_EVENT));

            // Reviewer association changes drive the inherited permission grant and revoke in
            // onCreateAssociation and onDeleteAssociation.
            policyComponent.bindAssociationBehaviour(
                    NodeServicePolicies.OnCreateAssociationPolicy.QNAME,
                    LyseDatalistModel.TYPE_CDL_LIST, LyseDatalistModel.ASSOC_CDL_INTERFACE_REVIEWERS,
                    new JavaBehaviour(this, "onCreateAssociation",
                            Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            policyComponent.bindAssociationBehaviour(
                    NodeServicePolicies.OnDeleteAssociationPolicy.QNAME,
                    LyseDatalistModel.TYPE_CDL_LIST, LyseDatalistModel.ASSOC_CDL_INTERFACE_REVIEWERS,
                    new JavaBehaviour(this, "onDeleteAssociation",
                            Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            policyComponent.bindAssociationBehaviour(
                    NodeServicePolicies.OnCreateAssociationPolicy.QNAME,
                    LyseDatalistModel.TYPE_CDL_LIST, LyseModel.ASSOC_CDL_DOCUMENT,
                    new JavaBehaviour(this, "onCreateAssociation",
                            Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            policyComponent.bindAssociationBehaviour(
                    NodeServicePolicies.OnDeleteAssociationPolicy.QNAME,
                    LyseDatalistModel.TYPE_CDL_LIST, LyseModel.ASSOC_CDL_DOCUMENT,
                    new JavaBehaviour(this, "onDeleteAssociation",
                            Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            // Unlike the other association bindings, creating an attachments association is
            // handled immediately instead of at commit.
            policyComponent.bindAssociationBehaviour(
                    NodeServicePolicies.OnCreateAssociationPolicy.QNAME,
                    LyseDatalistModel.TYPE_CDL_LIST, LyseDatalistModel.ASSOC_ATTACHMENTS,
                    new JavaBehaviour(this, "onCreateAssociation", Behaviour.NotificationFrequency.FIRST_EVENT));

            policyComponent.bindAssociationBehaviour(
                    NodeServicePolicies.OnDeleteAssociationPolicy.QNAME,
                    LyseDatalistModel.TYPE_CDL_LIST, LyseDatalistModel.ASSOC_ATTACHMENTS,
                    new JavaBehaviour(this, "onDeleteAssociation",
                            Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            // The three engineering associations are bound only for deletion, so creating them in
            // onCreateNode does not call onCreateAssociation.
            policyComponent.bindAssociationBehaviour(
                    NodeServicePolicies.OnDeleteAssociationPolicy.QNAME,
                    LyseDatalistModel.TYPE_CDL_LIST, LyseModel.ASSOC_ENG_REDLINED_ATTACHMENT,
                    new JavaBehaviour(this, "onDeleteAssociation",
                            Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            policyComponent.bindAssociationBehaviour(
                    NodeServicePolicies.OnDeleteAssociationPolicy.QNAME,
                    LyseDatalistModel.TYPE_CDL_LIST, LyseModel.ASSOC_ENG_IFC_ATTACHMENT,
                    new JavaBehaviour(this, "onDeleteAssociation",
                            Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            policyComponent.bindAssociationBehaviour(
                    NodeServicePolicies.OnDeleteAssociationPolicy.QNAME,
                    LyseDatalistModel.TYPE_CDL_LIST, LyseModel.ASSOC_ENG_AS_BUILT_ATTACHMENT,
                    new JavaBehaviour(this, "onDeleteAssociation",
                            Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            // Bound to every plain content node, not only list-related ones; onContentUpdate
            // itself filters for files that are targets of an as-built association.
            policyComponent.bindClassBehaviour(
                    ContentServicePolicies.OnContentUpdatePolicy.QNAME, ContentModel.TYPE_CONTENT,
                    new JavaBehaviour(this, "onContentUpdate", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

            // Set only after every binding above has been made.
            isInitialized = true;
        }

        // Spring's Assert throws IllegalArgumentException for a missing dependency, which makes
        // bean initialisation fail.
        Assert.notNull(workflowService, "You must provide an instance of WorkflowService.");
        Assert.notNull(lyseActivityService, "You must provide an instance of LyseActivityService.");
        Assert.notNull(versionService, "You must provide an instance of VersionService.");
        Assert.notNull(contentService, "You must provide an instance of ContentService.");
        Assert.notNull(datalistIDService, "You must provide an instance of DatalistIDService.");
        Assert.notNull(lyseWorkflowService, "You must provide an instance of lyse.workflowService.");
    }

    /* (non-Javadoc)
     * @see org.alfresco.repo.node.NodeServicePolicies.OnUpdatePropertiesPolicy#onUpdateProperties(org.alfresco.service.cmr.repository.NodeRef, java.util.Map, java.util.Map)
     */
    public void onUpdateProperties(final NodeRef nodeRef, final Map<QName, Serializable> before,
                                   final Map<QName, Serializable> after)
    {
        // this does not activate for all modules other than engineering
        if (!nodeService.hasAspect(nodeRef, LyseModel.ASPECT_ENGINEERING_ASPECT))
        {
            return;
        }
        // Both steps run as the system user, so the workflow start and the property writes below
        // do not depend on the permissions of the user who changed the item.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>()
        {
            /* (non-Javadoc)
                 * @see org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork#doWork()
                 */
            public Object doWork() throws Exception
            {

                // Start the review workflow when the start-new-review flag changes to true.
                if (CdlPolicies.this.propertyChanged(LyseModel.PROP_ENG_START_NEW_REVIEW, before, after))
                {
                    // check if the value of PROP_START_NEW_REVIEW property is true or false.
                    Boolean startNewReview = (Boolean) after.get(LyseModel.PROP_ENG_START_NEW_REVIEW);
                    String cdlReviewStatus = (String) before.get(LyseModel.PROP_CDL_REVIEW_STATUS);
                    
                    // Only a change to true starts a review; a change to false, including the
                    // reset below, falls through and does nothing.
                    if (BooleanUtils.isTrue(startNewReview))
                    {
                    	
                    	// The item needs at least one company-review-responsible target; otherwise
                    	// the runtime exception propagates out of the property update before any
                    	// workflow is started.
                    	if (!hasResponsible(nodeRef))
                    	{
                    		throw new AlfrescoRuntimeException("error.responsiblesMissing");
                    	}
                    	CdlPolicies.this.lyseWorkflowService.startWorkflow(nodeRef);
                    	
                    	// Disables policy behaviours for this node, so the following reset of the
                    	// flag does not fire this or other behaviours on it again.
                    	behaviourFilter.disableBehaviour(nodeRef);
                    	
                    	// Resetting to false lets propertyChanged see the next change to true as a
                    	// new request.
                    	CdlPolicies.this.nodeService.setProperty(nodeRef, LyseModel.PROP_ENG_START_NEW_REVIEW, false);
                    }
                }
                
                
                if (CdlPolicies.this.propertyChanged(LyseModel.PROP_CDL_REVIEW_STATUS, before, after))
                {
                	
                	// Worked cases: a new status of COMPANY_REVIEW, APPROVED_WITH_COMMENTS or
                	// APPROVED sets the drawing status to UNDER_REVISION, while any other status,
                	// such as AS_BUILT set by onContentUpdate or DRAFT, is copied unchanged into
                	// the drawing status.
                	String reviewStatus = (String) after.get(LyseModel.PROP_CDL_REVIEW_STATUS);
                	if (reviewStatus.equals(LyseModel.CdlReviewStatus.COMPANY_REVIEW.getValue()) || 
                			reviewStatus.equals(LyseModel.CdlReviewStatus.APPROVED_WITH_COMMENTS.getValue()) ||
                					reviewStatus.equals(LyseModel.CdlReviewStatus.APPROVED.getValue()))
                	{
                		CdlPolicies.this.nodeService.setProperty(nodeRef, 
                    			LyseModel.PROP_ENG_DRAWING_STATUS, 
                    			LyseModel.EngDrawingStatus.UNDER_REVISION.getValue());
                	}
                	else
                	{
                		CdlPolicies.this.nodeService.setProperty(nodeRef, 
                    			LyseModel.PROP_ENG_DRAWING_STATUS, 
                    			reviewStatus);
                	}
                }

                return null;
            }
        });
    }

    /* (non-Javadoc)
     * @see org.alfresco.repo.node.NodeServicePolicies.OnCreateNodePolicy#onCreateNode(org.alfresco.service.cmr.repository.ChildAssociationRef)
     */
    public void onCreateNode(final ChildAssociationRef childAssocRef)
    {
        // The site is looked up as the system user; the new item's parent must lie inside a site,
        // because site is dereferenced unguarded below.
        SiteInfo site = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<SiteInfo>()
        {
            /* (non-Javadoc)
                 * @see org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork#doWork()
                 */
            public SiteInfo doWork() throws Exception
            {
                return CdlPolicies.this.siteService.getSite(childAssocRef.getParentRef());
            }
        });
        // Placeholders go under documentLibrary/Attachments, in a subfolder chosen by the site
        // preset below.
        NodeRef doclib = siteService.getContainer(site.getShortName(), "documentLibrary");
        NodeRef attachmentsFolder = nodeService.getChildByName(doclib, ContentModel.ASSOC_CONTAINS, "Attachments");
        NodeRef docContainer =  null;
        // Engineering items also get the engineering aspect, which onUpdateProperties requires
        // before acting, and are tagged with query list type "drawings".
        if ("epc-engineering-site".equals(site.getSitePreset())) {
        	nodeService.addAspect(childAssocRef.getChildRef(), LyseModel.ASPECT_ENGINEERING_ASPECT, null);
        	PropertyMap props = new PropertyMap();
        	props.put(LyseModel.PROP_QUERY_LIST_TYPE, "drawings");
        	nodeService.addAspect(childAssocRef.getChildRef(), LyseModel.ASPECT_EXCLUDE_FROM_QUERY_LIST, props);
        	docContainer = nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, "Engineerings Documents");
        } else {
        	docContainer = nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, "Contractors Documents");
        }
        // Every new item starts in DRAFT review status.
        nodeService.setProperty(childAssocRef.getChildRef(), LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.DRAFT.getValue());
        nodeService.addAspect(childAssocRef.getChildRef(), LyseModel.ASPECT_REPLICATE_SHORTNAME, null);

        // One folder per item, named after the item's node id so that names do not collide within
        // the subfolder.
        String attachmentFolderName = QName.createValidLocalName(String.valueOf(childAssocRef.getChildRef().getId()));

        NodeRef cdlAttachments = nodeService
                .createNode(docContainer, ContentModel.ASSOC_CONTAINS,
                        QName.createQName("http://www.alfresco.org/model/content/1.0", attachmentFolderName),
                        ContentModel.TYPE_FOLDER).getChildRef();
        nodeService.setProperty(cdlAttachments, ContentModel.PROP_NAME, attachmentFolderName);

        nodeService.addAspect(childAssocRef.getChildRef(), LyseDatalistModel.ASPECT_LINKED_DOCLIB_FOLDER, null);
        // Links the item to its folder through the linked doclib folder association.
        nodeService.createAssociation(childAssocRef.getChildRef(), cdlAttachments,
                LyseDatalistModel.ASSOC_LINKED_DOCLIB_FOLDER);

        PropertyMap properties = new PropertyMap();

        // PROP_DATALISTITEM_ID must already hold an Integer here; the unboxing cast fails on a
        // missing value.
        int nextId = (Integer) nodeService.getProperty(childAssocRef.getChildRef(),
                DatalistIDService.PROP_DATALISTITEM_ID);
        // With an item id of 42 the placeholder is named "42-fileholder.txt", while its child
        // association name is just "42".
        properties.put(ContentModel.PROP_NAME, String.valueOf(nextId) + "-fileholder.txt");

        NodeRef cdlDocumentNodeRef = nodeService
                .createNode(cdlAttachments, ContentModel.ASSOC_CONTAINS,
                        QName.createQName("http://www.alfresco.org/model/content/1.0",
                                QName.createValidLocalName(String.valueOf(nextId))), ContentModel.TYPE_CONTENT,
                        properties).getChildRef();

        // The third argument true makes the writer update the node's content property when the
        // write finishes.
        ContentWriter contentWriter = contentService
                .getWriter(cdlDocumentNodeRef, ContentModel.PROP_CONTENT, true);
        contentWriter.setMimetype("text/plain");
        contentWriter
                .putContent("This is a placeholder file for a contractors document. Use upload new revision in the Contractors Document list to update the content");

        // ASPECT_CDL_RELATED together with the association created below is what makes
        // beforeDeleteNode refuse a direct deletion of this file; the minor version gives the
        // placeholder an initial version history.
        nodeService.addAspect(cdlDocumentNodeRef, LyseModel.ASPECT_CDL_RELATED, null);
        nodeService.addAspect(cdlDocumentNodeRef, LyseModel.ASPECT_LOCKED, null);
        versionService.createVersion(cdlDocumentNodeRef,
                Collections.singletonMap("versionType", (Serializable) VersionType.MINOR));

        // Creating this association fires onCreateAssociation at commit, and beforeDeleteNode and
        // onDeleteAssociation later follow it to delete this file along with the item.
        nodeService.createAssociation(childAssocRef.getChildRef(), cdlDocumentNodeRef, LyseModel.ASSOC_CDL_DOCUMENT);
        
        // With an id of 42 the engineering placeholders are "42-as-built-fileholder.txt",
        // "42-redlined-fileholder.txt" and "42-ifc-fileholder.txt", each using the full file name
        // as its association name.
        if ("epc-engineering-site".equals(site.getSitePreset())) {
        	properties = new PropertyMap();
        	
        	properties.put(ContentModel.PROP_NAME, String.valueOf(nextId) + "-as-built-fileholder.txt");
        	NodeRef engAsBuiltNodeRef = nodeService.createNode(cdlAttachments, ContentModel.ASSOC_CONTAINS, 
        			QName.createQName("http://www.alfresco.org/model/content/1.0", 
        					QName.createValidLocalName(String.valueOf(nextId) + "-as-built-fileholder.txt")), 
        					ContentModel.TYPE_CONTENT, 
        					properties
        					).getChildRef();
        	
        	// Behaviours are off for the placeholder write so that onContentUpdate is not queued
        	// for it; at commit the as-built association created below would exist, and that
        	// handler would otherwise mark the new item AS_BUILT.
        	behaviourFilter.disableBehaviour(engAsBuiltNodeRef);
        	
        	contentWriter = contentService.getWriter(engAsBuiltNodeRef, ContentModel.PROP_CONTENT, true);
        	contentWriter.setMimetype("text/plain");
        	contentWriter.putContent("This is a placeholder file for a as built document. Use upload as built in the Engineering's Document list to update the content");
        	
        	behaviourFilter.enableBehaviour(engAsBuiltNodeRef);
        	
        	nodeService.addAspect(engAsBuiltNodeRef, LyseModel.ASPECT_CDL_RELATED, null);
        	nodeService.addAspect(engAsBuiltNodeRef, LyseModel.ASPECT_LOCKED, null);
            // Of the three engineering placeholders, only the as-built file gets the
            // replicate-shortname aspect.
            nodeService.addAspect(engAsBuiltNodeRef, LyseModel.ASPECT_REPLICATE_SHORTNAME, null);

        	versionService.createVersion(engAsBuiltNodeRef, 
        			Collections.singletonMap("versionType", (Serializable) VersionType.MINOR));
        	// Linking as-built, redlined and ifc files to the item means removing any of these
        	// associations later deletes the file in onDeleteAssociation.
        	nodeService.createAssociation(childAssocRef.getChildRef(), engAsBuiltNodeRef, LyseModel.ASSOC_ENG_AS_BUILT_ATTACHMENT);
        	
        	// redlined attachment
        	properties = new PropertyMap();
        	properties.put(ContentModel.PROP_NAME, String.valueOf(nextId) + "-redlined-fileholder.txt");
        	NodeRef engRedlinedNodeRef = nodeService.createNode(cdlAttachments, ContentModel.ASSOC_CONTAINS, 
        			QName.createQName("http://www.alfresco.org/model/content/1.0", 
        					QName.createValidLocalName(String.valueOf(nextId) + "-redlined-fileholder.txt")), 
        					ContentModel.TYPE_CONTENT, 
        					properties
        					).getChildRef();
        	
        	// This write needs no disabled behaviours, because onContentUpdate only reacts to
        	// targets of as-built associations.
        	contentWriter = contentService.getWriter(engRedlinedNodeRef, ContentModel.PROP_CONTENT, true);
        	contentWriter.setMimetype("text/plain");
        	contentWriter.putContent("This is a placeholder file for a redlined document. Use upload redlined in drawings list to update the content");
        	
        	nodeService.addAspect(engRedlinedNodeRef, LyseModel.ASPECT_CDL_RELATED, null);
        	nodeService.addAspect(engRedlinedNodeRef, LyseModel.ASPECT_LOCKED, null);

        	versionService.createVersion(engRedlinedNodeRef, 
        			Collections.singletonMap("versionType", (Serializable) VersionType.MINOR));
        	nodeService.createAssociation(childAssocRef.getChildRef(), engRedlinedNodeRef, LyseModel.ASSOC_ENG_REDLINED_ATTACHMENT);
        	
        	// ifc attachment
        	properties = new PropertyMap();
        	properties.put(ContentModel.PROP_NAME, String.valueOf(nextId) + "-ifc-fileholder.txt");
        	NodeRef engIfcNodeRef = nodeService.createNode(cdlAttachments, ContentModel.ASSOC_CONTAINS, 
        			QName.createQName("http://www.alfresco.org/model/content/1.0", 
        					QName.createValidLocalName(String.valueOf(nextId) + "-ifc-fileholder.txt")), 
        					ContentModel.TYPE_CONTENT, 
        					properties
        					).getChildRef();
        	
        	// Same pattern as the redlined placeholder: written, locked, versioned once and then
        	// linked to the item.
        	contentWriter = contentService.getWriter(engIfcNodeRef, ContentModel.PROP_CONTENT, true);
        	contentWriter.setMimetype("text/plain");
        	contentWriter.putContent("This is a placeholder file for a ifc document.");
        	
        	nodeService.addAspect(engIfcNodeRef, LyseModel.ASPECT_CDL_RELATED, null);
        	nodeService.addAspect(engIfcNodeRef, LyseModel.ASPECT_LOCKED, null);

        	versionService.createVersion(engIfcNodeRef, 
        			Collections.singletonMap("versionType", (Serializable) VersionType.MINOR));
        	nodeService.createAssociation(childAssocRef.getChildRef(), engIfcNodeRef, LyseModel.ASSOC_ENG_IFC_ATTACHMENT);
        }
    }

    /**
     * Returns true when the item has at least one ASSOC_CDL_COMPANY_REVIEW_RESPONSIBLE target; a
     * null or empty list gives false.
     */
    private boolean hasResponsible(NodeRef nodeRef) {
    	List<AssociationRef> respList = this.nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEW_RESPONSIBLE);
    	if (CollectionUtils.isEmpty(respList))
    	{
    		return false;
    	}
    	return true;
	}

    /* (non-Javadoc)
     * @see org.alfresco.repo.node.NodeServicePolicies.BeforeDeleteNodePolicy#beforeDeleteNode(org.alfresco.service.cmr.repository.NodeRef)
     */
    public void beforeDeleteNode(NodeRef nodeRef)
    {
        // Creates a fresh per-thread collection on first use in each transaction.
        if (nodesToDelete.get() == null || AlfrescoTransactionSupport.getResource(KEY_NODES_TO_DELETE) == null)
        {
            // A fresh set replaces whatever the thread still held from an earlier transaction.
            nodesToDelete.set(new HashSet<NodeRef>());
            // Binding the marker to the transaction means later calls in the same transaction keep
            // adding to this set instead of replacing it.
            AlfrescoTransactionSupport.bindResource(KEY_NODES_TO_DELETE, Boolean.TRUE);
        }

        // A locked CDL-related content file that is still the document of some item can only be
        // removed by deleting the item, never on its own; the exception aborts the delete.
        if (LyseModel.TYPE_CONTENT.equals(nodeService.getType(nodeRef))
                && nodeService.hasAspect(nodeRef, LyseModel.ASPECT_CDL_RELATED))
        {
            List<AssociationRef> cdlAssocs = nodeService.getSourceAssocs(nodeRef, LyseModel.ASSOC_CDL_DOCUMENT);
            if (cdlAssocs != null && !cdlAssocs.isEmpty())
            {
                LOGGER.warn(AuthenticationUtil.getFullyAuthenticatedUser() + " tried to delete "
                        + nodeService.getProperty(nodeRef, ContentModel.PROP_NAME)
                        + " which is linked to a contractors document record.");
                throw new AlfrescoRuntimeException("error.linkedCdl");
            }
        }

        // Document targets are only queued here, and deleted later in onDeleteNode at commit.
        List<AssociationRef> documents = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_CDL_DOCUMENT);
        for (AssociationRef documentAssoc : documents)
        {
            nodesToDelete.get().add(documentAssoc.getTargetRef());
        }
        
        // Records a deletion activity for the datalist item, not for content nodes.
        if (LyseDatalistModel.TYPE_CDL_LIST.equals(nodeService.getType(nodeRef)))
        {
            lyseActivityService.addDatalistItemActivity(nodeRef, -1,
            		"no.quanolia.datalist.cdl-deleted", true);
        }
    }

    /* (non-Javadoc)
     * @see org.alfresco.repo.node.NodeServicePolicies.OnDeleteNodePolicy#onDeleteNode(org.alfresco.service.cmr.repository.ChildAssociationRef, boolean)
     */
    public void onDeleteNode(final ChildAssociationRef childAssocRef, boolean isNodeArchived)
    {
        // delete the linked documents collected in beforeDeleteNode
        Iterator<NodeRef> iterator = nodesToDelete.get().iterator();
        // Each entry is removed through the iterator before it is deleted, so the set is empty
        // afterwards; the exists check skips nodes already deleted in this transaction.
        while (iterator.hasNext())
        {
            NodeRef nodeRef = iterator.next();
            iterator.remove();
            if (nodeService.exists(nodeRef))
            {
                nodeService.deleteNode(nodeRef);
            }
        }
    }

    /* (non-Javadoc)
     * @see org.alfresco.repo.node.NodeServicePolicies.OnDeleteAssociationPolicy#onDeleteAssociation(org.alfresco.service.cmr.repository.AssociationRef)
     */
    public void onDeleteAssociation(final AssociationRef nodeAssocRef)
    {
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>()
        {

            /* (non-Javadoc)
                 * @see org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork#doWork()
                 */
            public Void doWork() throws Exception
            {
                // Runs for every bound association type; for the reviewer association none of the
                // type checks below match, so revoking permissions is all that happens.
                CdlPolicies.this.revokeInterfacePermissionsForAttachedFiles(nodeAssocRef,
                        LyseDatalistModel.ASSOC_CDL_INTERFACE_REVIEWERS, LyseModel.ASSOC_CDL_DOCUMENT);

                // Each branch below deletes the file that the removed association pointed to,
                // skipping targets that no longer exist.
                if (LyseDatalistModel.ASSOC_ATTACHMENTS.equals(nodeAssocRef.getTypeQName()))
                {
                    NodeRef attachmentNodeRef = nodeAssocRef.getTargetRef();
                    if (CdlPolicies.this.nodeService.exists(attachmentNodeRef))
                    {
                        CdlPolicies.this.nodeService.deleteNode(attachmentNodeRef);
                    }
                }

                if (LyseModel.ASSOC_CDL_DOCUMENT.equals(nodeAssocRef.getTypeQName()))
                {
                    NodeRef cdlDocNodeRef = nodeAssocRef.getTargetRef();
                    if (CdlPolicies.this.nodeService.exists(cdlDocNodeRef))
                    {
                        CdlPolicies.this.nodeService.deleteNode(cdlDocNodeRef);
                    }
                }

                // The three engineering attachment types follow the same pattern, so unlinking a
                // placeholder from its item also deletes the placeholder file.
                if (LyseModel.ASSOC_ENG_IFC_ATTACHMENT.equals(nodeAssocRef.getTypeQName())) {
                	NodeRef ifcAttachment = nodeAssocRef.getTargetRef();
                	if (CdlPolicies.this.nodeService.exists(ifcAttachment))
                	{
                		CdlPolicies.this.nodeService.deleteNode(ifcAttachment);
                	}
                }

                if (LyseModel.ASSOC_ENG_AS_BUILT_ATTACHMENT.equals(nodeAssocRef.getTypeQName())) {
                	NodeRef asBuiltAttachment = nodeAssocRef.getTargetRef();
                	if (CdlPolicies.this.nodeService.exists(asBuiltAttachment))
                	{
                		CdlPolicies.this.nodeService.deleteNode(asBuiltAttachment);
                	}
                }
                
                if (LyseModel.ASSOC_ENG_REDLINED_ATTACHMENT.equals(nodeAssocRef.getTypeQName())) {
                	NodeRef redlinedAttachment = nodeAssocRef.getTargetRef();
                	if (CdlPolicies.this.nodeService.exists(redlinedAttachment))
                	{
                		CdlPolicies.this.nodeService.deleteNode(redlinedAttachment);
                	}
                }
                
                
                return null;
            }
        });
    }

    /* (non-Javadoc)
     * @see org.alfresco.repo.node.NodeServicePolicies.OnCreateAssociationPolicy#onCreateAssociation(org.alfresco.service.cmr.repository.AssociationRef)
     */
    public void onCreateAssociation(final AssociationRef nodeAssocRef)
    {
        // Runs as the system user for the reviewer, document and attachments associations bound in
        // afterPropertiesSet, passing the new association and the two association types to the
        // inherited setInterfacePermissions.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>()
        {

            /* (non-Javadoc)
                 * @see org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork#doWork()
                 */
            public Void doWork() throws Exception
            {
                // add permissions for any interface review node's created documents 
                CdlPolicies.this.setInterfacePermissions(nodeAssocRef, LyseDatalistModel.ASSOC_CDL_INTERFACE_REVIEWERS,
                        LyseModel.ASSOC_CDL_DOCUMENT);
                return null;
            }
        });
    }
    
    /**
     * Bound to plain content in afterPropertiesSet. Uploading content to an as-built attachment moves the owning item to
     * AS_BUILT review status.
     */
    public void onContentUpdate(final NodeRef nodeRef, boolean newContent) {
    		
    		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {

			@Override
			public Void doWork() throws Exception {
				// At commit the node may have been deleted later in the same transaction, so
				// absent nodes are ignored.
				if (CdlPolicies.this.nodeService.exists(nodeRef)) {
					List<AssociationRef> sourceAssocs = CdlPolicies.this.nodeService.getSourceAssocs(nodeRef, LyseModel.ASSOC_ENG_AS_BUILT_ATTACHMENT);
					if (CollectionUtils.isNotEmpty(sourceAssocs)) {
						// Only the first source item is updated if several items point to the same
						// as-built file.
						NodeRef datalistItemNodeRef = sourceAssocs.get(0).getSourceRef();
						if (CdlPolicies.this.nodeService.exists(datalistItemNodeRef)) {
							// This status change fires onUpdateProperties, which for engineering
							// items copies AS_BUILT into the drawing status because it is not one
							// of the three statuses mapped to UNDER_REVISION.
							CdlPolicies.this.nodeService.setProperty(datalistItemNodeRef, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.AS_BUILT.getValue());
						}
					}
				}
				
				return null;
			}
    			
        });
    	
    }



    /**
     * @param workflowService the workflowService to set
     */
    public void setWorkflowService(WorkflowService workflowService)
    {
        this.workflowService = workflowService;
    }

    /**
     * @param contentService the contentService to set
     */
    public void setContentService(ContentService contentService)
    {
        this.contentService = contentService;
    }

    /**
     * @param datalistIDService the datalistIDService to set
     */
    public void setDatalistIDService(DatalistIDService datalistIDService)
    {
        this.datalistIDService = datalistIDService;
    }

    /**
     * @param versionService the versionService to set
     */
    public void setVersionService(VersionService versionService)
    {
        this.versionService = versionService;
    }

	/**
	 * afterPropertiesSet asserts that the value of this setter and the one below is non-null, so
	 * both must be called before it.
	 */
	public void setLyseActivityService(LyseActivityService lyseActivityService) {
		this.lyseActivityService = lyseActivityService;
	}

	public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService) {
		this.lyseWorkflowService = lyseWorkflowService;
	}
}
