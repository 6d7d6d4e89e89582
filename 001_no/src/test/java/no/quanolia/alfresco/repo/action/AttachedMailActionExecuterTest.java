/*
 * Queues the repository's mail action three times through the action-queue web script as admin,
 * then reads each resulting message from the outbox folder. The first send has a Bcc recipient and
 * a site document attached, the second drops the attachment, and the third also sets the styling
 * flag that embeds two inline logo images. The parameter object is changed between sends rather
 * than rebuilt, so every send keeps the Bcc and the third still has no attachment. Each send gets
 * a fresh unique subject so the outbox lookup can tell the messages apart.
 */
package no.quanolia.alfresco.repo.action;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.createSite;
import static no.quanolia.alfresco.repo.HostTestSupport.post;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static no.quanolia.alfresco.repo.HostTestSupport.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;

public class AttachedMailActionExecuterTest {

    @Test
    public void theModulesMailActionAddsBccAndTheAttachedDocument() throws Exception {
        String site = unique("mail");
        createSite(ADMIN, site, "Mail site", "site-dashboard", "PUBLIC");
        // The upload answers the document's node reference, which the action takes as
        // attachment_nodeRef and sends as a file part named after the document.
        String document = upload(ADMIN, site, "documentLibrary", "", "minutes.txt", "The minutes");

        String subject = unique("Minutes");
        JSONObject parameters = new JSONObject().put("to", "ola@example.com").put("subject", subject).put("text", "See enclosed")
                .put("bcc_many", "archive@example.com").put("attachment_nodeRef", document);
        post(ADMIN, "/api/actionQueue", new JSONObject().put("actionDefinitionName", "mail").put("parameterValues", parameters))
                .expect(200);
        String mail = mail(subject);
        assertTrue(mail.contains("Bcc: archive@example.com"));
        assertTrue(mail.contains("filename=minutes.txt"));

        String noAttachment = unique("Plain");
        // The key is removed rather than emptied, so this send has no attachment parameter at all;
        // Bcc, recipient and body stay as they were.
        parameters.put("subject", noAttachment).remove("attachment_nodeRef");
        post(ADMIN, "/api/actionQueue", new JSONObject().put("actionDefinitionName", "mail").put("parameterValues", parameters))
                .expect(200);
        assertFalse(mail(noAttachment).contains("filename="));

        String styled = unique("Styled");
        // The attachment is still absent here, so both Content-ID parts checked below can come
        // only from the styling flag.
        parameters.put("subject", styled).put("addLyseStyling", true);
        post(ADMIN, "/api/actionQueue", new JSONObject().put("actionDefinitionName", "mail").put("parameterValues", parameters))
                .expect(200);
        assertTrue(mail(styled).contains("Content-ID: <lyseLogo>"));
        assertTrue(mail(styled).contains("Content-ID: <appLogo>"));
    }

    /**
     * Answers the text of the one outbox file holding the subject header, and fails when none or
     * more than one matches. The folder is the repo.outbox global property, or target/outbox when
     * that property isn't set.
     */
    private static String mail(String subject) throws Exception {
        Properties settings = (Properties) context().getBean("global-properties");
        File[] files = new File(settings.getProperty("repo.outbox", "target/outbox")).listFiles();
        String found = null;
        for (File file : files) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (text.contains("Subject: " + subject)) {
                // A second file with the same subject trips this before found is overwritten, so a
                // repeated subject can't pass unnoticed.
                assertEquals(null, found);
                found = text;
            }
        }
        assertTrue("a mail with subject " + subject, found != null);
        return found;
    }
}
