/*
 * Reassigns the data list item behind a workflow task to the task's owner and records the change
 * as a comment. executeImpl looks up the task from the taskId template variable and takes the
 * related data list item and the owner from its properties. It then rebuilds the item's
 * responsibles association, and every association whose type name ends in ResponsibleUser, so that
 * they point at the owner's person node. Finally it posts an external comment naming the current
 * user, the task title and the new owner. clearAssoc is the shared step that empties one
 * association type before it is refilled.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.LyseCommentService;
import no.quanolia.alfresco.repo.service.PostCommentParameter;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class SetResponsible extends DeclarativeWebScript {

	private WorkflowService workflowService;
	private NodeService nodeService;
	private PersonService personService;
	private LyseCommentService lyseCommentService;

	/**
	 * Removes every target of one association type from the item, so a following createAssociation
	 * leaves exactly one target of that type.
	 */
	private void clearAssoc(NodeRef datalistItem, QName assoc) {
		for (AssociationRef ref : nodeService.getTargetAssocs(datalistItem, assoc)) {
			nodeService.removeAssociation(ref.getSourceRef(), ref.getTargetRef(), assoc);
		}
	}

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {

		String taskId = req.getServiceMatch().getTemplateVars().get("taskId");
		WorkflowTask task = workflowService.getTaskById(taskId);
		Map<QName, Serializable> props = task.getProperties();
		NodeRef datalistItem = (NodeRef) props.get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// The responsibles association is cleared before the aspect check, so an item without the
		// has-responsibles aspect ends with no responsibles at all.
		clearAssoc(datalistItem, LyseDatalistModel.ASSOC_RESPONSIBLES);
		// The owner property holds a user name; it is resolved below to a person node and a
		// display name.
		String assignee = (String) props.get(ContentModel.PROP_OWNER);

		NodeRef assigneeRef = personService.getPerson(assignee);
		PersonService.PersonInfo assigneePerson = personService.getPerson(assigneeRef);
		// The display name is the first and last names joined by a space, e.g. first name A and
		// last name B give "A B".
		String assigneeFullName = assigneePerson.getFirstName() + " " + assigneePerson.getLastName();

		if (nodeService.hasAspect(datalistItem, LyseDatalistModel.ASPECT_HAS_RESPONSIBLES)) {
			nodeService.createAssociation(datalistItem, personService.getPerson(assignee),
					LyseDatalistModel.ASSOC_RESPONSIBLES);
		}

		// Matches any association type, in any namespace, whose local name ends in
		// ResponsibleUser. Each such type is cleared and then pointed at the owner alone.
		for (AssociationRef ref : nodeService.getTargetAssocs(datalistItem, new RegexQNamePattern(".*",
				".*ResponsibleUser$"))) {
			clearAssoc(datalistItem, ref.getTypeQName());
			nodeService.createAssociation(datalistItem, personService.getPerson(assignee), ref.getTypeQName());
		}

		// The actor named in the comment is the fully authenticated user, not the task owner.
		NodeRef userRef = personService.getPerson(AuthenticationUtil.getFullyAuthenticatedUser());
		PersonService.PersonInfo user = personService.getPerson(userRef);
		String userFullName = user.getFirstName() + " " + user.getLastName();

		// The comment text has the form "<user> reassigned <task title> to <owner>" and is
		// attached to the data list item with the EXTERNAL restriction.
		PostCommentParameter parameterObject = new PostCommentParameter(datalistItem, null, String.format(
				"%s reassigned %s to %s", userFullName, task.getTitle(), assigneeFullName), CommentRestriction.EXTERNAL
				.toString(), null);
		lyseCommentService.postComment(parameterObject);

		return null;
	}

	public void setWorkflowService(WorkflowService workflowService) {
		this.workflowService = workflowService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	public void setLyseCommentService(LyseCommentService lyseCommentService) {
		this.lyseCommentService = lyseCommentService;
	}

}
