/*
 * Runs when the submit-invoice task of a milestone workflow is completed and writes the task's
 * results onto the milestone datalist item that the execution points to. It reads that item and
 * the task outcome first. Then, under the system user, it sets the item's status to
 * invoice-for-approval and copies the contractor reference and invoice date onto it. It also files
 * the invoice documents and the general attachments into a folder keyed by the item's datalist id,
 * associates them with the item and locks them. Only after that work finishes is the outcome
 * handed to postTaskTransitionActivity.
 */
package no.quanolia.alfresco.workflow.milestone;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseDatalistModel.MilestoneStatus;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class SubmitInvoiceTaskCompleteListener extends AbstractTaskListener
{

    private static final Logger logger = Logger.getLogger(SubmitInvoiceTaskCompleteListener.class);
    private static final long serialVersionUID = 5322873713957306232L;

    /**
     * Needs the execution variable for the related datalist item to hold an ActivitiScriptNode. If
     * it is missing, the getNodeRef call below throws a NullPointerException before anything is
     * written.
     */
    @Override
    public void notifyInternal(final DelegateTask task)
    {
        if (logger.isTraceEnabled())
            logger.trace("Start");

        // Task variables are pushed to execution scope before any other step, so this happens even
        // if a later step fails.
        workflowUtil.copyTaskVariablesToExecutionScope(task);

        ActivitiScriptNode milestoneDatalistItemScriptNode = (ActivitiScriptNode) workflowUtil.getExecutionVar(
                task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

        final NodeService nodeService = workflowUtil.getServiceRegistry().getNodeService();
        if (logger.isTraceEnabled())
            logger.trace("Updating milestone datalist item " + milestoneDatalistItemScriptNode);

        final NodeRef milestoneDatalistItem = milestoneDatalistItemScriptNode.getNodeRef();
        // The outcome is read outside the system-user block because it is needed afterwards for
        // postTaskTransitionActivity.
        final String outcome = (String) workflowUtil.getTaskVar(task,
                LyseWorkflowModel.PROP_SUBMIT_INVOICE_TASK_OUTCOME);
        // The writes, moves and locks below run with the system user's rights, so they do not
        // depend on the completing user's permissions on the datalist item or the documents.
        AuthenticationUtil.runAs(new RunAsWork<Void>()
        {
            @Override
            public Void doWork() throws Exception
            {
                // The status is set to invoice-for-approval whatever the outcome is.
                nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_MILESTONE_STATUS,
                        MilestoneStatus.INVOICE_FOR_APPROVAL.getValue());
                // Contractor reference and invoice date are read from task variables keyed by the
                // datalist model's own property names. A variable that is not set is passed on as
                // null.
                nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_INVOICE_CONTRACTOR_REF,
                        (Serializable) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_INVOICE_CONTRACTOR_REF));
                nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_INVOICE_DATE,
                        (Serializable) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_INVOICE_DATE));

                ActivitiScriptNodeList invoiceDocuments = (ActivitiScriptNodeList) workflowUtil.getTaskVar(task,
                        LyseWorkflowModel.ASSOC_INVOICE_DOCUMENTS);
                if (logger.isTraceEnabled())
                    logger.trace("Invoice documents: " + invoiceDocuments);

                // A null list and an empty list both skip filing the invoice documents.
                if (invoiceDocuments != null && invoiceDocuments.size() > 0)
                {
                    workflowUtil.lockNodes(invoiceDocuments);
                    // The folder key is the item's datalist id rendered as text, so an id of 42
                    // gives "42" under "Milestones and invoicing".
                    moveToAttachmentsFolder("Milestones and invoicing",
                            String.valueOf(nodeService.getProperty(milestoneDatalistItem,
                                    DatalistIDService.PROP_DATALISTITEM_ID)), milestoneDatalistItem,
                            invoiceDocuments.getNodeReferences());
                    associateToDatalist(milestoneDatalistItem, invoiceDocuments.getNodeReferences(),
                            LyseDatalistModel.ASSOC_ATTACHMENTS);
                }

                // Only null is checked here, so an empty attachment list still goes through the
                // move, associate and lock calls.
                ActivitiScriptNodeList attachments = workflowUtil
                        .getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
                if (attachments != null)
                {
                    // The datalist id must be stored as an Integer; any other type fails the cast.
                    Integer itemId = (Integer) nodeService.getProperty(milestoneDatalistItem,
                            DatalistIDService.PROP_DATALISTITEM_ID);
                    moveToAttachmentsFolder("Milestones and invoicing", itemId.toString(), milestoneDatalistItem,
                            attachments.getNodeReferences());
                    associateToDatalist(milestoneDatalistItem, attachments.getNodeReferences(),
                            LyseDatalistModel.ASSOC_ATTACHMENTS);
                    // Attachments are locked after they are moved and associated. The invoice
                    // documents above are locked before.
                    workflowUtil.lockNodes(attachments);
                }
                return null;
            }
        }, AuthenticationUtil.getSystemUserName());

        // Runs outside the system-user block, so it runs as the user completing the task.
        postTaskTransitionActivity(task, milestoneDatalistItem, outcome);

        if (logger.isTraceEnabled())
            logger.trace("End");
    }
}
