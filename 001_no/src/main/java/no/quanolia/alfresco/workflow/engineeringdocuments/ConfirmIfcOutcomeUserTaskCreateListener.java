/*
 * Sets up a confirm IFC task. Under the system account it sets the CDL review status to IFC on
 * both the task and the related datalist item. It then removes the exclude-from-query-list aspect
 * from the item and applies construction permissions through ProjectService. The task start time
 * is recorded after that block.
 */
package no.quanolia.alfresco.workflow.engineeringdocuments;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ConfirmIfcOutcomeUserTaskCreateListener extends AbstractTaskListener {

	private static final long serialVersionUID = -5718843373045382794L;

	private static final Logger logger = Logger.getLogger(ConfirmIfcOutcomeUserTaskCreateListener.class);

	/**
	 * Both fields are filled when the listener is constructed and are used inside the system block
	 * below.
	 */
	final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
	final ProjectService projectService = (ProjectService) workflowUtil.getAlfrescoContextBean("lyse.projectService");

	@Override
	public void notifyInternal(DelegateTask task) {

		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		// The related datalist item must be present on the execution.
		ActivitiScriptNode datalistEngItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistEngItem = datalistEngItemScriptNode.getNodeRef();

		AuthenticationUtil.runAsSystem(new RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {
				// The status is kept in two places, as a task variable and as a node property, and
				// both are set to the same IFC value.
				getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.IFC.getValue());
				nodeService.setProperty(datalistEngItem, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.IFC.getValue());

				nodeService.removeAspect(datalistEngItem, LyseModel.ASPECT_EXCLUDE_FROM_QUERY_LIST);
				// Permissions are applied after the aspect is removed, within the same system-run
				// block.
				projectService.setConstructionPermissions(datalistEngItem);
				return null;
			}
		});
		setTaskStartTime(task);

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}
}
