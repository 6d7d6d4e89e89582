/*
 * When the invoice submission task completes, marks the related milestone datalist item as
 * awaiting invoice approval, copies the task's invoice contractor reference and invoice date onto
 * it, and files the task's invoice documents and attachments under that item. Task variables are
 * first copied to execution scope, then the item and outcome are read. The node writes and
 * document handling run together as the system user, and only after that block returns does
 * postTaskTransitionActivity run with the outcome.
 */
package no.quanolia.alfresco.workflow.civil.milestone;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class SubmitInvoiceTaskCompleteListener extends AbstractTaskListener {
    private static final Logger logger = Logger.getLogger(SubmitInvoiceTaskCompleteListener.class);

    private static final long serialVersionUID = 3418884168052192512L;

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (logger.isTraceEnabled())
            logger.trace("Start");

        workflowUtil.copyTaskVariablesToExecutionScope(task);

        // The item comes from the execution, not the task; if that variable is absent, the
        // getNodeRef call below throws NullPointerException before anything is written.
        final ActivitiScriptNode milestoneDatalistItemScriptNode = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final NodeService nodeService = workflowUtil.getServiceRegistry().getNodeService();
        if (logger.isTraceEnabled())
            logger.trace("Updating milestone datalist item " + milestoneDatalistItemScriptNode);
        final NodeRef milestoneDatalistItem = milestoneDatalistItemScriptNode.getNodeRef();

        // Read before the system-user block and passed to postTaskTransitionActivity once the
        // block has finished.
        final String outcome = (String) workflowUtil.getTaskVar(task, LyseWorkflowModel.PROP_CIVIL_SUBMIT_INVOICE_TASK_OUTCOME);

        // Runs the writes as the system user, so they do not depend on the completing user's
        // permissions on the item or the documents.
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {

            @Override
            public Void doWork() throws Exception {
                nodeService.setProperty(milestoneDatalistItem, LyseModel.PROP_CIVIL_MILESTONE_STATUS, LyseModel.CivilMilestoneStatus.INVOICE_FOR_APPROVAL.getValue());

                nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_INVOICE_CONTRACTOR_REF, (Serializable) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_INVOICE_CONTRACTOR_REF));
                nodeService.setProperty(milestoneDatalistItem, LyseDatalistModel.PROP_INVOICE_DATE, (Serializable) workflowUtil.getTaskVar(task, LyseDatalistModel.PROP_INVOICE_DATE));

                ActivitiScriptNodeList invoiceDocuments = (ActivitiScriptNodeList) workflowUtil.getTaskVar(task, LyseWorkflowModel.ASSOC_INVOICE_DOCUMENTS);
                if (logger.isTraceEnabled()) {
                    logger.trace("Invoice documents: " + invoiceDocuments);
                }
                // Invoice documents are handled only when the list has at least one entry, and
                // they are locked before being moved and associated; here the datalist ID is
                // turned into text by string concatenation.
                if (invoiceDocuments != null && invoiceDocuments.size() > 0) {
                    workflowUtil.lockNodes(invoiceDocuments);
                    moveToAttachmentsFolder("Milestones and invoicing", "" + nodeService.getProperty(milestoneDatalistItem, DatalistIDService.PROP_DATALISTITEM_ID), milestoneDatalistItem, invoiceDocuments.getNodeReferences());
                    associateToDatalist(milestoneDatalistItem, invoiceDocuments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
                }

                ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
                // Attachments are processed whenever the list is non-null, even if it is empty,
                // and they are locked after the move and association; the ID goes through
                // toString, so an item with no ID throws NullPointerException.
                if (attachments != null) {
                    Integer itemId = (Integer) nodeService.getProperty(milestoneDatalistItem, DatalistIDService.PROP_DATALISTITEM_ID);
                    moveToAttachmentsFolder("Milestones and invoicing", itemId.toString(), milestoneDatalistItem, attachments.getNodeReferences());
                    associateToDatalist(milestoneDatalistItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
                    workflowUtil.lockNodes(attachments);
                }
                return null;
            }
        }, AuthenticationUtil.getSystemUserName());

        // Runs under the original user, not the system user.
        postTaskTransitionActivity(task, milestoneDatalistItem, outcome);
        if (logger.isTraceEnabled())
            logger.trace("End");
    }
}
