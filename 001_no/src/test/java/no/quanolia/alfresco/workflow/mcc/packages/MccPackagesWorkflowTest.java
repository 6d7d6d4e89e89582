/*
 * Runs an MC package that has FAT through FAT and mechanical completion. The package then pauses
 * with no pooled tasks until the workflow of its linked commissioning package approves
 * commissioning, which moves the package to take-over. After each completed task, the test
 * compares the status that endTask returns with the expected one. It also checks that a second
 * workflow cannot start on the same item. A second test cancels a started workflow through the
 * delete-workflow endpoint and expects the package status to go back to "new".
 */
package no.quanolia.alfresco.workflow.mcc.packages;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.workflow.PunchWorkflowTestSupport;

/**
 * An MC package with FAT runs to mechanical completion and waits; its commissioning package's workflow
 * approves the commissioning and resumes it, and the package is taken over and completed.
 */
public class MccPackagesWorkflowTest extends PunchWorkflowTestSupport {

    @Test
    public void waitsForCommissioningAndCompletes() {
        createSite("SiteManager", user("starter"), "SiteMCCContractors", user("contractor"), "SiteMCCCompanyMC", user("company"));
        // The commissioning package is created with its trial-run flag set to false and gets its
        // workflow only later.
        NodeRef commissioning = createItem("lysedl:mccCommissioningPackages", "lyse:mccCommissioningPackagesTrialRun", false);
        // FAT is true with a planned date, so the workflow takes the FAT branch. The contract is
        // the contractors' site group, and the package links to the commissioning package.
        NodeRef item = createItem("lysedl:mccPackages", "lyse:mccPackagesFAT", true, "lyse:mccPackagesFATPlanned", tomorrow(),
                "lyse:mccPackagesContract", group("SiteMCCContractors"), "lyse:mccPackagesCommissioningPackage", commissioning);
        String workflowId = start(user("starter"), item);
        String status = "lyse:mccPackagesStatus";
        Assert.assertEquals("ready_for_fat", nodeService.getProperty(item, q(status)));
        // Starting again on an item that already has a workflow must throw, and the message must
        // carry the error key.
        try {
            lyseWorkflowService.startWorkflow(item);
            Assert.fail("a second workflow started on the same item");
        } catch (AlfrescoRuntimeException e) {
            Assert.assertTrue(e.getMessage().contains("error.datalist_already_has_related_workflow"));
        }

        Assert.assertEquals("fat_for_approval", endTask(user("contractor"), "lysewf:mccPackagesReportFATFinishedUserTask", "report_fat_finished", item, status));
        // A rejected FAT sends the flow back to the contractor's report task, which is why the
        // report and approve pair runs twice.
        Assert.assertEquals("fat_rejected", endTask(user("company"), "lysewf:mccPackagesApproveFATUserTask", "rejected", item, status));
        Assert.assertEquals("fat_for_approval", endTask(user("contractor"), "lysewf:mccPackagesReportFATFinishedUserTask", "report_fat_finished", item, status));
        Assert.assertEquals("fat_approved", endTask(user("company"), "lysewf:mccPackagesApproveFATUserTask", "approved", item, status));
        Assert.assertEquals("mechanical_completion_for_approval",
                endTask(user("contractor"), "lysewf:mccPackagesReportMechanicalCompletionUserTask", "report_mechanical_complete", item, status));
        Assert.assertEquals("mechanical_completion_approved",
                endTask(user("company"), "lysewf:mccPackagesApproveMechanicalCompletionUserTask", "approved", item, status));
        // Once mechanical completion is approved, neither user has a pooled task, so the package
        // workflow is waiting.
        Assert.assertTrue(workflowService.getPooledTasks(user("company")).isEmpty());
        Assert.assertTrue(workflowService.getPooledTasks(user("contractor")).isEmpty());

        // The package's link to its commissioning package is mirrored on the commissioning package by its policy.
        Assert.assertEquals(item, nodeService.getTargetAssocs(commissioning, q("lyse:mccCommissioningPackagesMCPackages")).get(0).getTargetRef());
        // The commissioning workflow is started by the company user, and the waiting package is
        // resumed only by this workflow.
        String commissioningId = start(user("company"), commissioning);
        String commissioningStatus = "lyse:mccCommissioningPackagesStatus";
        // Starting the commissioning package picks up that its package's mechanical completion is
        // approved.
        Assert.assertEquals("mechanical_completion_approved_ready_for_commissioning", nodeService.getProperty(commissioning, q(commissioningStatus)));
        Assert.assertEquals("commissioning_for_approval", endTask(user("company"),
                "lysewf:mccCommissioningPackagesReportReadyForCommissioningUserTask", "commissioning_for_approval", commissioning, commissioningStatus));
        Assert.assertEquals("ready_for_take_over", endTask(user("company"),
                "lysewf:mccCommissioningPackagesApproveCommissioningCompleteUserTask", "approved", commissioning, commissioningStatus));
        assertEnded(commissioningId, commissioning, commissioningStatus, "ready_for_take_over");

        // The package's status has moved to ready_for_take_over without any package task being
        // completed, so the commissioning workflow's approval drives this step.
        Assert.assertEquals("ready_for_take_over", nodeService.getProperty(item, q(status)));
        Assert.assertEquals("take_over_approved", endTask(user("company"), "lysewf:mccPackagesApproveTakeOverUserTask", "approved", item, status));
        Assert.assertEquals("completion_for_approval",
                endTask(user("contractor"), "lysewf:mccPackagesReportReadyForCompletionUserTask", "report_ready_for_completion", item, status));
        Assert.assertEquals("completion_approved", endTask(user("company"), "lysewf:mccPackagesApproveCompletionUserTask", "approved", item, status));
        // After completion approval the package workflow must have ended with its final status.
        assertEnded(workflowId, item, status, "completion_approved");
    }

    /** Cancelling the workflow by delete-workflow puts the package's own status back to its start, "new". */
    @Test
    public void cancellingTheWorkflowResetsThePackageStatus() {
        createSite("SiteManager", user("starter"), "SiteMCCContractors", user("contractor"));
        NodeRef item = createItem("lysedl:mccPackages", "lyse:mccPackagesFAT", true, "lyse:mccPackagesFATPlanned", tomorrow(),
                "lyse:mccPackagesContract", group("SiteMCCContractors"));
        // No commissioning package is linked here; the start alone is enough to leave the "new"
        // status before the cancel.
        String workflowId = start(user("starter"), item);
        // The delete goes through the module's endpoint as admin, with the workflow id in the path
        // and the item in the query, and must return 200.
        HostTestSupport.delete(HostTestSupport.ADMIN, "/api/lyse/delete-workflow/" + workflowId + "?nodeRef=" + item).expect(200);
        Assert.assertEquals("new", nodeService.getProperty(item, q("lyse:mccPackagesStatus")));
    }
}
