/*
 * Runs when the "Review request" task completes, and does its work as the system user. It first
 * raises the related datalist item's revision and copies the review outcome to the execution. On
 * APPROVE it copies the permit properties, computes an expiry time for the next day at the permit
 * end time and stores it on the execution as an ISO 8601 string, and records who approved and
 * when. It then sets the status to APPROVED_CURRENT or REJECTED. Finally it calls
 * postTaskTransitionActivity and then handleWorkflowAttachments.
 */
package no.quanolia.alfresco.workflow.mcc.safeworkpermits;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseModel.SafeWorkPermitStatus;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO8601DateFormat;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Listener on the "Review request" user task in the mcc.safeWorkPermit process.
 * Increments the revision of the related datalist item and, on approval, copies task
 * data (permit info) to it. Also sets status to approved or rejected, depending on
 * user's choice.
 */
@Component("lyse.workflow.mcc.safeWorkPermit.ReviewRequestUserTaskCompleteListener")
public class ReviewRequestUserTaskCompleteListener extends AbstractTaskListener {

	private static final Logger LOG = Logger.getLogger(ReviewRequestUserTaskCompleteListener.class);

	/**
	 * These are permit fields, not request fields, and include the conditions, which the "Consider
	 * new request" list does not.
	 */
	private static final Collection<QName> PROPERTIES = Arrays.asList(new QName[] {
			LyseModel.PROP_SWP_PERMIT_START_TIME,
			LyseModel.PROP_SWP_PERMIT_END_TIME,
			LyseModel.PROP_SWP_RISK_LEVEL,
			LyseModel.PROP_SWP_CONDITIONS,
			LyseModel.PROP_SWP_WORK_ACTIVITY_LEAD,
			LyseModel.PROP_SWP_WORK_ACTIVITY_LEAD_PHONE,
	});

	private static final Collection<QName> ASSOCIATIONS = Collections.emptyList();

	private static final long serialVersionUID = 923929676766086568L;

	@Autowired
	private NodeService nodeService;

	@Autowired
	private AuthorityService authorityService;


	@Override
	protected void	notifyInternal(final DelegateTask task) {
		if (LOG.isTraceEnabled())
			LOG.trace("Entered notifyInternal");

		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {

			@Override
			public Void doWork() throws Exception {
				ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

				Long revision = (Long)nodeService.getProperty(relatedDatalistItem.getNodeRef(), LyseModel.PROP_SWP_REVISION);
				// A missing revision starts at 0, and an existing one is increased by one, so 3
				// becomes 4. The revision rises on every completion, whatever the outcome.
				Long newRevision = Long.valueOf(0);
				if (revision != null)
					newRevision = revision+1;
				nodeService.setProperty(relatedDatalistItem.getNodeRef(), LyseModel.PROP_SWP_REVISION, newRevision);

				String outcome = (String)getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_SAFE_WORK_PERMIT_REVIEW_REQUEST_OUTCOME);
				getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.PROP_SAFE_WORK_PERMIT_REVIEW_REQUEST_OUTCOME, outcome);

				// REJECTED is the default for any outcome other than the APPROVE value, null
				// included.
				SafeWorkPermitStatus newStatus = SafeWorkPermitStatus.REJECTED;
				if (LyseWorkflowModel.SafeWorkPermitReviewRequestOutcome.APPROVE.getValue().equals(outcome)) {
					copyToDatalist(relatedDatalistItem.getNodeRef(), task, PROPERTIES, ASSOCIATIONS);

					if (LOG.isTraceEnabled())
						LOG.trace("Approved, setting timer");

					newStatus = SafeWorkPermitStatus.APPROVED_CURRENT;
					
					// calculate term time (timer expire date and time) for next day
					String startTime = (String)getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_SWP_PERMIT_START_TIME);
					String endTime = (String)getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_SWP_PERMIT_END_TIME);

					// if the datalist has a default end time, use it instead
					NodeRef relatedDatalist = nodeService.getPrimaryParent(relatedDatalistItem.getNodeRef()).getParentRef();
					if (nodeService.hasAspect(relatedDatalist, LyseModel.ASPECT_SWP_CONFIG)) {
						String defaultEndTime = (String) nodeService.getProperty(relatedDatalist, LyseModel.PROP_SWP_CONFIG_END_TIME);
						// isNotBlank keeps the task's end time when the configured default is
						// null, empty or only whitespace.
						if (StringUtils.isNotBlank(defaultEndTime)) {
							endTime = defaultEndTime;
						}
					}

					if (LOG.isTraceEnabled())
						LOG.trace(String.format("Start time: [%s], end time: [%s]", startTime, endTime));

					// The calendar starts at the current time in the JVM's default time zone.
					// Adding one day rolls correctly across month and year ends.
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.DAY_OF_MONTH, 1);
					// The end time must be in "HH:mm" form: "16:30" gives hour 16 and minute 30. A
					// null value throws NullPointerException, a string shorter than five
					// characters throws StringIndexOutOfBoundsException, and non-digits throw
					// NumberFormatException.
					cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTime.substring(0, 2)));
					cal.set(Calendar.MINUTE, Integer.parseInt(endTime.substring(3, 5)));
					// Truncating drops the seconds and milliseconds left over from the current
					// time. An approval at 10:15:42.123 with end time "16:30" gives 16:30:00.000
					// the next day.
					Date expireTime = DateUtils.truncate(cal.getTime(), Calendar.MINUTE);
					String formattedExpireTime = ISO8601DateFormat.format(expireTime);
					
					if (LOG.isTraceEnabled())
						LOG.trace("Setting expire time to: "+formattedExpireTime);
					
					// The expiry time is stored on the execution under this literal key, not under
					// a model QName.
					task.getExecution().setVariable("lysewf_swpExpireDateTime", formattedExpireTime);
					
					// update items approved by fields
					Date now = new Date();
					// getFullyAuthenticatedUser returns the real user even inside runAsSystem, so
					// the approver recorded is the person completing the task, not the system
					// user.
					String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();
					NodeRef currentUserNodeRef = authorityService.getAuthorityNodeRef(currentUser);
					// This adds an approved-by target without removing existing ones, which are
					// cleared only by the create listener when an approved permit is considered
					// again.
					nodeService.createAssociation(relatedDatalistItem.getNodeRef(), currentUserNodeRef, LyseModel.ASSOC_SWP_APPROVED_BY);
					// The same Date instance is used for both the approved date and the permit
					// date, so the two values are identical.
					nodeService.setProperty(relatedDatalistItem.getNodeRef(), LyseModel.PROP_SWP_APPROVED_DATE, now);
					nodeService.setProperty(relatedDatalistItem.getNodeRef(), LyseModel.PROP_SWP_PERMIT_DATE, now);
				}
				nodeService.setProperty(relatedDatalistItem.getNodeRef(), LyseModel.PROP_SWP_STATUS, newStatus.getValue());

				postTaskTransitionActivity(task, relatedDatalistItem.getNodeRef(), outcome);

				handleWorkflowAttachments(task, relatedDatalistItem.getNodeRef(), "Safe Work Permits");

				return null;
			}
		});
	}

}
