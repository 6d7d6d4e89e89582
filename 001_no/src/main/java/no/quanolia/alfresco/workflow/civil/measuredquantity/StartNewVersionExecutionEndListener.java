/*
 * Resets a measured-quantity datalist item when this execution ends, so a new version can be
 * worked on. It clears the bill date, bill quantity, completion flag and document list on the
 * execution. On the node it writes matching empty values and a not-completed status, increments
 * the revision number and removes every measured-quantity document association. All node writes
 * run as the system user inside one retrying transaction, between adding and then removing the
 * trigger-minor-version aspect.
 */
package no.quanolia.alfresco.workflow.civil.measuredquantity;

import java.util.ArrayList;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.workflow.AbstractEndListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class StartNewVersionExecutionEndListener extends AbstractEndListener {

	private static final long serialVersionUID = -2672949719386061334L;
	private static final Logger LOGGER = Logger.getLogger(StartNewVersionExecutionEndListener.class);

	@Override
	public void notify(final DelegateExecution execution) throws Exception {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Entering");
		}
		// Get the datalist item
		final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) execution.getVariable("lysewf_relatedDatalistItem");
		final NodeRef datalistItem = relatedDatalistItem.getNodeRef();
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		// Alias of the parameter that the anonymous callbacks below capture.
		final DelegateExecution execution2 = execution;

		// The false and true arguments ask for a read-write transaction that must be new, so these
		// writes commit on their own, apart from any surrounding transaction.
		getLyseWorkflowUtil().getServiceRegistry().getTransactionService().getRetryingTransactionHelper().doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
			@Override
			public Void execute() throws Throwable {
				AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
					@Override
					public Void doWork() throws Exception {
						execution2.setVariable("lyse_civilMqBillDate", null);
						execution2.setVariable("lyse_civilMqBillQuantity", null);
						execution2.setVariable("lyse_civilMqComplete", false);
						execution2.setVariable("lyse_civilMqDocument", new ArrayList<NodeRef>());
						// Set the trigger minor version aspect
						nodeService.addAspect(datalistItem, LyseModel.ASPECT_TRIGGER_MINOR_VERSION, null);
						// Reset properties on the node
						nodeService.setProperty(datalistItem, LyseModel.PROP_CIVIL_MQ_STATUS, LyseModel.CivilMQStatus.NOT_COMPLETED.getValue());
						nodeService.setProperty(datalistItem, LyseModel.PROP_CIVIL_MQ_BILL_DATE, null);
						nodeService.setProperty(datalistItem, LyseModel.PROP_CIVIL_MQ_BILL_QUANTITY, null);
						nodeService.setProperty(datalistItem, LyseModel.PROP_CIVIL_MQ_COMPLETE, false);
						// Bump the revision number
						final Long revision = (Long) nodeService.getProperty(datalistItem, LyseModel.PROP_CIVIL_MQ_REVISION_NUMBER);
						// A missing revision starts at 0; an existing one is incremented, so 2
						// becomes 3.
						Long newRevision = 0L;
						if (null != revision) {
							newRevision = revision + 1;
						}

						nodeService.setProperty(datalistItem, LyseModel.PROP_CIVIL_MQ_REVISION_NUMBER, newRevision);
						// Remove the associations to mq documents
						for (final AssociationRef mqDocRef : nodeService.getTargetAssocs(datalistItem, LyseModel.ASSOC_CIVIL_MQ_DOCUMENT)) {
							nodeService.removeAssociation(datalistItem, mqDocRef.getTargetRef(), LyseModel.ASSOC_CIVIL_MQ_DOCUMENT);
						}
						// Remove the trigger minor version aspect
						nodeService.removeAspect(datalistItem, LyseModel.ASPECT_TRIGGER_MINOR_VERSION);
						return null;
					}

				});
				return null;
			}
		}, false, true);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Exiting");
		}
	}
}
