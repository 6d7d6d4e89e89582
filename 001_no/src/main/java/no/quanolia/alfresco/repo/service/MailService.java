package no.quanolia.alfresco.repo.service;

import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;

/**
 * Service for sending mail for Lyse specific use cases.
 */
public interface MailService {

	/**
	 * Both send methods mail the given PDF node as an attachment; the first node only supplies the
	 * recipients and the subject.
	 */
	void sendMeetingMinutesMail(NodeRef meetingMinutesDataListItemNodeRef, NodeRef pdfNodeRef);
	
	void sendMeetingsMail(NodeRef meetingMinutesDataListItemNodeRef, NodeRef pdfNodeRef);
	
	void sendContentByMail(String subject, NodeRef contentNodeRef, List<String> recipients);
	
}
