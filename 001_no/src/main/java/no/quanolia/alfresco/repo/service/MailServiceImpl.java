/*
 * Sends a content node as a mail attachment to the people tied to a meeting, by running the
 * repository's "mail" action once per recipient. The two meeting methods build a recipient set
 * from the email property of associated person nodes plus two comma-separated text properties.
 * They drop entries without an '@', build a subject from the site title, document type and meeting
 * date, and hand both to sendContentByMail. The minutes and meetings paths differ only in which
 * model's association and property names they read. The services must be set through the setters
 * before any send call.
 */
package no.quanolia.alfresco.repo.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ActionService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MailServiceImpl implements MailService {

	private static final Logger logger = Logger.getLogger(MailServiceImpl.class);
	/**
	 * Joda formatters are immutable, so one static instance is shared by all calls. It prints the
	 * meeting date as year-month-day in the JVM default time zone.
	 */
	private static final DateTimeFormatter fmtDate = DateTimeFormat.forPattern("yyyy-MM-dd");

	protected ActionService actionService;
	protected NodeService nodeService;
	protected SiteService siteService;
	protected String noreplyAddress;


	/**
	 * Creates and runs a separate mail action for each recipient, so each address gets its own
	 * message with the node attached by its NodeRef string; an empty list sends nothing. A null
	 * subject is replaced by the node's name on the first pass, and that name is reused for the
	 * rest because the parameter itself is reassigned.
	 */
	@Override
	public void sendContentByMail(String subject, NodeRef contentNodeRef, List<String> recipients) {
		for (String recipient : recipients) {
			if (logger.isInfoEnabled()) {
				logger.info("Sending meeting minutes/agenda email to: " + recipient);
			}
			if (subject == null) {
				subject = (String) nodeService.getProperty(contentNodeRef, ContentModel.PROP_NAME);
			}
			Action mailAction = actionService.createAction("mail");
			mailAction.setParameterValue("subject", subject);
			mailAction.setParameterValue("text", "Please see enclosed document.");
			mailAction.setParameterValue("to", recipient);
			mailAction.setParameterValue("attachment_nodeRef", contentNodeRef.toString());

			actionService.executeAction(mailAction, contentNodeRef);

		}
	}

	@Override
	public void sendMeetingMinutesMail(NodeRef meetingMinutesNodeRef, NodeRef pdfContent) {

		logger.debug("Gathering recipients for meeting minutes mail ...");

		Map<QName, Serializable> meetingProps = nodeService.getProperties(meetingMinutesNodeRef);

		Set<String> recipientSet = new HashSet<String>();

		// A person node without an email gives a null entry here; it stays in the set until the
		// '@' filter below drops it.
		List<AssociationRef> projectParticipants = nodeService.getTargetAssocs(
				meetingMinutesNodeRef, LyseDatalistModel.ASSOC_PROJECT_PARTICIPANTS);

		for (AssociationRef projectParticipant : projectParticipants) {
			NodeRef personNodeRef = projectParticipant.getTargetRef();
			recipientSet.add((String) nodeService.getProperty(personNodeRef, ContentModel.PROP_EMAIL));
		}

		String externalParticipants = (String) meetingProps.get(LyseDatalistModel.PROP_EXTERNAL_PARTICIPANTS);
		if (externalParticipants != null && externalParticipants.length() > 0) {
			// The regex also eats spaces around each comma, so "first , second" yields "first" and
			// "second". The HashSet then merges exact repeats across all three sources,
			// case-sensitively.
			recipientSet.addAll(Arrays.asList(externalParticipants.split("\\s*,\\s*")));
		}

		String copyTo = (String) meetingProps.get(LyseDatalistModel.PROP_COPY_TO);
		if (copyTo != null && copyTo.length() > 0) {
			recipientSet.addAll(Arrays.asList(copyTo.split("\\s*,\\s*")));
		}

		List<String> recipientList = new ArrayList<String>();
		String subject = getMeetingMinutesSubject(meetingMinutesNodeRef);

		// Only non-null strings containing '@' become recipients; their order follows HashSet
		// iteration and is not fixed.
		for (String address : recipientSet) {
			if (address != null && address.contains("@")) {
				logger.debug("Adding " + address + " as recipient");
				recipientList.add(address);
			}
		}

		sendContentByMail(subject, pdfContent, recipientList);

	}

	/**
	 * Mirrors sendMeetingMinutesMail but reads the participant association and properties from
	 * LyseModel instead of LyseDatalistModel.
	 */
	@Override
	public void sendMeetingsMail(NodeRef meetingNodeRef, NodeRef pdfContent) {

		logger.debug("Gathering recipients for meetings mail ...");

		Map<QName, Serializable> meetingProps = nodeService.getProperties(meetingNodeRef);

		Set<String> recipientSet = new HashSet<String>();

		List<AssociationRef> projectParticipants = nodeService.getTargetAssocs(
				meetingNodeRef, LyseModel.ASSOC_MEETING_PROJECT_PARTICIPANTS);

		for (AssociationRef projectParticipant : projectParticipants) {
			NodeRef personNodeRef = projectParticipant.getTargetRef();
			recipientSet.add((String) nodeService.getProperty(personNodeRef, ContentModel.PROP_EMAIL));
		}

		String externalParticipants = (String) meetingProps.get(LyseModel.PROP_MEETING_EXTERNAL_PARTICIPANTS);
		if (externalParticipants != null && !"".equals(externalParticipants)) {
			recipientSet.addAll(Arrays.asList(externalParticipants.split("\\s*,\\s*")));
		}

		String copyTo = (String) meetingProps.get(LyseModel.PROP_MEETING_COPY_TO);
		if (copyTo != null && !"".equals(copyTo)) {
			recipientSet.addAll(Arrays.asList(copyTo.split("\\s*,\\s*")));
		}

		List<String> recipientList = new ArrayList<String>();
		String subject = getMeetingsSubject(meetingNodeRef);

		for (String address : recipientSet) {
			if (address != null && address.contains("@")) {
				logger.debug("Adding " + address + " as recipient");
				recipientList.add(address);
			}
		}

		sendContentByMail(subject, pdfContent, recipientList);

	}

	/**
	 * The site is looked up as the system user, so the title is found even when the current user
	 * cannot read the site. The node must lie in a site and carry a meeting date, or getTitle or
	 * getTime fails with a NullPointerException; a missing document type prints as "null". The
	 * result is title, type and formatted date joined by single spaces.
	 */
	private String getMeetingMinutesSubject(final NodeRef meetingMinutesNodeRef) {
		SiteInfo site = AuthenticationUtil.runAsSystem(new RunAsWork<SiteInfo>() {
			@Override
			public SiteInfo doWork() throws Exception {
				return siteService.getSite(meetingMinutesNodeRef);
			}
		});
		String siteTitle = site.getTitle();

		String meetingDocumentType = (String) nodeService.getProperty(meetingMinutesNodeRef,
				LyseDatalistModel.PROP_MEETING_DOCUMENT_TYPE);
		Date meetingDate = (Date) nodeService.getProperty(meetingMinutesNodeRef,
				LyseDatalistModel.PROP_MEETING_DATE);

		String dateString = fmtDate.print(meetingDate.getTime());
		return siteTitle + " " + meetingDocumentType + " " + dateString;
	}

	private String getMeetingsSubject(final NodeRef meetingsNodeRef) {
		SiteInfo site = AuthenticationUtil.runAsSystem(new RunAsWork<SiteInfo>() {
			@Override
			public SiteInfo doWork() throws Exception {
				return siteService.getSite(meetingsNodeRef);
			}
		});
		String siteTitle = site.getTitle();

		String meetingDocumentType = (String) nodeService.getProperty(meetingsNodeRef,
				LyseModel.PROP_MEETING_DOCUMENT_TYPE);
		Date meetingDate = (Date) nodeService.getProperty(meetingsNodeRef,
				LyseModel.PROP_MEETING_DATE);

		String dateString = fmtDate.print(meetingDate.getTime());
		return siteTitle + " " + meetingDocumentType + " " + dateString;
	}

	public void setActionService(ActionService actionService) {
		this.actionService = actionService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setNoreplyAddress(String noreplyAddress) {
		this.noreplyAddress = noreplyAddress;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}


}
