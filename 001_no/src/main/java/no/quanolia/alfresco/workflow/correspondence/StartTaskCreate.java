/*
 * When a correspondence task is created, records its start time and then copies data from the
 * related datalist item into task variables. The item is read from an execution variable that may
 * hold a script node or a plain NodeRef. Its title, sender, purpose and date properties, and its
 * reply and attachment associations, are copied as task variables. The associations are flattened
 * to comma-separated strings. All repository reads run as the system user. If no item resolves,
 * only an error is logged.
 */
package no.quanolia.alfresco.workflow.correspondence;

import java.io.Serializable;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtil;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtilImpl;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;

public class StartTaskCreate extends AbstractTaskListener {

	private static final long serialVersionUID = -4056694427131121580L;
	private static final Logger LOG = Logger.getLogger(StartTaskCreate.class);

	/**
	 * Injected through the setter and must be set before notifyInternal runs, because the system
	 * block reads properties and associations through it.
	 */
	private NodeService nodeService;

	public NodeService getNodeService() {
		return nodeService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	private final LyseWorkflowUtil utils = LyseWorkflowUtilImpl.getInstance();

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (LOG.isTraceEnabled())
			LOG.trace("Execute");

		// Set before the item lookup, so the start time is recorded even when no item is found.
		this.setTaskStartTime(task);

		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			public Void doWork() throws Exception {

				// A script node and a plain NodeRef are both accepted, and any other value,
				// including null, leaves nodeRef null.
				Object item = utils.getExecutionVar(task.getExecution(),
						LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
				NodeRef nodeRef = null;

				if (item instanceof ActivitiScriptNode) {
					ActivitiScriptNode asn = (ActivitiScriptNode) item;
					nodeRef = asn.getNodeRef();
				} else if (item instanceof NodeRef) {
					nodeRef = (NodeRef) item;
				}

				if (null != nodeRef) {
					LOG.info("Item found on workflow, copying variables");
					Map<QName, Serializable> itemProps = nodeService.getProperties(nodeRef);
					// The variable is stored back in whatever form it arrived, while the resolved
					// NodeRef goes separately under the correspondence item variable.
					utils.setTaskVar(task, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, item);
					utils.setTaskVar(task, LyseWorkflowModel.PROP_CORRESPONDENCE_ITEM, nodeRef);
					// Property values are copied as they are, so a property missing on the item
					// becomes a null task variable.
					utils.setTaskVar(task, LyseWorkflowModel.PROP_CORRESPONDENCE_TITLE,
							itemProps.get(LyseDatalistModel.PROP_CORRESPONDENCE_TITLE));
					utils.setTaskVar(task, LyseWorkflowModel.PROP_CORRESPONDENCE_FROM,
							itemProps.get(LyseDatalistModel.PROP_CORRESPONDENCE_FROM));
					utils.setTaskVar(task, LyseWorkflowModel.PROP_CORRESPONDENCE_PURPOSE,
							itemProps.get(LyseDatalistModel.PROP_CORRESPONDENCE_PURPOSE));
					utils.setTaskVar(task, LyseWorkflowModel.PROP_CORRESPONDENCE_DATE,
							itemProps.get(LyseDatalistModel.PROP_CORRESPONDENCE_DATE));
					utils.setTaskVar(task, LyseWorkflowModel.ASSOC_REPLIES,
							getAssocsString(nodeRef, LyseDatalistModel.ASSOC_REPLIES));
					utils.setTaskVar(task, LyseWorkflowModel.ASSOC_ATTACHMENTS,
							getAssocsString(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS));
				} else {
					LOG.error("No item on Workflow, item type: " + (null == item ? "null" : item.getClass().getCanonicalName()));
				}

				return null;
			}

		});
	} // end notifyInternal

	/**
	 * Joins the target NodeRefs of the given association type into one string. For example,
	 * targets A and B build "A,B," which is trimmed to "A,B". With no targets the result is "".
	 */
	private String getAssocsString(NodeRef nodeRef, QName qname) {
		String repliesVal = "";
		for (AssociationRef ar : nodeService.getTargetAssocs(nodeRef, qname)) {
			repliesVal += (ar.getTargetRef().toString() + ",");
		}
		// Only trimmed when non-empty, because substring(0, -1) on an empty string would throw.
		if (0 < repliesVal.length())
			repliesVal = repliesVal.substring(0, repliesVal.length() - 1);
		return repliesVal;
	}
} // end class StartTaskCreate
