// Stand-in for the repository host: the "mail" action; each message is written to the outbox folder (setting
// repo.outbox, default target/outbox) as an .eml file and logged, instead of being sent.
package org.alfresco.repo.action.executer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.action.ParameterDefinitionImpl;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.TemplateService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.util.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailActionExecuter extends ActionExecuterAbstractBase {

    private static final Log LOGGER = LogFactory.getLog(MailActionExecuter.class);

    public static final String NAME = "mail";
    public static final String PARAM_TO = "to";
    public static final String PARAM_TO_MANY = "to_many";
    public static final String PARAM_FROM = "from";
    public static final String PARAM_SUBJECT = "subject";
    public static final String PARAM_TEXT = "text";
    public static final String PARAM_HTML = "html";
    public static final String PARAM_TEMPLATE = "template";
    public static final String PARAM_TEMPLATE_MODEL = "template_model";

    public static final String OUTBOX_SETTING = "repo.outbox";
    public static final String DEFAULT_OUTBOX = "target/outbox";

    private static final AtomicLong COUNTER = new AtomicLong();

    private NodeService nodeService;
    private PersonService personService;
    private TemplateService templateService;
    private Properties globalProperties;
    private String fromAddress = "noreply@localhost";

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    public void setTemplateService(TemplateService templateService) {
        this.templateService = templateService;
    }

    public void setGlobalProperties(Properties globalProperties) {
        this.globalProperties = globalProperties;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    @Override
    protected void addParameterDefinitions(List<ParameterDefinition> paramList) {
        paramList.add(new ParameterDefinitionImpl(PARAM_TO, DataTypeDefinition.TEXT, false, getParamDisplayLabel(PARAM_TO)));
        paramList.add(new ParameterDefinitionImpl(PARAM_TO_MANY, DataTypeDefinition.ANY, false, getParamDisplayLabel(PARAM_TO_MANY), true));
        paramList.add(new ParameterDefinitionImpl(PARAM_FROM, DataTypeDefinition.TEXT, false, getParamDisplayLabel(PARAM_FROM)));
        paramList.add(new ParameterDefinitionImpl(PARAM_SUBJECT, DataTypeDefinition.TEXT, true, getParamDisplayLabel(PARAM_SUBJECT)));
        paramList.add(new ParameterDefinitionImpl(PARAM_TEXT, DataTypeDefinition.TEXT, false, getParamDisplayLabel(PARAM_TEXT)));
        paramList.add(new ParameterDefinitionImpl(PARAM_HTML, DataTypeDefinition.TEXT, false, getParamDisplayLabel(PARAM_HTML)));
        paramList.add(new ParameterDefinitionImpl(PARAM_TEMPLATE, DataTypeDefinition.NODE_REF, false, getParamDisplayLabel(PARAM_TEMPLATE)));
        paramList.add(new ParameterDefinitionImpl(PARAM_TEMPLATE_MODEL, DataTypeDefinition.ANY, false, getParamDisplayLabel(PARAM_TEMPLATE_MODEL)));
    }

    @Override
    protected void executeImpl(Action action, NodeRef actionedUponNodeRef) {
        String from = (String) action.getParameterValue(PARAM_FROM);
        InternetAddress sender;
        try {
            sender = new InternetAddress(from != null && !from.isEmpty() ? from : fromAddress);
        } catch (AddressException e) {
            throw new AlfrescoRuntimeException("Bad sender address " + from, e);
        }
        for (String recipient : recipients(action)) {
            // Both the recipient and the sender get the JVM default locale in this stub, whereas
            // Alfresco's mail executer uses each recipient's preferred locale.
            MimeMessageHelper email = prepareEmail(action, actionedUponNodeRef, new Pair<String, Locale>(recipient, Locale.getDefault()),
                    new Pair<InternetAddress, Locale>(sender, Locale.getDefault()));
            send(email.getMimeMessage(), recipient);
        }
    }

    private List<String> recipients(Action action) {
        List<String> authorities = new ArrayList<String>();
        Serializable to = action.getParameterValue(PARAM_TO);
        if (to != null) {
            authorities.add(to.toString());
        }
        Serializable toMany = action.getParameterValue(PARAM_TO_MANY);
        if (toMany instanceof Collection) {
            for (Object value : (Collection<?>) toMany) {
                authorities.add(value.toString());
            }
        } else if (toMany != null) {
            for (String value : toMany.toString().split(",")) {
                authorities.add(value.trim());
            }
        }
        List<String> addresses = new ArrayList<String>();
        for (String authority : authorities) {
            String address = toAddress(authority);
            if (address != null) {
                addresses.add(address);
            }
        }
        return addresses;
    }

    /**
     * A name without '@' is looked up only as a person; a group name finds no person here, so it
     * is logged and skipped, unlike Alfresco's mail executer, which expands a group into its
     * members.
     */
    private String toAddress(String authority) {
        if (authority.contains("@") || personService == null) {
            return authority;
        }
        NodeRef person = personService.getPersonOrNull(authority);
        String email = person == null ? null : (String) nodeService.getProperty(person, ContentModel.PROP_EMAIL);
        if (email == null || email.isEmpty()) {
            LOGGER.warn("No email address for " + authority + "; no mail to this recipient");
            return null;
        }
        return email;
    }

    /** Builds the message for one recipient; subclasses may add to it. */
    public MimeMessageHelper prepareEmail(Action action, NodeRef actionedUponNodeRef, Pair<String, Locale> recipient,
            Pair<InternetAddress, Locale> sender) {
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            MimeMessageHelper helper = new MimeMessageHelper(message, "UTF-8");
            helper.setTo(recipient.getFirst());
            helper.setFrom(sender.getFirst());
            Serializable subject = action.getParameterValue(PARAM_SUBJECT);
            helper.setSubject(subject == null ? "" : subject.toString());
            String html = (String) action.getParameterValue(PARAM_HTML);
            Serializable template = action.getParameterValue(PARAM_TEMPLATE);
            if (template != null) {
                helper.setText(templateService.processTemplate("freemarker", template.toString(), templateModel(action, actionedUponNodeRef)), true);
            } else if (html != null) {
                helper.setText(html, true);
            } else {
                Serializable text = action.getParameterValue(PARAM_TEXT);
                helper.setText(text == null ? "" : text.toString(), false);
            }
            return helper;
        } catch (MessagingException e) {
            throw new AlfrescoRuntimeException("Failed to prepare email to " + recipient.getFirst(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> templateModel(Action action, NodeRef actionedUponNodeRef) {
        Map<String, Object> model = new HashMap<String, Object>();
        Serializable args = action.getParameterValue(PARAM_TEMPLATE_MODEL);
        if (args instanceof Map) {
            model.putAll((Map<String, Object>) args);
            model.put("args", args);
        }
        if (actionedUponNodeRef != null) {
            model.put("nodeRef", actionedUponNodeRef.toString());
        }
        return model;
    }

    private void send(MimeMessage message, String recipient) {
        File outbox = new File(globalProperties == null ? DEFAULT_OUTBOX : globalProperties.getProperty(OUTBOX_SETTING, DEFAULT_OUTBOX));
        outbox.mkdirs();
        File file = new File(outbox, System.currentTimeMillis() + "-" + COUNTER.incrementAndGet() + ".eml");
        try (OutputStream out = new FileOutputStream(file)) {
            message.saveChanges();
            message.writeTo(out);
            LOGGER.info("Mail to " + recipient + " \"" + message.getSubject() + "\" written to " + file.getPath());
        } catch (IOException | MessagingException e) {
            throw new AlfrescoRuntimeException("Failed to write mail to " + file, e);
        }
    }
}
