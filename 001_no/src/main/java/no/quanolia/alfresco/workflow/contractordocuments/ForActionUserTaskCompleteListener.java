/*
 * Runs when the "for action" user task completes and moves the related datalist item into company
 * review. It reads the item from the execution and looks up the "genericWorkflowProperties" bean,
 * which maps the item's type to the property names used for the outcome, review status and company
 * review variables. It reads the task outcome, writes the COMPANY_REVIEW status to both the task
 * and the node, and records the responsible user's username on the task and execution. It then
 * copies the task variables to execution scope and hands the saved outcome to
 * postTaskTransitionActivity.
 */
package no.quanolia.alfresco.workflow.contractordocuments;

import java.util.ArrayList;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;

public class ForActionUserTaskCompleteListener extends AbstractTaskListener {
    private static final long serialVersionUID = -6386849590239342801L;
    private static final Logger logger = Logger.getLogger(ForActionUserTaskCompleteListener.class);

    @Override
    public void notifyInternal(DelegateTask task) {
        ActivitiScriptNode datalistActionItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        NodeRef datalistItem = datalistActionItemScriptNode.getNodeRef();
        NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        WorkflowProperties workflowProperties = (WorkflowProperties) getLyseWorkflowUtil().getAlfrescoContextBean("genericWorkflowProperties");
        // These three names are picked by item type; only responsibleReview is read below, for the
        // responsible lookup.
        QName responsibleDiscussion = (nodeService.getType(datalistItem).isMatch(LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST)) ? LyseDatalistModel.ASSOC_COMPANYS_DOCUMENT_COMPANY_REVIEWERS : LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEWERS;
        QName responsibleReview = (nodeService.getType(datalistItem).isMatch(LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST)) ? LyseDatalistModel.ASSOC_COMPANYS_DOCUMENT_COMPANY_REVIEW_RESPONSIBLE : LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEW_RESPONSIBLE;
        QName interfaceReviewers = (nodeService.getType(datalistItem).isMatch(LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST)) ? LyseDatalistModel.ASSOC_COMPANYS_DOCUMENT_INTERFACE_REVIEWERS : LyseDatalistModel.ASSOC_CDL_INTERFACE_REVIEWERS;

        // getWorkflowProperty requires the item's type to be configured in the bean. The outcome
        // is read here, before any task variables are written, and is passed on at the end.
        String companyForActionTaskOutcome = (String) getLyseWorkflowUtil().getTaskVar(task, workflowProperties.getWorkflowProperty(nodeService.getType(datalistItem), "workflowForActionTaskOutcome"));
        // The same COMPANY_REVIEW value goes both to a task variable and to the node property of
        // the same configured name, so the workflow and the datalist item agree.
        getLyseWorkflowUtil().setTaskVar(task, workflowProperties.getWorkflowProperty(nodeService.getType(datalistItem), "datalistReviewStatus"), LyseModel.CdlReviewStatus.COMPANY_REVIEW.getValue());
        nodeService.setProperty(datalistItem, workflowProperties.getWorkflowProperty(nodeService.getType(datalistItem), "datalistReviewStatus"), LyseModel.CdlReviewStatus.COMPANY_REVIEW.getValue());

        String responsible = "";
        List<AssociationRef> responsibleAssocs = nodeService.getTargetAssocs(datalistActionItemScriptNode.getNodeRef(), responsibleReview);
        // If several responsible targets exist, the last one's username wins. If there are none,
        // responsible stays the empty string, and that empty string is what gets stored.
        for (AssociationRef responsibleAssoc : responsibleAssocs) {
            responsible = (String) nodeService.getProperty(responsibleAssoc.getTargetRef(), ContentModel.PROP_USERNAME);
        }
        // The task variable key is the CDL responsible association for both item types, while the
        // execution variable name on the next line comes from the per-type configuration.
        getLyseWorkflowUtil().setTaskVar(task, LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEW_RESPONSIBLE, responsible);
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), workflowProperties.getWorkflowProperty(nodeService.getType(datalistItem), "datalistCompanyReviewStatus"), responsible);

        // This call comes after the setTaskVar calls above, so the variables they set already
        // exist on the task when it runs.
        getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

        postTaskTransitionActivity(task, datalistActionItemScriptNode.getNodeRef(), companyForActionTaskOutcome);
    }
    
    /**
     * Collects the target node of each association and sets them as the item's targets for the
     * given association, replacing what was there. A null list leaves the item untouched; an empty
     * list clears it.
     */
    private void addTargetAssociatesToDataList(List<AssociationRef> assocRefList, NodeRef item, QName associate, NodeService nodeService) {
    	if (assocRefList != null) {
    		List<NodeRef> assocItemList = new ArrayList<NodeRef>();
        	for (AssociationRef assocItemRef : assocRefList) {
        		assocItemList.add(assocItemRef.getTargetRef());
        	}
        	nodeService.setAssociations(item, associate, assocItemList);
    	}
    }
}
