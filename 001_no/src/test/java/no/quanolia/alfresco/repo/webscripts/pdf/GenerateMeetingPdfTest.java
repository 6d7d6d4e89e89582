/*
 * Generates a meeting PDF twice from one meeting with two action items. The first run makes an
 * agenda; the meeting's document type is then set to Minutes through the form processor and the
 * second run makes the minutes. The generator answers with the meeting's node reference and links
 * one PDF node to the meeting through the generated-PDF association. The second run is expected to
 * reuse that same node rather than add another. A meeting with no items is refused with 400 and a
 * message about the missing selection. The helpers read the association, the node name and the
 * first content bytes as the system user.
 */
package no.quanolia.alfresco.repo.webscripts.pdf;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.formProcessor;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.nodePath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.json.JSONObject;
import org.junit.Test;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.webscripts.SiteListItems;

/** GET /lyse/api/generate-meeting-pdf/{store_type}/{store_id}/{id}: the agenda, then the minutes, of a meeting as a PDF. */
public class GenerateMeetingPdfTest {

    @Test
    public void theMeetingsItemsMakeItsAgendaThenItsMinutes() {
        SiteListItems epc = new SiteListItems("contractor-project");
        // The description holds angle brackets and an ampersand, so generation has to cope with
        // characters that are special in markup.
        String first = epc.item("lysedl:genericActionList", new JSONObject().put("prop_cm_name", "a1")
                .put("prop_cm_title", "Fence the pump area").put("prop_cm_description", "All <four> sides & gate"));
        String second = epc.item("lysedl:genericActionList", new JSONObject().put("prop_cm_name", "a2")
                .put("prop_lyse_genericActionDescription", "Check the valves"));
        String meeting = epc.item("lysedl:hseMeetingList", new JSONObject().put("prop_cm_name", "m1")
                .put("prop_lyse_meetingDocumentType", "Agenda").put("prop_lyse_meetingNumber", "7")
                .put("prop_lyse_meetingDate", "2026-12-14T09:00:00.000Z").put("prop_lyse_meetingLocation", "Room 2")
                .put("assoc_lyse_meetingItems_added", first + "," + second));

        // The response body, once surrounding whitespace is trimmed, is just the meeting's node
        // reference.
        assertEquals(meeting, get(ADMIN, "/lyse/api/generate-meeting-pdf/" + nodePath(meeting)).expect(200).body.trim());
        NodeRef pdf = generatedPdf(meeting);
        // The name is passed as the assertion message so a failure shows what was generated; only
        // the Agenda- prefix and the .pdf suffix are fixed.
        assertTrue(name(pdf), name(pdf).startsWith("Agenda-") && name(pdf).endsWith(".pdf"));
        assertTrue(content(pdf).startsWith("%PDF"));

        // Switches the document type before the second run; afterwards the PDF node must be
        // unchanged and the property must still read Minutes.
        formProcessor(ADMIN, "node", meeting, new JSONObject().put("prop_lyse_meetingDocumentType", "Minutes")).expect(200);
        get(ADMIN, "/lyse/api/generate-meeting-pdf/" + nodePath(meeting)).expect(200);
        assertEquals(pdf, generatedPdf(meeting));
        NodeService nodeService = context().getBean("NodeService", NodeService.class);
        assertEquals("Minutes", AuthenticationUtil.runAsSystem(
                () -> nodeService.getProperty(new NodeRef(meeting), LyseDatalistModel.PROP_MEETING_DOCUMENT_TYPE)));
        assertTrue(content(pdf).startsWith("%PDF"));

        String empty = epc.item("lysedl:hseMeetingList", new JSONObject().put("prop_cm_name", "m2").put("prop_lyse_meetingDocumentType", "Agenda"));
        String message = get(ADMIN, "/lyse/api/generate-meeting-pdf/" + nodePath(empty)).expect(400).json().getString("message");
        assertTrue(message, message.contains("No items are selected"));
    }

    /**
     * Returns the only target of the meeting's generated-PDF association, failing the test when
     * there are none or several.
     */
    private static NodeRef generatedPdf(String meeting) {
        NodeService nodeService = context().getBean("NodeService", NodeService.class);
        List<AssociationRef> pdfs = AuthenticationUtil.runAsSystem(
                () -> nodeService.getTargetAssocs(new NodeRef(meeting), LyseModel.ASSOC_MEETING_GENERATED_PDF));
        assertEquals(1, pdfs.size());
        return pdfs.get(0).getTargetRef();
    }

    private static String name(NodeRef node) {
        NodeService nodeService = context().getBean("NodeService", NodeService.class);
        return AuthenticationUtil.runAsSystem(() -> (String) nodeService.getProperty(node, ContentModel.PROP_NAME));
    }

    private static String content(NodeRef node) {
        ContentService contentService = context().getBean("ContentService", ContentService.class);
        byte[] bytes = AuthenticationUtil.runAsSystem(() -> {
            try (InputStream in = contentService.getReader(node, ContentModel.PROP_CONTENT).getContentInputStream()) {
                return in.readAllBytes();
            }
        });
        // Decodes at most the first eight bytes as ISO-8859-1, which maps each byte to one char,
        // so a PDF header reads as %PDF; shorter content is taken whole.
        return new String(bytes, 0, Math.min(bytes.length, 8), StandardCharsets.ISO_8859_1);
    }
}
