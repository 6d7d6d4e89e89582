/*
 * Base class for Alfresco repository integration tests that resolves its services from the service
 * registry and the Spring context while each instance is constructed, then offers helpers that
 * build fixtures, drive workflows and tear fixtures down. Almost every helper wraps its repository
 * work in a retrying transaction that is writable and, for most of them, runs in a new transaction
 * that commits independently of the caller. Fixtures are usually made in order: users through
 * createUser, sites through createSite (create, then initiate as a project), data list items, then
 * workflows started through the start-workflow web script with a mocked JSON request. Workflows
 * are then advanced and checked with transition or transitionWithOutcome, and cleanup goes through
 * deleteSite, deleteWorkflows and deleteNode.
 */
package no.quanolia.alfresco.repo.it;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nullable;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.project.ProjectServiceImpl;
import no.quanolia.alfresco.repo.service.LyseCommentService;
import no.quanolia.alfresco.repo.service.LyseCommentServiceImpl;
import no.quanolia.alfresco.repo.service.LyseLockService;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;
import no.quanolia.alfresco.repo.service.PostCommentParameter;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;
import no.quanolia.alfresco.repo.webscripts.workflow.StartWorkflowWebScript;

import org.activiti.engine.RuntimeService;
import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AbstractAlfrescoIT;
import org.alfresco.repo.forum.CommentService;
import org.alfresco.repo.model.Repository;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.security.authentication.AuthenticationComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.service.cmr.action.ActionService;
import org.alfresco.service.cmr.activities.ActivityService;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.CategoryService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jmock.Expectations;
import org.jmock.Mockery;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.redpill.alfresco.test.AbstractComponentIT;
import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.extensions.surf.util.Content;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.test.context.ContextConfiguration;

@ContextConfiguration(value = { "classpath:alfresco/web-scripts-application-context.xml" })
public abstract class AbstractLyseRepoIntegrationTest extends AbstractAlfrescoIT {

  protected static final String  TEST_DOCUMENT_NAME = "Test.doc";

  // Created through getClass(), so log lines appear under the concrete test subclass rather than
  // this base class.
  protected Logger               logger             = Logger.getLogger(getClass());
  // Passed as the requiresNew flag to the user-creation and teardown transactions; while true,
  // each of those calls commits on its own even when invoked inside another transaction. Nothing
  // in this class reassigns it.
  private boolean                _requiresNew       = true;
  // All these fields are set during construction, so the service registry and application context
  // must already be available when a subclass is instantiated.
  protected AuthorityService     _authorityService  = getServiceRegistry().getAuthorityService();
  protected NodeService          _nodeService       = getServiceRegistry().getNodeService();
  protected NamespaceService      _namespaceService  = getServiceRegistry().getNamespaceService();
  protected SiteService          _siteService       = getServiceRegistry().getSiteService();
  protected ContentService       _contentService    = getServiceRegistry().getContentService();
  protected RetryingTransactionHelper transactionHelper = getServiceRegistry().getRetryingTransactionHelper();
  protected PersonService        _personService     = getServiceRegistry().getPersonService();
  protected SearchService        _searchService     = getServiceRegistry().getSearchService();
  protected PermissionService    _permissionService = getServiceRegistry().getPermissionService();
  protected DictionaryService    _dictionaryService = getServiceRegistry().getDictionaryService();
  protected AuthenticationService _authenticationService = getServiceRegistry().getAuthenticationService();
  protected FileFolderService    _fileFolderService = getServiceRegistry().getFileFolderService();

  // Resolved from the same bean name as projectService below, requested with a different type;
  // createSite uses this field, createDatalistItem uses the other.
  protected ProjectService       _projectService    = (ProjectService) getApplicationContext().getBean("lyse.projectService", ProjectServiceImpl.class);
  protected Repository           _repository        = (Repository) getApplicationContext().getBean("repositoryHelper", Repository.class);
  protected ActionService         actionService      = getServiceRegistry().getActionService();
  protected ActivityService       activityService    = (ActivityService) getApplicationContext().getBean("activityService", ActivityService.class);
  protected CategoryService       categoryService    = getServiceRegistry().getCategoryService();
  // Alfresco's forum comment service, separate from lyseCommentService, which getComments uses to
  // find a node's comments folder.
  protected org.alfresco.repo.forum.CommentService commentService     = (CommentService) getApplicationContext().getBean("CommentService", CommentService.class);
  protected Properties            _properties        = (Properties) getApplicationContext().getBean("global-properties", Properties.class);
  protected LockService           lockService        = getServiceRegistry().getLockService();
  protected RuntimeService        runtimeService     = (RuntimeService) getApplicationContext().getBean("activitiRuntimeService", RuntimeService.class);
  protected VersionService        versionService     = getServiceRegistry().getVersionService();
  protected WorkflowService       workflowService    = getServiceRegistry().getWorkflowService();
  protected AuthenticationComponent _authenticationComponent = (AuthenticationComponent) getApplicationContext().getBean("authenticationComponent", AuthenticationComponent.class);
  // Used by deleteNode and deleteSite to switch off policy behaviours on the node being deleted.
  protected BehaviourFilter       _behaviourFilter   = (BehaviourFilter) getApplicationContext().getBean("policyBehaviourFilter", BehaviourFilter.class);
  protected LyseCommentService    lyseCommentService = (LyseCommentService) getApplicationContext().getBean("lyse.commentService", LyseCommentServiceImpl.class);
  protected LyseLockService       lyseLockService    = (LyseLockService) getApplicationContext().getBean("lyse.lockService", LyseLockService.class);
  protected LyseNodeUtils         lyseNodeUtils      = (LyseNodeUtils) getApplicationContext().getBean("lyse.nodeUtils", LyseNodeUtils.class);
  protected LyseWorkflowService   lyseWorkflowService = (LyseWorkflowService) getApplicationContext().getBean("lyse.workflowService", LyseWorkflowService.class);
  protected ProjectService       projectService    = (ProjectService) getApplicationContext().getBean("lyse.projectService", ProjectService.class);


  /**
   * Cleanup hook for tests, does nothing by default.
   *
   * can be used in before & after methods
   */
  protected void cleanUp() {
  }

  // Applies the given properties to the task in a new, writable, retrying transaction and returns
  // the task as the workflow service reports it afterwards; the two nulls mean no associations are
  // added or removed.
  protected WorkflowTask updateTask(final WorkflowTask task, final Map<QName, Serializable> taskProperties) {
    WorkflowTask updatedTask = transactionHelper.doInTransaction(new RetryingTransactionCallback<WorkflowTask>() {
      @Override
      public WorkflowTask execute() {
        return workflowService.updateTask(task.getId(), taskProperties, null, null);
      }
    }, false, true);
    return updatedTask;
  }

  /**
   * Implementors can use this to clean up after a test.
   *
   * Can be used in after methods
   */
  protected void cleanUserAndSite() {
  }

  // Stores the outcome and commits it in one transaction, then ends the task in a second, so the
  // end step runs against task properties that already hold the outcome value.
  protected void transitionWithOutcome(final WorkflowTask task, final QName outcomeName, final String outcomeValue) {
    final WorkflowTask updatedTask = transactionHelper.doInTransaction(new RetryingTransactionCallback<WorkflowTask>() {
      @Override
      public WorkflowTask execute() {
        // Starts from the task's current properties, so updateTask receives them all plus the
        // outcome entry rather than the outcome alone.
        Map<QName, Serializable> taskProperties = task.getProperties();
        taskProperties.put(outcomeName, outcomeValue);
        return workflowService.updateTask(task.getId(), taskProperties, null, null);
      }
    }, false, true);

    transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
      @Override
      public Void execute() {
        // A null transition id ends the task along its default transition; the chosen path is
        // expected to come from the outcome property written above.
        workflowService.endTask(updatedTask.getId(), null);
        return null;
      }
    }, false, true);
  }

  // Ends one task as the given user, then checks the state the process moved to. The status
  // property of the data list item must equal expectedStatus, and the contractor and company users
  // must each have either no in-progress task (expectation null) or exactly one with the expected
  // name. Pool tasks are checked only when poolUser is given. Runs in the caller's transaction and
  // returns the tasks it found.
  protected TransitionResult transition(String user, String companyUser, String contractorUser, NodeRef dlItem, QName statusProperty, String taskId,
      String transitionId, String expectedStatus, String expectedCompanyTask, String expectedContractorTask, String poolUser, String expectedPoolTask) {
    TransitionResult result = new TransitionResult();

    // The task is ended as this user, which sets the authentication that endTask and any
    // permission checks see.
    _authenticationComponent.setCurrentUser(user);

    WorkflowTask task = null;

    // Any failure is logged at fatal level and rethrown unchanged so the test fails with the
    // original error.
    try {
      task = workflowService.endTask(taskId, transitionId);
    } catch (Throwable t) {
      logger.fatal(t, t.getCause());
      throw t;
    }

    logger.trace(String.format("Task state after transition %s: %s", transitionId, task.getState()));

    // Only tasks in the IN_PROGRESS state count; completed tasks assigned to the user are ignored
    // by the assertions below.
    List<WorkflowTask> contractorTasks = workflowService.getAssignedTasks(contractorUser, WorkflowTaskState.IN_PROGRESS);
    logger.info("contractorTasks: " + contractorTasks);

    List<WorkflowTask> companyTasks = workflowService.getAssignedTasks(companyUser, WorkflowTaskState.IN_PROGRESS);
    logger.info("companyTasks: " + companyTasks);

    // Pooled tasks for the company and contractor users are fetched only to be logged at trace
    // level and are never asserted.
    if (logger.isTraceEnabled()) {
      logger.trace("Company pool tasks: "         + workflowService.getPooledTasks(companyUser));
      logger.trace("Contractor pool tasks: "      + workflowService.getPooledTasks(contractorUser));
    }

    // Stays null when no pool user is given, which makes the pool block below skip all of its
    // checks.
    List<WorkflowTask> poolTasks = null;
    if (poolUser != null) {
      poolTasks = workflowService.getPooledTasks(poolUser);
      logger.info("poolTasks: " + poolTasks);
    }

    // check issue status
    if (dlItem != null && expectedStatus != null) {
      // The status is checked only when both the item and an expected value are given, so callers
      // may pass null for statusProperty in that case.
      Assert.assertEquals(expectedStatus, _nodeService.getProperty(dlItem, statusProperty));
    }

    // check contractor task
    if (expectedContractorTask == null) {
      // No expected name means the contractor must hold no in-progress task at all. With a name,
      // exactly one task must exist: two tasks fail the size check even if one of them has the
      // right name.
      Assert.assertEquals(0, contractorTasks.size());
    } else {
      Assert.assertEquals(1, contractorTasks.size());
      WorkflowTask contractorTask = contractorTasks.get(0);
      Assert.assertEquals(expectedContractorTask, contractorTask.getName());

      result.contractorTask = contractorTask;
    }

    // check company task
    if (expectedCompanyTask == null) {
      // Same rule as for the contractor: zero tasks when nothing is expected, otherwise exactly
      // one with the expected name.
      Assert.assertEquals(0, companyTasks.size());
    } else {
      Assert.assertEquals(1, companyTasks.size());
      WorkflowTask companyTask = companyTasks.get(0);
      Assert.assertEquals(expectedCompanyTask, companyTask.getName());

      result.companyTask = companyTask;
    }

    if (poolTasks != null) {
      // With a pool user given, a null expectation requires the pool to be empty, and a name
      // requires exactly one pooled task with that name.
      if (expectedPoolTask == null) {
        Assert.assertEquals(0, poolTasks.size());
      } else {
        Assert.assertEquals(1, poolTasks.size());
        WorkflowTask pooledTask = poolTasks.get(0);
        Assert.assertEquals(expectedPoolTask, pooledTask.getName());

        result.poolTask = pooledTask;
      }
    }

    return result;
  }

  // Runs StartWorkflowWebScript directly instead of over HTTP, in a new transaction. The request
  // is a jMock mock whose body is JSON of the form
  // {"nodes":[{"nodeRef":"<item>"}],"firstUserTask":"<task>"} with content type application/json.
  // The web script's returned model map is passed back unchanged.
  protected Map<String, Object> startWorkflow(final NodeRef actionItemNodeRef, final String firstUserTask) {
    return transactionHelper.doInTransaction(new RetryingTransactionCallback<Map<String, Object>>() {
      @SuppressWarnings({"rawtypes", "unchecked"})
      @Override
      public Map<String, Object> execute() throws Throwable {
        StartWorkflowWebScript ws = new StartWorkflowWebScript();
        ws.setLyseWorkflowService(lyseWorkflowService);
        ws.setNodeService(_nodeService);
        // Called by hand because this web script instance is built here rather than by Spring, so
        // no container runs its initialisation.
        ws.afterPropertiesSet();

        Mockery mockery = new Mockery();
        final WebScriptRequest req = mockery.mock(WebScriptRequest.class);

        mockery.checking(new Expectations() {
          {
            JSONObject json = new JSONObject();
            JSONArray nodes = new JSONArray();

            // A raw map is used to build the node entry, which is why the callback suppresses
            // raw-type and unchecked warnings.
            HashMap values = new HashMap<>();
            values.put("nodeRef", actionItemNodeRef.toString());

            nodes.put(new JSONObject(values));

            json.put("nodes", nodes);
            json.put("firstUserTask", firstUserTask);

            // The content mock is made inside the expectations block; allowing lets getContent be
            // called any number of times, and each call returns the same JSON text.
            final Content content = mockery.mock(Content.class);

            allowing(content).getContent();
            will(returnValue(json.toString()));

            allowing(req).getContentType();
            will(returnValue("application/json"));

            allowing(req).getContent();
            will(returnValue(content));
          }
        });

        // Status and cache are passed as null, so this works only while the web script's
        // executeImpl does not use them.
        return ws.executeImpl(req, null, null);
      }
    }, false, true);
  }

  protected Map<String, Object> startWorkflow(final NodeRef actionItemNodeRef) {
    // Starts the workflow with "default" as the first user task.
    return startWorkflow(actionItemNodeRef, "default");
  }

  // Starts a workflow for the node and returns the single workflow id from the model's "workflows"
  // entry, whose string form must parse as a JSON array with exactly one element.
  protected String startWorkflowId(NodeRef ref) {
    Map<String, Object> map = startWorkflow(ref);

    Assert.assertNotNull(map.get("workflows"));

    try {
      JSONArray jsonWorkflows = new JSONArray(map.get("workflows").toString());
      Assert.assertEquals(1, jsonWorkflows.length());

      JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
      String workflowId = jsonWorkflow.getString("workflowId");
      Assert.assertNotNull("Workflow ID is empty", workflowId);

      return workflowId;

    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // Creates a cm:content child of the parent in a new transaction, with cm:name and the
  // association name both taken from documentName, and writes a fixed plain-text placeholder as
  // its content.
  protected NodeRef createDocument(final NodeRef parent, final String documentName) {
    return transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {
      @Override
      public NodeRef execute() {
        Map<QName, Serializable> properties = new HashMap<QName, Serializable>();
        properties.put(ContentModel.PROP_NAME, documentName);
        NodeRef documentRef = _nodeService
            .createNode(parent, ContentModel.ASSOC_CONTAINS, QName.createQName("cm", documentName), ContentModel.TYPE_CONTENT, properties).getChildRef();
        // The third argument asks for a writer that updates the node, so the written text is
        // stored in cm:content when putContent finishes.
        ContentWriter contentWriter = _contentService.getWriter(documentRef, ContentModel.PROP_CONTENT, true);
        contentWriter.setMimetype("text/plain");
        contentWriter
            .putContent("This is a placeholder file for a engineering document. Use upload new revision in the Engineering's Document list to update the content");

        return documentRef;
      }
    }, false, true);

  }

  // Returns true only when every node carries the Lyse locked aspect, checked through that aspect
  // rather than the lock service. It stops at the first node without it; an empty collection
  // returns true.
  protected boolean isLocked(Collection<NodeRef> nodeRefs) {
    for (NodeRef nodeRef : nodeRefs) {
      if (!_nodeService.hasAspect(nodeRef, LyseModel.ASPECT_LOCKED)) {
        return false;
      }
    }

    return true;
  }

  // Creates a document with a GUID name in the container in its own transaction, then stores a
  // one-element set holding it under the association key in the caller's map. The map must be
  // mutable; nothing is linked here, and the entry only matters to whatever the caller later does
  // with the map.
  protected NodeRef attachFile(final NodeRef container, final Map<QName, Serializable> properties, final QName association) {
    NodeRef attachment = createDocument(container, GUID.generate());

    Assert.assertNotNull(attachment);
    // associate attachment to the container node
    properties.put(association, (Serializable) Collections.singleton(attachment));

    return attachment;
  }

  // Logs every task of the process, then fails unless the workflow instance exists and is no
  // longer active. Runs outside any helper transaction.
  protected void assertProcessEnded(String workflowInstanceId) {
    WorkflowInstance wf = workflowService.getWorkflowById(workflowInstanceId);
    Assert.assertNotNull("Workflow not found", wf);

    logger.info("All tasks:");
    WorkflowTaskQuery query = new WorkflowTaskQuery();
    query.setProcessId(workflowInstanceId);
    // Clearing the state filter lists completed tasks as well as in-progress ones, so the log
    // shows the whole path the process took.
    query.setTaskState(null);
    for (WorkflowTask task : workflowService.queryTasks(query, true)) {
      logger.info(String.format("Task: %s (%s), state: %s", task.getName(), task.getId(), task.getState()));
    }

    Assert.assertFalse("Workflow is still active but expected it to be finished", wf.isActive());
  }

  // For every workflow definition with the given name, deletes each of its instances, using the
  // _requiresNew transaction setting.
  protected void deleteWorkflows(final String definitionName) {
    transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
      @Override
      public Void execute() throws Throwable {
        // Runs as the system user so instances started by any test user can be listed and deleted
        // whatever the current authentication is.
        AuthenticationUtil.runAsSystem(new RunAsWork<Void>() {
          @Override
          public Void doWork() throws Exception {
            List<WorkflowDefinition> workflowDefs = workflowService.getAllDefinitionsByName(definitionName);

            logger.info("Workflows to be deleted: " + workflowDefs);
            for (WorkflowDefinition workflowDef : workflowDefs) {
              List<WorkflowInstance> workflowInstances = workflowService.getWorkflows(workflowDef.getId());
              for (WorkflowInstance wfInstance : workflowInstances) {
                logger.info("Deleting workflow: " + wfInstance);
                workflowService.deleteWorkflow(wfInstance.getId());
              }
            }

            return null;
          }
        });

        return null;
      }
    }, false, _requiresNew);
  }

  protected void assertVersionLabel(NodeRef nodeRef, String versionLabel) {
    // Compares against the label of the node's current version, read in the caller's transaction.
    Assert.assertEquals(versionLabel, versionService.getCurrentVersion(nodeRef).getVersionLabel());
  }

  // Holds the tasks that transition found. Each field stays null when that party was expected to
  // have no task, and poolTask also stays null when no pool user was checked.
  public class TransitionResult {
    public WorkflowTask contractorTask;
    public WorkflowTask companyTask;
    public WorkflowTask poolTask;

    /**
     * Same site as the outer createEPCSite; as an inner class it calls the enclosing test's
     * createSite.
     */
    public SiteInfo createEPCSite() {
      return createSite("contractor-project", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE,
          LyseProjectModel.TYPE_PROJECT, null);
    }
  }

  // Creates a private project-type site from the contractor-project preset, named "firstSite" plus
  // the current time in milliseconds, and initiates it through createSite. Two calls in the same
  // millisecond produce the same site name.
  public SiteInfo createEPCSite() {
    return createSite("contractor-project", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE,
        LyseProjectModel.TYPE_PROJECT, null);
  }

  @Nullable
  public NodeRef getAttachmentFolder(NodeRef ref) {
    // Follows the attachment-folder association from the node.
    List<AssociationRef> list = _nodeService.getTargetAssocs(ref, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);

    // Returns the target only when exactly one such association exists; zero or several give null.
    if (list.size() == 1) {
      return list.get(0).getTargetRef();
    }

    return null;
  }

  // Returns the text content of each cm:contains child of the node's COMMENTS topic folder, in the
  // order getChildAssocs returns them. Runs in the caller's transaction and authentication.
  public List<String> getComments(NodeRef ref) {
    List<String> result = new ArrayList<String>();

    NodeRef commentsFolder = lyseCommentService.getCommentsFolder(ref, PostCommentParameter.CommentsTopicName.COMMENTS.getValue());

    List<ChildAssociationRef> children = _nodeService.getChildAssocs(commentsFolder, ContentModel.ASSOC_CONTAINS, RegexQNamePattern.MATCH_ALL);
    for (ChildAssociationRef child : children) {
      result.add(_contentService.getReader(child.getChildRef(), ContentModel.PROP_CONTENT).getContentString());
    }

    return result;
  }

  // Finds the named data list in the site's dataLists container and creates a node of the given
  // type and properties in it under a GUID association name. Runs in the caller's transaction; any
  // failure is printed and rethrown as RuntimeException.
  protected NodeRef createDatalistItem(final SiteInfo site, final String datalistName, final PropertyMap properties, final QName type) {
    NodeRef newNode = null;

    // create dataList item

    try {
      NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
      NodeRef dataList = projectService.getDataListByName(datalistContainer, datalistName);
      if (dataList == null) {
        // Assert.fail throws an AssertionError, which the catch below also turns into a
        // RuntimeException.
        Assert.fail("Datalist container cannot be null");
      }

      // create properties NodeRef
      newNode = _nodeService.createNode(dataList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), type, properties).getChildRef();
    } catch (Throwable t) {
      t.printStackTrace();
      throw new RuntimeException(t);
    }

    return newNode;
  }

  // Works in two committed steps: createSiteChild creates the site in one transaction, then
  // initiateProjectSite runs on its node in a second, so initiation sees a site that already
  // exists. The SiteInfo from the first step is returned.
  protected SiteInfo createSite(final String preset, final String siteName, final SiteVisibility visibility, final QName siteType, final AbstractComponentIT.CreateSiteCallback callback) {
    SiteInfo site = createSiteChild(preset, siteName, visibility, siteType, callback);

    // and init site
    SiteInfo initiatedSite = transactionHelper.doInTransaction(new RetryingTransactionCallback<SiteInfo>() {
      @Override
      public SiteInfo execute() throws Throwable {
        _projectService.initiateProjectSite(site.getNodeRef());
        return site;
      }
    }, false, true);

    return initiatedSite;
  }

  // Looks up a root category of cm:generalclassifiable in the workspace SpacesStore by its
  // cm:name. When no root categories exist yet, or none matches, a ConcurrencyFailureException is
  // thrown so the retrying helper runs the callback again; after the helper's retries run out,
  // that exception reaches the caller.
  protected NodeRef getCategory(final String categoryName) {
    return transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {
      @Override
      public NodeRef execute() throws Throwable {
        Collection<ChildAssociationRef> rootCategories = categoryService.getRootCategories(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, ContentModel.ASPECT_GEN_CLASSIFIABLE);
        if (rootCategories.isEmpty()) {
          throw new ConcurrencyFailureException("Root Category still loading. Retry......");
        }

        NodeRef lyseRootCategory = processCategory(rootCategories, categoryName);

        if (lyseRootCategory == null) {
          throw new ConcurrencyFailureException("Couldn't find: " + categoryName + " Retry......");
        }

        return lyseRootCategory;
      }
    }, false, true);
  }

  // Linear search in which the first category whose cm:name matches wins. StringUtils.equals is
  // null-safe: a category with no name never matches a non-null categoryName, while a null
  // categoryName matches the first category with no name.
  private NodeRef processCategory(Collection<ChildAssociationRef> rootCategories, String categoryName) {
    final String CATEGORY = categoryName;
    NodeRef lyseRootCategory = null;

    Iterator<ChildAssociationRef> iterator = rootCategories.iterator();
    while (iterator.hasNext()) {
      ChildAssociationRef categoryRef = iterator.next();

      String name = (String) _nodeService.getProperty(categoryRef.getChildRef(), ContentModel.PROP_NAME);
      if (StringUtils.equals(name, CATEGORY)) {
        lyseRootCategory = categoryRef.getChildRef();
        break;
      }
    }
    return lyseRootCategory;
  }

  // Reads the property in its own new transaction, so it sees only committed state; a mismatch
  // throws AssertionError out of doInTransaction.
  protected void assertPropertyEquals(final NodeRef nodeRef, final QName property, final Object expected) {
    transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
      @Override
      public Void execute() {
        Assert.assertEquals(expected, _nodeService.getProperty(nodeRef, property));

        return null;
      }
    }, false, true);
  }

  // Delegates to lyseNodeUtils inside a new transaction so the lookup sees committed associations.
  protected Collection<NodeRef> getTargetNodes(final NodeRef nodeRef, final QName associationType) {
    return transactionHelper.doInTransaction(new RetryingTransactionCallback<Collection<NodeRef>>() {
      @Override
      public Collection<NodeRef> execute() {
        return lyseNodeUtils.getTargetNodes(nodeRef, associationType);
      }
    }, false, true);
  }

  // Reads one property in a new transaction; returns whatever the node service returns, including
  // null for an unset property.
  protected Serializable getProperty(final NodeRef nodeRef, final QName property) {
    return transactionHelper.doInTransaction(new RetryingTransactionCallback<Serializable>() {
      @Override
      public Serializable execute() {
        return _nodeService.getProperty(nodeRef, property);
      }
    }, false, true);
  }

  // Deletes the node in a new transaction with policy behaviours disabled for that node only, so
  // its policies do not fire during the delete.
  protected void deleteNode(final NodeRef nodeRef) {
    transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
      @Override
      public Void execute() {
        try {
          // Any exception from disabling or deleting is caught and ignored, so the call returns
          // normally even when the node was not deleted; the finally block re-enables behaviour
          // either way.
          _behaviourFilter.disableBehaviour(nodeRef);
          _nodeService.deleteNode(nodeRef);
        } catch (Throwable e) {

        } finally {
          _behaviourFilter.enableBehaviour(nodeRef);
        }
        return null;
      }
    }, false, true);
  }

  public void deleteUser(String username) {
    // Runs in the caller's transaction and as the current user; unlike createUser it neither opens
    // a transaction nor switches to system.
    _personService.deletePerson(username);
  }

  /**
   * Quickly deletes the given site.
   *
   * @param siteInfo
   */
  protected void deleteSite(SiteInfo siteInfo) {
    deleteSite(siteInfo, null);
  }

  /**
   * Delete the lingering site groups and then delete the site.
   *
   * @param siteInfo
   */
  protected void deleteSite(final SiteInfo siteInfo, final AbstractComponentIT.BeforeDeleteSiteCallback callback) {
    // Runs in the _requiresNew transaction. It disables behaviours on the site node, switches to
    // admin, runs the optional callback, removes the site groups, deletes the site and then
    // restores the previous user.
    transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
      @Override
      public Void execute() throws Throwable {
        try {
          _behaviourFilter.disableBehaviour(siteInfo.getNodeRef());

          // run as administrator
          String fullyAuthenticatedUser = AuthenticationUtil.getFullyAuthenticatedUser();
          // The previous user is put back only after the site is deleted; if an earlier step
          // throws, the empty catch below ends the callback with admin still authenticated.
          AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();

          if (callback != null) {
            callback.beforeDeleteSite(siteInfo);
          }

          // delete the site groups before deleting the site itself
          deleteLingeringSiteGroups(siteInfo);
          _siteService.deleteSite(siteInfo.getShortName());

          // restore return user
          AuthenticationUtil.setFullyAuthenticatedUser(fullyAuthenticatedUser);
        } catch (Throwable e) {

        }

        return null;
      }
    }, false, _requiresNew);
  }

  // As the system user, deletes the site group if it exists, without cascading to its children. It
  // then deletes the role group for each permission settable on the site node's type. When the
  // site group is absent, the role groups are left untouched.
  protected void deleteLingeringSiteGroups(final SiteInfo siteInfo) {
    transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
      @Override
      public Void execute() throws Throwable {
        NodeRef nodeRef = siteInfo.getNodeRef();
        // The type is read before switching users and captured for the run-as block, where it
        // decides which role groups are removed.
        QName siteType = _nodeService.getType(nodeRef);
        final String shortName = siteInfo.getShortName();

        AuthenticationUtil.runAs(new RunAsWork<Object>() {
          @Override
          public Void doWork() throws Exception {
            String siteGroup = _siteService.getSiteGroup(shortName);
            if (_authorityService.authorityExists(siteGroup)) {
              _authorityService.deleteAuthority(siteGroup, false);

              // Each settable permission is treated as a site role name, and the matching role
              // group is deleted.
              Set<String> permissions = _permissionService.getSettablePermissions(siteType);
              for (String permission : permissions) {
                String siteRoleGroup = _siteService.getSiteRoleGroup(shortName, permission);
                _authorityService.deleteAuthority(siteRoleGroup);
              }

            }
            return null;
          }
        }, AuthenticationUtil.getSystemUserName());

        return null;
      }
    }, false, _requiresNew);
  }

  protected NodeRef createUser(final String userId) {
    // Same as the callback variant with no callback, so the user gets the fixed password used
    // there.
    return createUser(userId, null);
  }

  // Creates an authentication with the fixed password "password" and a person whose user name and
  // first name are the id and last name is "Test". It then runs the optional callback and returns
  // the person node. All of it runs as system in the _requiresNew transaction. An id that already
  // has an authentication fails the test through Assert.fail instead of reusing the user.
  protected NodeRef createUser(final String userId, final AbstractComponentIT.CreateUserCallback callback) {
    return transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {
      @Override
      public NodeRef execute() throws Throwable {
        return AuthenticationUtil.runAsSystem(new RunAsWork<NodeRef>() {
          @Override
          public NodeRef doWork() throws Exception {
            // create user if he doesn't exist
            if (!_authenticationService.authenticationExists(userId)) {
              // create authentication
              getServiceRegistry().getAuthenticationService().createAuthentication(userId, "password".toCharArray());
              // create test person
              PropertyMap properties = new PropertyMap(3);
              properties.put(ContentModel.PROP_USERNAME, userId);
              properties.put(ContentModel.PROP_FIRSTNAME, userId);
              properties.put(ContentModel.PROP_LASTNAME, "Test");
              NodeRef user = _personService.createPerson(properties);

              if (callback != null) {
                callback.onCreateUser(user);
              }

              return user;
            } else {
              Assert.fail("User exists: " + userId);
            }

            return null;
          }
        });
      }
    }, false, _requiresNew);
  }

  // Same as the two-argument createUser except that the authentication gets the given password; a
  // null password throws NullPointerException at toCharArray.
  protected NodeRef createUser(final String userId, final AbstractComponentIT.CreateUserCallback callback, final String password) {
    return transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {
      @Override
      public NodeRef execute() throws Throwable {
        return AuthenticationUtil.runAsSystem(new RunAsWork<NodeRef>() {
          @Override
          public NodeRef doWork() throws Exception {
            // create user if he doesn't exist
            if (!_authenticationService.authenticationExists(userId)) {
              // create authentication
              getServiceRegistry().getAuthenticationService().createAuthentication(userId, password.toCharArray());
              // create test person
              PropertyMap properties = new PropertyMap(3);
              properties.put(ContentModel.PROP_USERNAME, userId);
              properties.put(ContentModel.PROP_FIRSTNAME, userId);
              properties.put(ContentModel.PROP_LASTNAME, "Test");
              NodeRef user = _personService.createPerson(properties);

              if (callback != null) {
                callback.onCreateUser(user);
              }

              return user;
            } else {
              Assert.fail("User exists: " + userId);
            }

            return null;
          }
        });
      }
    }, false, _requiresNew);
  }

  // Grants the role to the authority on the site as the system user in a new transaction.
  protected void setSiteMembership(final String shortName, final String authorityName, final String role) {
    transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
      @Override
      public Void execute() throws Throwable {
        return AuthenticationUtil.runAsSystem(new RunAsWork<Void>() {
          @Override
          public Void doWork() throws Exception {
            _siteService.setMembership(shortName, authorityName, role);
            return null;
          }
        });
      }
    }, false, true);
  }

  // Runs as system, switches the fully authenticated user to admin, removes a membership and then
  // restores the previous user. The value in role is handed to removeMembership as the authority
  // whose membership is removed. If removeMembership throws, the restore line is skipped.
  protected void removeSiteMembership(final String shortName, final String role) {
    transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
      @Override
      public Void execute() throws Throwable {
        return AuthenticationUtil.runAsSystem(new RunAsWork<Void>() {
          @Override
          public Void doWork() throws Exception {
            String fullyAuthenticatedUser = AuthenticationUtil.getFullyAuthenticatedUser();
            AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();
            _siteService.removeMembership(shortName, role);
            AuthenticationUtil.setFullyAuthenticatedUser(fullyAuthenticatedUser);

            return null;
          }
        });
      }
    }, false, _requiresNew);
  }

  // Creates the site in a new transaction. A null siteName becomes "it-" plus the current time in
  // milliseconds, for example it-1700000000000, and the same string is used as short name, title
  // and description. The optional callback runs before the null check.
  protected SiteInfo createSiteChild(final String preset, final String siteName, final SiteVisibility visibility, final QName siteType,
      final AbstractComponentIT.CreateSiteCallback callback) {
    return transactionHelper.doInTransaction(new RetryingTransactionCallback<SiteInfo>() {
      @Override
      public SiteInfo execute() throws Throwable {
        String name = null;

        if (siteName == null) {
          name = "it-" + System.currentTimeMillis();
        } else {
          name = siteName;
        }

        // create site
        SiteInfo site = _siteService.createSite(preset, name, name, name, visibility, siteType);

        if (callback != null) {
          callback.onCreateSite(site);
        }

        Assert.assertNotNull(site);

        // mark the site as temporary
        _nodeService.addAspect(site.getNodeRef(), ContentModel.ASPECT_TEMPORARY, null);

        // A missing document library is created as a plain folder container, so tests can rely on
        // it existing.
        NodeRef documentLibrary = _siteService.getContainer(name, "documentLibrary");
        if (documentLibrary == null) {
          documentLibrary = _siteService.createContainer(name, "documentLibrary", ContentModel.TYPE_FOLDER, null);
        }

        return site;
      }
    }, false, true);
  }

  /**
   * Counts the number of methods in class klass which is annotated by annotation
   *
   * @param klass
   * @param annotation
   * @return the number of annotated methods
   */
  @SuppressWarnings("unchecked")
  static int countMethodsWithAnnotation(Class<?> klass, Class<?> annotation) {
    int count = 0;

    // getMethods covers only public methods, inherited ones included, so a non-public annotated
    // method is not counted.
    for (Method m : klass.getMethods())
      if (m.isAnnotationPresent((Class<? extends Annotation>) annotation))
        count++;

    return count;
  }
}
