/*
 * When the measured-quantity start task is created, records its start time. Then, as the system
 * user, it prepares the next bill for a datalist item whose status is one of not completed,
 * approved or for action. For such an item it copies the accumulated quantity to the task and
 * picks the bill number that follows the item's current one in the site's sorted bill-number
 * category list. It stores that number on both the task and the execution, and adds the
 * trigger-minor-version aspect in a separate new transaction. For any other status only the start
 * time and the revision number are set.
 */
package no.quanolia.alfresco.workflow.civil.measuredquantity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.CategoryService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StartWFUserTaskCreateListener extends AbstractMeasuredQuantityTaskListener {

	private static final long serialVersionUID = -18961050273963636L;
	private static final Logger LOGGER = Logger.getLogger(StartWFUserTaskCreateListener.class);

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Entering");
		}
		// Determine the task variable values
		this.setTaskStartTime(task);
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				// Populate the accumulated quantity and the next bill number
				final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
				final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
				final NodeRef datalistItem = relatedDatalistItem.getNodeRef();
				if (LyseModel.CivilMQStatus.NOT_COMPLETED.getValue().equals(nodeService.getProperty(datalistItem, LyseModel.PROP_CIVIL_MQ_STATUS)) || LyseModel.CivilMQStatus.APPROVED.getValue().equals(nodeService.getProperty(datalistItem, LyseModel.PROP_CIVIL_MQ_STATUS))
				        || LyseModel.CivilMQStatus.FOR_ACTION.getValue().equals(nodeService.getProperty(datalistItem, LyseModel.PROP_CIVIL_MQ_STATUS))) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_MQ_ACCUMULATED_QUANTITY, nodeService.getProperty(datalistItem, LyseModel.PROP_CIVIL_MQ_ACCUMULATED_QUANTITY));
					// Fetched before the current number is checked, so a missing category root
					// fails task creation even when the item has no bill number yet.
					final List<String> BillNumbers = getBillNumbers(datalistItem);
					final String billNumber = (String) nodeService.getProperty(datalistItem, LyseModel.PROP_CIVIL_MQ_BILL_NUMBER);
					String newBillNumber;
					// A null, empty or whitespace-only current number gives no next number, and
					// null is then stored in both scopes below.
					if (!StringUtils.isNotBlank(billNumber)) {
						newBillNumber = null;
					} else {
						// Successor lookup in the sorted list: with [B01, B02, B03] and current
						// B02 the index is 1 and the new number is B03; with current B03, index 2
						// plus one equals the size 3, so the end-of-list error is thrown.
						final int currentIndex = BillNumbers.indexOf(billNumber);
						if (currentIndex == -1) {
							throw new AlfrescoRuntimeException("Could not find/identify the current bill number: " + billNumber + " in the current category tree. Contact your administrators");
						} else if (BillNumbers.size() <= currentIndex + 1) {
							throw new AlfrescoRuntimeException("Last bill number (" + billNumber + ") has been reached. Contact an administrator to add more bill numbers to the category tree");
						} else {
							newBillNumber = BillNumbers.get((currentIndex + 1));
						}
					}
					getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseModel.PROP_CIVIL_MQ_BILL_NUMBER, newBillNumber);
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_MQ_BILL_NUMBER, newBillNumber);

					final RetryingTransactionHelper transactionHelper = getLyseWorkflowUtil().getServiceRegistry().getRetryingTransactionHelper();
					// Runs in its own read-write, requires-new transaction, so the aspect is
					// committed apart from the surrounding task creation.
					transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
						@Override
						public Void execute() throws Throwable {
							// Create a new version of the datalist item
							nodeService.addAspect(datalistItem, LyseModel.ASPECT_TRIGGER_MINOR_VERSION, null);
							return null;
						}

					}, false, true);
				}
				return null;
			}

		}, AuthenticationUtil.getSystemUserName());

		// Determine the task variable values
		this.setRevNoOnTaskForm(task);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Exiting");
		}
	}

	/**
	 * Walks the category tree from the Lyse root through Prosjekt and the item's site short name
	 * to Civil-MQ-Bill-Number, and returns the local names of that node's subcategories. They are
	 * sorted in String order, so for example 10 sorts before 9.
	 */
	private List<String> getBillNumbers(final NodeRef datalistItem) {
		final CategoryService cs = getLyseWorkflowUtil().getServiceRegistry().getCategoryService();
		final SiteService siteService = getLyseWorkflowUtil().getServiceRegistry().getSiteService();
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		final Collection<ChildAssociationRef> rootCategories = cs.getRootCategories(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, ContentModel.ASPECT_GEN_CLASSIFIABLE);
		NodeRef lyseRootCategory = null;
		// Names must match exactly; if several roots match, the last one iterated is used.
		for (final ChildAssociationRef rootCategory : rootCategories) {
			final String name = (String) nodeService.getProperty(rootCategory.getChildRef(), ContentModel.PROP_NAME);
			if (StringUtils.equals(name, "Lyse")) {
				lyseRootCategory = rootCategory.getChildRef();
			}
		}
		final NodeRef projectRoot = nodeService.getChildByName(lyseRootCategory, ContentModel.ASSOC_SUBCATEGORIES, "Prosjekt");
		// getSite finds the site that contains the item, and its short name selects that site's
		// own category branch.
		final NodeRef siteCategoryRoot = nodeService.getChildByName(projectRoot, ContentModel.ASSOC_SUBCATEGORIES, siteService.getSite(datalistItem).getShortName());
		final Collection<ChildAssociationRef> siteCategories = nodeService.getChildAssocs(siteCategoryRoot, ContentModel.ASSOC_SUBCATEGORIES, RegexQNamePattern.MATCH_ALL);
		NodeRef billNumberCategoryRoot = null;
		for (final ChildAssociationRef siteCategory : siteCategories) {
			// Matched by the association QName's local name, not by the cm:name property used for
			// the Lyse root above.
			final String categoryName = siteCategory.getQName().getLocalName();
			if ("Civil-MQ-Bill-Number".equals(categoryName)) {
				billNumberCategoryRoot = siteCategory.getChildRef();
			}
		}
		if (null == billNumberCategoryRoot) {
			throw new AlfrescoRuntimeException("Could not find 'Civil-MQ-Bill-Number' category root. Contact your administrators");
		}
		final Collection<ChildAssociationRef> billNumbers = nodeService.getChildAssocs(billNumberCategoryRoot, ContentModel.ASSOC_SUBCATEGORIES, RegexQNamePattern.MATCH_ALL);
		final List<String> billNos = new ArrayList<>();
		for (final ChildAssociationRef bill : billNumbers) {
			// The association local name serves as the bill number, so it must equal the value in
			// the item's bill-number property for indexOf to find it.
			billNos.add(bill.getQName().getLocalName());
		}
		Collections.sort(billNos);
		return billNos;
	}
}
