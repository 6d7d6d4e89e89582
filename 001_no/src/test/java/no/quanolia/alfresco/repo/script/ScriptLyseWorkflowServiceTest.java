/*
 * Checks that ScriptLyseWorkflowService.getAssignedTasksForDatalist turns the tasks returned by
 * LyseWorkflowService into a script array of ExtendedJscriptWorkflowTask wrappers. The script node
 * is unwrapped to a NodeRef, the NodeRef and flag are passed to the mocked service, and each
 * returned task is wrapped. Setup order matters: the registry and the Lyse service are injected,
 * afterPropertiesSet runs, and only then is the scope set. The assertions then read the id, the
 * properties and the workflow id back through the wrapper.
 */
package no.quanolia.alfresco.repo.script;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.TestFixture;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.alfresco.repo.jscript.ScriptNode;
import org.alfresco.repo.jscript.ScriptableQNameMap;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.MutableAuthenticationService;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowPath;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.jmock.Expectations;
import org.jmock.Mockery;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.jmock.lib.legacy.ClassImposteriser;
import org.junit.Assert;
import org.junit.Test;
import org.mozilla.javascript.Scriptable;

@SuppressWarnings("unused")
public class ScriptLyseWorkflowServiceTest {

	@Test
	public void testGetAssignedTasksForDatalist() throws Exception {

		Mockery m = new JUnit4Mockery();
		// The imposteriser is needed because ScriptNode is a concrete class, not an interface.
		m.setImposteriser(ClassImposteriser.INSTANCE);
		final ServiceRegistry serviceRegistry = m.mock(ServiceRegistry.class);
		final LyseWorkflowService lyseWorkflowService = m
				.mock(LyseWorkflowService.class);

		ScriptLyseWorkflowService service = new ScriptLyseWorkflowService();
		final Scriptable scope = m.mock(Scriptable.class);
		final ScriptNode scriptNode = m.mock(ScriptNode.class);
		service.setServiceRegistry(serviceRegistry);
		service.setLyseWorkflowService(lyseWorkflowService);

		// Runs after both setters, so the service has its dependencies when it initialises.
		service.afterPropertiesSet();

		service.setScope(scope);

		final NodeRef nodeRef = TestFixture.createNodeRef("bork");
		final String TASK_ID = "task1";
		final String WORKFLOW_ID = "workflow1";
		m.checking(new Expectations() {
			{
				final NodeService nodeService = m.mock(NodeService.class);

				// A null parent scope and a null "Array" lookup are allowed so that building a
				// script array against this mocked scope has answers to those queries.
				allowing(scope).getParentScope();
				will(returnValue(null));
				allowing(scope).get("Array", scope);
				will(returnValue(null));

				allowing(serviceRegistry).getNodeService();
				will(returnValue(nodeService));
				allowing(serviceRegistry).getNamespaceService();
				will(returnValue(m.mock(NamespaceService.class)));
				allowing(serviceRegistry).getAuthenticationService();
				will(returnValue(m.mock(MutableAuthenticationService.class)));

				final WorkflowService workflowService = m
						.mock(WorkflowService.class);
				allowing(serviceRegistry).getWorkflowService();
				will(returnValue(workflowService));
				allowing(serviceRegistry).getDictionaryService();
				will(returnValue(m.mock(DictionaryService.class)));
				allowing(scriptNode).getNodeRef();
				will(returnValue(nodeRef));
				final WorkflowTask task = m.mock(WorkflowTask.class);
				final WorkflowPath workflowPath = m.mock(WorkflowPath.class);
				final WorkflowInstance workflowInstance = m
						.mock(WorkflowInstance.class);

				allowing(task).getId();
				will(returnValue(TASK_ID));
				allowing(task).getPath();
				will(returnValue(workflowPath));
				allowing(workflowPath).getInstance();
				will(returnValue(workflowInstance));
				allowing(workflowInstance).getId();
				will(returnValue(WORKFLOW_ID));

				// The task is also reachable by id through the workflow service, so any lookup by
				// TASK_ID returns this same mock.
				allowing(workflowService).getTaskById(TASK_ID);
				will(returnValue(task));
				allowing(lyseWorkflowService).getAssignedTasksForDatalistItem(
						nodeRef, true);
				final Collection<WorkflowTask> tasks = new ArrayList<WorkflowTask>(
						1);
				tasks.add(task);

				will(returnValue(tasks));

				allowing(task).getProperties();
				final Map<QName, Serializable> properties2 = new HashMap<QName, Serializable>();
				properties2.put(WorkflowModel.PROP_TASK_ID, TASK_ID);
				will(returnValue(properties2));
			}
		});

		Scriptable scriptable = service
				.getAssignedTasksForDatalist(scriptNode, true);

		Assert.assertNotNull(scriptable);
		Assert.assertEquals("Array", scriptable.getClassName());
		Assert.assertNotNull(scriptable.getIds());
		// One mocked task in the collection must produce exactly one array id.
		Assert.assertEquals(1L, scriptable.getIds().length);
		Assert.assertEquals(ExtendedJscriptWorkflowTask.class, scriptable.get(0, scriptable).getClass());
		ExtendedJscriptWorkflowTask task = (ExtendedJscriptWorkflowTask) scriptable.get(0, scriptable);
		Assert.assertEquals("task1", task.getId());
		Assert.assertNotNull(task.getProperties());
		// The wrapper exposes task properties as a ScriptableQNameMap, not as the raw map.
		Assert.assertEquals(
				ScriptableQNameMap.class,
				task.getProperties().getClass());
		
		@SuppressWarnings("unchecked")
		ScriptableQNameMap<String, Serializable> properties = (ScriptableQNameMap<String, Serializable>) task
				.getProperties();
		// Looking up by the QName returns the value stored in properties2, so this confirms the
		// map content passes through the wrapper.
		Assert.assertEquals("task1", properties.get(WorkflowModel.PROP_TASK_ID));

		Assert.assertEquals("workflow1", task.getWorkflowId());
	}
}
