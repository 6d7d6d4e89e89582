package no.quanolia.alfresco.repo.service;

import de.torletix.alfresco.repo.datalist.DatalistIDService;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.alfresco.service.cmr.workflow.WorkflowPath;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.QName;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.extensions.webscripts.WebScriptException;

public class LyseWorkflowServiceImpl implements InitializingBean, LyseWorkflowService {

	private WorkflowService workflowService;
	private SiteService siteService;
	private NodeService nodeService;
	private PermissionService permissionService;
	private ServiceRegistry serviceRegistry;

	private String mccPackagesWorkflowDefinitionName; // MCC packages workflow
														// definition name
	private String mccCommissioningPackagesWorkflowDefinitionName; // MCC
																	// commissioning
																	// packages
																	// workflow
																	// definition
																	// name

	@Autowired
	@Qualifier("lyse.nodeUtils")
	private LyseNodeUtils lyseNodeUtils;

	/**
	 * Starts the MCC commissioning packages workflow for a datalist item after checking that every
	 * linked MC package is approved and in a workflow, then records the new workflow id on the
	 * item.
	 */
	private String startMCCCommissioningPackagesWorkflow(NodeRef nodeRef) {
		// set workflow definition
		WorkflowDefinition wfDefinition = workflowService.getDefinitionByName(mccCommissioningPackagesWorkflowDefinitionName);

		// cannot start workflow without definition
		if (wfDefinition == null) {
			// The definition name is passed as the message argument so the error names the missing
			// workflow.
			Object[] objs = { mccCommissioningPackagesWorkflowDefinitionName };
			throw new AlfrescoRuntimeException("workflow.not_found", objs);
		}

		// in case workflow id exists cancel
		String workflowId = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		// A stored workflow id means this item already drives a workflow, so a second start is
		// refused before anything is changed.
		if (workflowId != null) {
			throw new WebScriptException("error.datalist_already_has_related_workflow");
		}

		// make sure that MCC packages selected have correct status
		List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);
		// At least one MC package must be linked before commissioning can start.
		if (targetAssocs.isEmpty()) {
			throw new WebScriptException("error.mc_packages_missing");
		} else {
			for (AssociationRef targetAssoc : targetAssocs) {
				NodeRef mcPackage = targetAssoc.getTargetRef();
				String status = (String) nodeService.getProperty(mcPackage, LyseModel.PROP_MCC_PACKAGES_STATUS);
				// A package with no status is let through; only a set status other than mechanical
				// completion approved stops the start.
				if ((status != null) && !status.equals(LyseModel.MCCPackagesStatus.MECHANICAL_COMPLETION_APPROVED.getValue()))
					throw new WebScriptException("MC package: "
							+ (String) nodeService.getProperty(mcPackage, ContentModel.PROP_NAME)
							+ ", has the wrong status: "
							+ lyseNodeUtils.getConstraintLabelFromPropertyDefinition(LyseModel.PROP_MCC_PACKAGES_STATUS, status)
							+ ". It needs to be status: "
							+ lyseNodeUtils.getConstraintLabelFromPropertyDefinition(LyseModel.PROP_MCC_PACKAGES_STATUS,
									LyseModel.MCCPackagesStatus.MECHANICAL_COMPLETION_APPROVED.getValue()));

				// check if there exist a workflow id on the associated MC
				// package
				if (nodeService.getProperty(mcPackage, LyseDatalistModel.PROP_WORKFLOW_ID) == null) {
					// Every linked MC package must already carry its own workflow id, in addition
					// to having the right status.
					throw new WebScriptException("error.mcc_package_not_in_workflow", new Object[] { nodeService.getProperty(mcPackage, ContentModel.PROP_NAME) });
				}

			}
		}

		// set properties for workflow
		final Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();
		// The item's properties are read once and used as the source for the values copied into
		// the workflow.
		final Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
		workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

		workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

		// set some more properties on workflow from the datalist item
		workflowProps.put(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_COMMISSIONING_PACKAGE,
				datalistItemProperties.get(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_COMMISSIONING_PACKAGE));
		workflowProps.put(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_AREA, datalistItemProperties.get(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_AREA));
		workflowProps.put(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_TRIAL_RUN,
				datalistItemProperties.get(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_TRIAL_RUN));
		// The datalist item id is copied so the workflow can refer to the item by that id.
		workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));

		// update status to ready for commissioning
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			// The status is written as system, and the workflow gets the same value, so the item
			// and the new workflow agree from the start.
			@Override
			public Void doWork() throws Exception {
				// update status
				nodeService.setProperty(nodeRef, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS,
						LyseModel.MCCCommissioningPackagesStatus.MECHANICAL_COMPLETION_APPROVED_READY_FOR_COMMISSIONING.getValue());

				// set prop status on wf
				workflowProps.put(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS,
						LyseModel.MCCCommissioningPackagesStatus.MECHANICAL_COMPLETION_APPROVED_READY_FOR_COMMISSIONING.getValue());
				return null;
			}
		});

		// attach and assign all attachments from the datalistItem datalist item
		ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		// All attachments of the item are passed to the workflow as one list.
		workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

		// create new workflowpackage
		final NodeRef workflowPackage = workflowService.createPackage(null);
		// The new package is handed to the workflow in its properties; it is created with no
		// existing container.
		workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

		// pick up mc packages and set on workflow
		targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);
		// Each pass overwrites the same two keys, so when several MC packages are linked only the
		// last one returned by getTargetAssocs ends up in the workflow properties.
		for (AssociationRef assRef : targetAssocs) {
			NodeRef mcPackage = assRef.getTargetRef();
			ActivitiScriptNode scriptNodeUser = new ActivitiScriptNode(mcPackage, serviceRegistry);
			workflowProps.put(LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE, scriptNodeUser);
			workflowProps.put(LyseWorkflowModel.PROP_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE, mcPackage);
		}

		// get site
		String siteShortName = siteService.getSiteShortName(nodeRef);
		// The site short name is also used below to look up the site's MCC company MC role group.
		workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

		// get the site's MCC company MC group
		workflowProps.put(LyseWorkflowModel.PROP_MCC_COMPANY_MC, siteService.getSiteRoleGroup(siteShortName, "SiteMCCCompanyMC"));

		// make attachments undeletable
		setUndeleteableOnAttachments(nodeRef);

		// start workflow session
		final WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

		// add the workflowInstanceId on the current datalist item
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			// The workflow id is written only after the workflow has started, so a failed start
			// leaves the item without an id and it can be started again.
			@Override
			public Void doWork() throws Exception {
				// add workflow id
				nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
				return null;
			}
		});

		// The returned value is the path id, the same value stored on the item.
		return wfPath.getId();
	}

	/**
	 * Starts the MCC packages workflow for a datalist item, sets its status from the FAT flag, and
	 * records the workflow id on the item.
	 */
	private String startMCCPackagesWorkflow(NodeRef nodeRef) {
		// set workflow definition
		WorkflowDefinition wfDefinition = findWorkflowDefinition(mccPackagesWorkflowDefinitionName);

		// cannot start the workflow twice
		checkWorkflowAlreadyStarted(nodeRef);

		// set properties for workflow
		final Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();
		final Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);

		// When FAT is required, a planned FAT date must be set before the workflow can start.
		if ((Boolean) datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_FAT)
				&& datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_FAT_PLANNED) == null) {
			throw new WebScriptException("error.mcc_packages_fat_dates_not_set");
		}

		workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

		workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

		// set some more properties on workflow from the properties node
		workflowProps.put(LyseModel.PROP_MCC_PACKAGES_AREA, datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_AREA));
		workflowProps.put(LyseModel.PROP_MCC_PACKAGES_MC_PACKAGE, datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_PACKAGE));
		workflowProps.put(LyseModel.PROP_MCC_PACKAGES_FAT, datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_FAT));
		workflowProps.put(LyseModel.PROP_MCC_PACKAGES_FAT_PLANNED, datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_FAT_PLANNED));
		workflowProps.put(LyseModel.PROP_MCC_PACKAGES_FAT_FORECAST, datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_FAT_FORECAST));
		workflowProps.put(LyseModel.PROP_MCC_PACKAGES_MC_PLANNED, datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_PLANNED));
		workflowProps.put(LyseModel.PROP_MCC_PACKAGES_MC_FORECAST, datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_MC_FORECAST));
		workflowProps.put(LyseModel.PROP_MCC_PACKAGES_CONTRACT_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_CONTRACT_AS_TEXT));
		workflowProps.put(LyseModel.PROP_MCC_PACKAGES_COMMISSIONING_STATUS,
				datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_COMMISSIONING_STATUS));
		workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));

		// set properties on mcPackage node and wf-props
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				String status;
				// With FAT required the status becomes ready for FAT, otherwise it becomes new;
				// the workflow gets the same value.
				if ((Boolean) datalistItemProperties.get(LyseModel.PROP_MCC_PACKAGES_FAT)) {
					// if fat-is true, status is ready_for_fat
					nodeService.setProperty(nodeRef, LyseModel.PROP_MCC_PACKAGES_STATUS, LyseModel.MCCPackagesStatus.READY_FOR_FAT.getValue());
					status = LyseModel.MCCPackagesStatus.READY_FOR_FAT.getValue();
				} else {
					// fat is not required so
					// status will be new
					nodeService.setProperty(nodeRef, LyseModel.PROP_MCC_PACKAGES_STATUS, LyseModel.MCCPackagesStatus.NEW.getValue());
					status = LyseModel.MCCPackagesStatus.NEW.getValue();
				}
				// set prop status on wf
				workflowProps.put(LyseModel.PROP_MCC_PACKAGES_STATUS, status);
				return null;
			}
		});

		// attach and assign all attachments from the datalistItem datalist item
		ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

		// create new workflowpackage
		final NodeRef workflowPackage = workflowService.createPackage(null);
		workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

		List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_MCC_PACKAGES_CONTRACT);
		// With several linked contracts, only the last one's display name and candidate group
		// remain in the properties.
		for (AssociationRef assRef : targetAssocs) {
			NodeRef contract = assRef.getTargetRef();
			workflowProps.put(LyseWorkflowModel.PROP_MCC_PACKAGES_CONTRACT, nodeService.getProperty(contract, ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
			// The contract's authority name becomes the candidate group for the workflow's tasks.
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, nodeService.getProperty(contract, ContentModel.PROP_AUTHORITY_NAME));
		}

		// pick up commissioning package and set on workflow
		targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE);
		// Only the last linked commissioning package remains, both as a script node and as a plain
		// node reference.
		for (AssociationRef assRef : targetAssocs) {
			NodeRef commissioningPackage = assRef.getTargetRef();
			ActivitiScriptNode scriptNodeUser = new ActivitiScriptNode(commissioningPackage, serviceRegistry);
			workflowProps.put(LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE, scriptNodeUser);
			workflowProps.put(LyseWorkflowModel.PROP_MCC_PACKAGES_COMMISSIONING_PACKAGE, commissioningPackage);
		}

		// get site
		String siteShortName = siteService.getSiteShortName(nodeRef);
		workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

		// get the site's MCC company MC group
		workflowProps.put(LyseWorkflowModel.PROP_MCC_COMPANY_MC, siteService.getSiteRoleGroup(siteShortName, "SiteMCCCompanyMC"));

		// make attachments undeletable
		setUndeleteableOnAttachments(nodeRef);

		// start workflow session
		final WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

		// set permissions for collaborator
		NodeRef contractGroupRef = getAssociatedNode(nodeRef, LyseModel.ASSOC_MCC_PACKAGES_CONTRACT);
		// The contract group is given SiteCollaborator on the item only when a contract is linked;
		// this happens after the workflow has started.
		if (contractGroupRef != null) {
			// set permissions on mc package node
			permissionService.setPermission(nodeRef,
					(String) nodeService.getProperty(contractGroupRef, ContentModel.PROP_AUTHORITY_NAME),
					"SiteCollaborator", true);
		}
		// add the workflowInstanceId on the current datalist item
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				// add workflow id
				nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
				return null;
			}
		});

		return wfPath.getId();
	}

	/**
	 * Adds the undeletable aspect to each attachment and folder target of the node, running as
	 * system so the caller's own permissions do not block it.
	 */
	private void setUndeleteableOnAttachments(final NodeRef noderef) {
		final List<AssociationRef> attachments = nodeService.getTargetAssocs(noderef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		final List<AssociationRef> folders = nodeService.getTargetAssocs(noderef, ContentModel.TYPE_FOLDER);

		// go through each attachment and folder and set it undeleteable
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {
				for (AssociationRef attachment : attachments) {
					// Nodes that already have the aspect are skipped, so calling this again
					// changes nothing.
					if (!nodeService.hasAspect(attachment.getTargetRef(), ContentModel.ASPECT_UNDELETABLE)) {
						nodeService.addAspect(attachment.getTargetRef(), ContentModel.ASPECT_UNDELETABLE, null);
					}
				}
				for (AssociationRef folder : folders) {
					if (!nodeService.hasAspect(folder.getTargetRef(), ContentModel.ASPECT_UNDELETABLE)) {
						nodeService.addAspect(folder.getTargetRef(), ContentModel.ASPECT_UNDELETABLE, null);
					}
				}
				return null;
			}
		});
	}
}
