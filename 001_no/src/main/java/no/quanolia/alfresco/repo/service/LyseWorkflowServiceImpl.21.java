package no.quanolia.alfresco.repo.service;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;
import no.quanolia.alfresco.workflow.mcc.safeworkpermits.ConsiderNewRequestUserTaskCompleteListener;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.service.cmr.security.OwnableService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowPath;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.service.cmr.workflow.WorkflowTimer;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.extensions.webscripts.WebScriptException;

public class LyseWorkflowServiceImpl implements
        InitializingBean, LyseWorkflowService {

    private static final Logger LOGGER = Logger
            .getLogger(LyseWorkflowServiceImpl.class);

    private WorkflowService workflowService;
    private SiteService siteService;
    private NodeService nodeService;
    private AuthenticationService authenticationService;
    private OwnableService ownableService;
    @Autowired
    @Qualifier("lyse.projectService")
    private ProjectService projectService;
    private LyseLockService lockService;
    @Autowired
    @Qualifier("lyse.nodeUtils")
    private LyseNodeUtils lyseNodeUtils;

    /**
     * Returns false as soon as a workflow id is recorded. Otherwise the creator, the owner or a
     * member of the site's company safety coordinator group may start the workflow.
     */
    @Override
    public boolean canStartRiskReducingMeasuresWorkflow(NodeRef nodeRef) {
        // if a workflow is already started
        if (nodeService.getProperty(nodeRef,
                LyseDatalistModel.PROP_WORKFLOW_ID) != null) {
            // can not start another workflow for this related workflow
            return false;
        } else {
            // This assumes a user is authenticated, because a null name would fail on equals.
            String currentUser = authenticationService.getCurrentUserName();

            // if the user created the item
            if (currentUser.equals((String) nodeService.getProperty(nodeRef,
                    ContentModel.PROP_CREATOR))
                    // or if the owner is the current user
                    || currentUser.equals(ownableService.getOwner(nodeRef))) {
                return true;
            } else { // if the user is a company safety coordinator
                List<String> compantSafetyCoordinator = projectService
                        .getSiteGroups(siteService.getSiteShortName(nodeRef),
                                "SiteHSECompanySafetyCoordinator");
                // An empty group list means the site has no such group, so membership is not
                // checked.
                if (!compantSafetyCoordinator.isEmpty()
                        && projectService
                                .isSiteGroupMember(compantSafetyCoordinator)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Throws instead of returning, so callers stop before starting a second workflow for the same
     * item.
     */
    private void checkWorkflowAlreadyStarted(NodeRef nodeRef) {
        String workflowId = (String) nodeService.getProperty(nodeRef,
                LyseDatalistModel.PROP_WORKFLOW_ID);
        if (workflowId != null) {
            throw new WebScriptException(
                    "error.datalist_already_has_related_workflow");
        }
    }

    @Override
    public boolean completeCivilMeasuredQuantities(final NodeRef nodeRef) {
        String workflowId = (String) nodeService.getProperty(nodeRef,
                LyseDatalistModel.PROP_WORKFLOW_ID);
        String status = (String) nodeService.getProperty(nodeRef,
                LyseModel.PROP_CIVIL_MQ_STATUS);

        boolean completed = false;

        // An approved item is moved straight to completed and locked without involving any
        // workflow task.
        if (LyseModel.CivilMQStatus.APPROVED.getValue().equals(status)) {
            completed = AuthenticationUtil
                    .runAsSystem(new AuthenticationUtil.RunAsWork<Boolean>() {

                        @Override
                        public Boolean doWork() {
                            nodeService.setProperty(nodeRef,
                                    LyseModel.PROP_CIVIL_MQ_STATUS,
                                    LyseModel.CivilMQStatus.COMPLETED.getValue());
                            nodeService.setProperty(nodeRef,
                                    LyseModel.PROP_CIVIL_MQ_COMPLETE,
                                    true);
                            lockService.lock(nodeRef);
                            return true;
                        }

                    });
        }
        // This branch runs only for items whose workflow was started and whose status is still not
        // completed. An approved item is handled by the branch above instead, because the two
        // status values cannot both match.
        if (workflowId != null
                && LyseModel.CivilMQStatus.NOT_COMPLETED.getValue().equals(
                        status)) {
            WorkflowTaskQuery taskQuery = new WorkflowTaskQuery();
            taskQuery.setActive(true);
            taskQuery.setTaskState(WorkflowTaskState.IN_PROGRESS);
            taskQuery.setProcessId(workflowId);
            List<WorkflowTask> tasks = workflowService.queryTasks(taskQuery,
                    true);
            for (final WorkflowTask task : tasks) {
                // Each pass overwrites completed, so the value returned reflects only the last
                // task processed. If the query finds no task, the value set by the approved branch
                // above stands.
                completed = AuthenticationUtil
                        .runAsSystem(new AuthenticationUtil.RunAsWork<Boolean>() {

                            @Override
                            public Boolean doWork() throws Exception {
                                Map<QName, Serializable> taskProperties = task
                                        .getProperties();
                                // we just update the complete field.
                                taskProperties.put(
                                        LyseModel.PROP_CIVIL_MQ_COMPLETE, true);
                                WorkflowTask updatedTask = workflowService
                                        .updateTask(task.getId(),
                                                taskProperties, null, null);
                                // The task is updated before it is ended so that the complete flag
                                // is already on the task when the end-task outcome is taken.
                                updatedTask = workflowService
                                        .endTask(
                                                updatedTask.getId(),
                                                LyseWorkflowModel.CivilMeasuredQuantityStartWFUserTaskOutcome.END_TASK
                                                        .getValue());
                                // The item is locked only after the workflow task has been ended
                                // inside the same system run, so a failure in updateTask or
                                // endTask leaves the item unlocked.
                                lockService.lock(nodeRef);
                                return WorkflowTaskState.COMPLETED
                                        .equals(updatedTask.getState());
                            }
                        });
            }
        }
        return completed;
    }

    @Override
    public boolean incompleteCivilMeasuredQuantities(final NodeRef nodeRef) {
        // Everything runs as system, so the caller's own permissions do not limit the unlock, the
        // property writes or the workflow start. The result is always true unless an exception is
        // thrown.
        return (Boolean) AuthenticationUtil
                .runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

                    @Override
                    public Object doWork() {
                        // The lock is released first because the item has to be editable again
                        // before its status and complete flag are reset.
                        lockService.unlock(nodeRef);
                        nodeService.setProperty(nodeRef,
                                LyseModel.PROP_CIVIL_MQ_STATUS,
                                LyseModel.CivilMQStatus.APPROVED.getValue());
                        nodeService.setProperty(nodeRef,
                                LyseModel.PROP_CIVIL_MQ_COMPLETE, false);
                        // A new civil measured quantity workflow is started only when none is
                        // recorded on the item, so calling this twice does not start a second one.
                        if (nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID) == null)
                            startCivilMeasuredQuantityWorkflow(nodeRef);

                        return true;
                    }
                });
    }

    @Override
    public boolean revokeSafeWorkPermit(NodeRef swpNodeRef) {
        String workflowId = (String) nodeService.getProperty(swpNodeRef,
                LyseDatalistModel.PROP_WORKFLOW_ID);
        String status = (String) nodeService.getProperty(swpNodeRef,
                LyseModel.PROP_SWP_STATUS);
        int signalledTimers = 0;

        if (LOGGER.isTraceEnabled())
            LOGGER.trace(String.format(
                    "revokeSafeWorkPermit: workflowId=%s, status=%s",
                    workflowId, status));

        // Timers are signalled only while the permit is approved and current. Any other status
        // leaves the workflow untouched.
        if (workflowId != null
                && LyseModel.SafeWorkPermitStatus.APPROVED_CURRENT.getValue()
                        .equals(status)) {
            List<WorkflowTimer> timers = workflowService.getTimers(workflowId);
            if (LOGGER.isTraceEnabled())
                LOGGER.trace("Timers: " + timers);
            for (final WorkflowTimer timer : timers) {
                if (LOGGER.isTraceEnabled())
                    LOGGER.trace("Stopping timer: " + timer.getName());
                boolean success = AuthenticationUtil
                        .runAsSystem(new AuthenticationUtil.RunAsWork<Boolean>() {
                            @Override
                            public Boolean doWork() throws Exception {
                                WorkflowPath workflowPath = workflowService
                                        .signal(timer.getPath().getId(), null);
                                // A signalled timer path that is no longer active counts as
                                // stopped. A path that stays active is not counted.
                                return !workflowPath.isActive();
                            }
                        });
                if (success)
                    signalledTimers++;

            }
        }
        // The method returns true if at least one timer ended its path. A permit without a
        // workflow id, with a status other than approved-current, or with no timers returns false.
        return signalledTimers > 0;
    }

    @Override
    public boolean completeSafeWorkPermit(final NodeRef swpNodeRef) {
        String workflowId = (String) nodeService.getProperty(swpNodeRef,
                LyseDatalistModel.PROP_WORKFLOW_ID);
        String status = (String) nodeService.getProperty(swpNodeRef,
                LyseModel.PROP_SWP_STATUS);
        int completedTasks = 0;

        if (LOGGER.isTraceEnabled())
            LOGGER.trace(String.format(
                    "completeSafeWorkPermit: workflowId=%s, status=%s",
                    workflowId, status));

        // Completion applies only to permits that are expired or rejected and that have a
        // workflow. Any other status returns false without touching the workflow.
        if (workflowId != null
                && (LyseModel.SafeWorkPermitStatus.APPROVED_EXPIRED
                        .getValue().equals(status) || LyseModel.SafeWorkPermitStatus.REJECTED
                        .getValue().equals(status))) {
            WorkflowTaskQuery taskQuery = new WorkflowTaskQuery();
            taskQuery.setActive(true);
            taskQuery.setTaskState(WorkflowTaskState.IN_PROGRESS);
            taskQuery.setProcessId(workflowId);
            // Only the "consider new request" user task is ended. Other in-progress tasks of the
            // same process are left alone.
            taskQuery.setTaskName(QName.createQName("http://ns.quanolia.no/model/workflow/1.0", "mccSafeWorkPermitConsiderNewRequestUserTask"));
            List<WorkflowTask> tasks = workflowService.queryTasks(taskQuery,
                    true);
            if (LOGGER.isTraceEnabled())
                LOGGER.trace("Tasks: " + tasks);
            for (final WorkflowTask task : tasks) {
                if (LOGGER.isTraceEnabled())
                    LOGGER.trace("Completing task: " + task.getName());
                boolean completed = AuthenticationUtil
                        .runAsSystem(new AuthenticationUtil.RunAsWork<Boolean>() {

                            @Override
                            public Boolean doWork() throws Exception {
                                // Copy the permit's properties and associations
                                // onto the task before ending it.
                                Map<QName, Serializable> taskProperties = task
                                        .getProperties();

                                // The permit's current property values overwrite the task's values
                                // for every name in the listener's list, including null when the
                                // permit has no value for that property.
                                for (QName property : ConsiderNewRequestUserTaskCompleteListener.PROPERTIES) {
                                    taskProperties
                                            .put(property,
                                                    nodeService.getProperty(
                                                            swpNodeRef,
                                                            property));
                                }

                                // Associations are stored on the task as target node collections
                                // under the association name. This relies on the cast to
                                // Serializable holding for what getTargetNodes returns.
                                for (QName assoc : ConsiderNewRequestUserTaskCompleteListener.ASSOCIATIONS) {
                                    taskProperties
                                            .put(assoc,
                                                    (Serializable) lyseNodeUtils
                                                            .getTargetNodes(
                                                                    swpNodeRef,
                                                                    assoc));
                                }

                                WorkflowTask updatedTask = workflowService
                                        .updateTask(task.getId(),
                                                taskProperties, null, null);
                                updatedTask = workflowService
                                        .endTask(
                                                updatedTask.getId(),
                                                LyseWorkflowModel.SafeWorkPermitConsiderNewRequestOutcome.COMPLETE
                                                        .getValue());
                                return WorkflowTaskState.COMPLETED
                                        .equals(updatedTask.getState());
                            }
                        });
                if (completed)
                    completedTasks++;

            }
        }
        // The method returns true if at least one matching task reached the completed state.
        return completedTasks > 0;
    }

}
