/*
 * Extends the stock mail action so a prepared message can carry extra bcc addresses, a repository
 * file as an attachment and two inline logo images. The parent builds the message first. When an
 * attachment or styling is requested, its body is rewrapped as UTF-8 HTML multipart content on the
 * same MimeMessage, and the helper from the parent is returned.
 */
package no.quanolia.alfresco.repo.action.executer;

import java.util.Locale;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.action.executer.MailActionExecuter;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.MimetypeService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.util.Pair;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mail.javamail.MimeMessageHelper;

public class AttachedMailActionExecuter extends MailActionExecuter {
	
	private static Log LOGGER = LogFactory.getLog(AttachedMailActionExecuter.class);

    protected static final String FILE_NAME_FORMAT = "%s.%s";
    protected static final String LIST_ITEM_SEPARATOR_PATTERN = "\\s*,\\s*";
    
    public static final String PARAM_ATTACHMENTS = "attachments";
    public static final String PARAM_BCC_MANY = "bcc_many";
    
    protected ContentService contentService;
    protected MimetypeService mimetypeService;
    protected NodeService nodeService;
 
    public static final String PARAM_ATTACHMENT_NODEREF = "attachment_nodeRef";
    public static final String PARAM_LYSE_STYLING = "addLyseStyling";
    
    @Override
    public MimeMessageHelper prepareEmail(Action action, NodeRef actionedUponNodeRef, Pair<String, Locale> recipient,
            Pair<InternetAddress, Locale> sender)
    {
        // The parent builds the message from the action parameters, and everything below changes
        // that message in place.
        MimeMessageHelper preparedEmail = super.prepareEmail(action, actionedUponNodeRef, recipient, sender);
        
        MimeMessageHelper multipartEmail = null;
        
		// bcc_many is one comma-separated string; a MessagingException while setting it is only
		// logged, and the mail goes on without those addresses.
		String bcc = (String) action.getParameterValue(PARAM_BCC_MANY);
		
		try {
			if (bcc != null) {
				preparedEmail.setBcc(bcc.split(","));
			}
		} catch (MessagingException e) {
			LOGGER.warn("failed to add bcc:s as recipients: " + bcc, e);
		}
        
        String attachmentNodeRefString = (String) action.getParameterValue( PARAM_ATTACHMENT_NODEREF );
        boolean addNodeRefAttachment = StringUtils.isNotEmpty(attachmentNodeRefString);
        boolean addAttachment = addNodeRefAttachment;
        // A missing addLyseStyling parameter counts as false.
        boolean addLyseStyling = action.getParameterValue( PARAM_LYSE_STYLING ) != null ? (Boolean) action.getParameterValue( PARAM_LYSE_STYLING ) : false;
         
        if ( addAttachment || addLyseStyling) {
        	try {
        		
        		//get the text from the preparedEmail object
            	MimeMessage message = preparedEmail.getMimeMessage();
            	// The body text is read before the multipart helper replaces the message content.
            	String messageContent = message.getContent().toString();
        		
            	//add the text from the preparedEmail- inject it into a new multipart- object
            	multipartEmail = new MimeMessageHelper(preparedEmail.getMimeMessage(), true, "UTF-8");
            	multipartEmail.setText(messageContent, true);
            	
            	if (addLyseStyling) {
            		//add inline- logos for styling
            		multipartEmail.addInline("lyseLogo", new ClassPathResource("img/lyse.png"));
            		multipartEmail.addInline("appLogo", new ClassPathResource("img/app-logo.png"));
            	}

				if ( addNodeRefAttachment ) {
					NodeRef attachment = new NodeRef( attachmentNodeRefString );
					ContentReader reader = contentService.getReader( attachment, ContentModel.PROP_CONTENT );
					String filename = (String) nodeService.getProperty( attachment, ContentModel.PROP_NAME );
					// A node with no stored content is skipped. Otherwise its whole content is
					// read into memory and attached under the node's name property.
					if ( reader.exists() ) {
						multipartEmail.addAttachment( filename, new ByteArrayResource( IOUtils.toByteArray( reader.getContentInputStream() ) ) );
					}
				}
				
        	} catch (Exception e) {
        		LOGGER.error("Failed to add attachment to email.", e);
        	}
		}
        // Returning preparedEmail is enough because multipartEmail changed the MimeMessage that
        // both helpers share.
        return preparedEmail;

    }
    

    public void setContentService(ContentService contentService) {
        this.contentService = contentService;
    }
    

    public void setMimetypeService(MimetypeService mimetypeService) {
        this.mimetypeService = mimetypeService;
    }
    

    @Override
    public void setNodeService(NodeService nodeService) {
    	// The node service goes to the parent and is also kept here for the attachment name
    	// lookup.
    	super.setNodeService(nodeService);
        this.nodeService = nodeService;
    }
    
}
