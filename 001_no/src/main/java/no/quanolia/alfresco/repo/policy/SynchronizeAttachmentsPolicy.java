/*
 * Mirrors changes to the attachments association of a datalist item onto the in-progress tasks of
 * the workflow whose id is stored on that item. Both association events are bound in
 * afterPropertiesSet to run at transaction commit and lead into synchronize, which works as the
 * system user. It skips items that no longer exist or have no resolvable workflow, then adds the
 * attachment to each open task unless some collection property of that task already holds it, or
 * removes it when the association is being deleted. Tasks that are not in progress are left
 * untouched.
 */
package no.quanolia.alfresco.repo.policy;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.model.DataListModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Keeps the list of attachments of a datalist item in sync with the
 * corresponding workflow.
 * 
 */
public class SynchronizeAttachmentsPolicy extends AbstractPolicy
    implements NodeServicePolicies.OnCreateAssociationPolicy, NodeServicePolicies.BeforeDeleteAssociationPolicy {

  private static final Logger LOG = Logger.getLogger(SynchronizeAttachmentsPolicy.class);

  @Override
  public synchronized void afterPropertiesSet() throws Exception {
    super.afterPropertiesSet();

    // Binding by association type limits the handler to attachments of datalist items; the method
    // name is taken from the policy QName, so it must match onCreateAssociation.
    this.policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME,
        DataListModel.TYPE_DATALIST_ITEM, LyseDatalistModel.ASSOC_ATTACHMENTS,
        new JavaBehaviour(this, NodeServicePolicies.OnCreateAssociationPolicy.QNAME.getLocalName(),
            Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

    // Deferred like creation; synchronize needs only the source and target from the reference plus
    // the source's current properties.
    this.policyComponent.bindAssociationBehaviour(NodeServicePolicies.BeforeDeleteAssociationPolicy.QNAME,
        DataListModel.TYPE_DATALIST_ITEM, LyseDatalistModel.ASSOC_ATTACHMENTS,
        new JavaBehaviour(this, NodeServicePolicies.BeforeDeleteAssociationPolicy.QNAME.getLocalName(),
            Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
  }

  @Override
  public void onCreateAssociation(AssociationRef nodeAssocRef) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Association created");
    }

    synchronize(nodeAssocRef, false);
  }

  @Override
  public void beforeDeleteAssociation(AssociationRef nodeAssocRef) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Association deleted");
    }

    synchronize(nodeAssocRef, true);
  }

  private void synchronize(final AssociationRef assoc, final boolean deleted) {
    // Runs as the system user so task lookup and update do not depend on the permissions of the
    // user who changed the association.
    AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
      @Override
      public Void doWork() throws Exception {
        NodeRef datalistItem = assoc.getSourceRef();

        // if the datalist item is being deleted, skip it
        if (nodeService.exists(datalistItem)) {

          String workflowId = (String) nodeService.getProperty(datalistItem, LyseDatalistModel.PROP_WORKFLOW_ID);

          // if the datalist item has no related workflow, skip it
          if (StringUtils.isNotBlank(workflowId) && workflowService.getWorkflowById(workflowId) != null) {
            // The stored workflow id itself is passed as the path id.
            List<WorkflowTask> tasks = workflowService.getTasksForWorkflowPath(workflowId);

            // update only the tasks that are still in progress
            for (WorkflowTask task : tasks) {
              if (WorkflowTaskState.IN_PROGRESS.equals(task.getState())) {

                if (LOG.isTraceEnabled()) {
                  LOG.trace("Active task found: " + task.getId());
                }

                if (LOG.isTraceEnabled()) {
                  LOG.trace("Task properties: " + task.getProperties().keySet());
                }

                boolean isDuplicated = false;

                // check if the node has already been associated to the
                // workflow
                if (!deleted) {
                  // Any collection-valued property counts, not only the attachments one, so a
                  // document already held under another task property is not added again.
                  for (QName key : task.getProperties().keySet()) {
                    Serializable value = task.getProperties().get(key);
                    if (value instanceof Collection && ((Collection<?>) value).contains(assoc.getTargetRef())) {
                      isDuplicated = true;

                      if (LOG.isTraceEnabled()) {
                        LOG.trace(String.format("Node is already associated to task %s with QName %s, skipping it", task.getId(), key));
                      }

                      break;
                    }
                  }
                }

                // A duplicate skips only this task; later tasks are still checked and updated.
                if (isDuplicated) {
                  continue;
                }

                // One-entry map holding the attachments association with just the target document,
                // used below either as the add set or as the remove set.
                Map<QName, List<NodeRef>> association = Collections.singletonMap(LyseDatalistModel.ASSOC_ATTACHMENTS,
                    Collections.singletonList(assoc.getTargetRef()));
                if (deleted) {
                  if (LOG.isTraceEnabled()) {
                    LOG.trace("Deleting association from task");
                  }

                  // updateTask takes the associations to add third and those to remove fourth, so
                  // passing the map fourth detaches the document from the task.
                  workflowService.updateTask(task.getId(), null, null, association);
                } else {
                  if (LOG.isTraceEnabled()) {
                    LOG.trace("Adding association to task");
                  }

                  workflowService.updateTask(task.getId(), null, association, null);
                }
              } else {
                if (LOG.isTraceEnabled()) {
                  LOG.trace("Task was already completed: " + task.getId());
                }
              }
            }
          } else {
            if (LOG.isTraceEnabled()) {
              LOG.trace("Node has no related workflow: " + datalistItem);
            }
          }
        } else {
          if (LOG.isTraceEnabled()) {
            LOG.trace("Datalist item was deleted, ignoring it");
          }
        }

        return null;
      }
    });
  }

}
