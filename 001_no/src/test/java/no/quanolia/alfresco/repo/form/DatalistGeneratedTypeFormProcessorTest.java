package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.json.JSONObject;
import org.junit.Test;

public class DatalistGeneratedTypeFormProcessorTest {

    @Test
    public void anAgendaOfChosenActionsIsRenderedToAPdfInTheMeetingsFolder() {
        String site = FormTestData.site("contractor-project");
        String meetings = FormTestData.siteList(site, "lysedl:hseMeetingList");
        String actions = FormTestData.siteList(site, "lysedl:genericActionList");
        String first = FormTestData.create(ADMIN, "lysedl:genericActionList", actions, new JSONObject().put("prop_cm_name", "Order pumps"));
        String second = FormTestData.create(ADMIN, "lysedl:genericActionList", actions, new JSONObject().put("prop_cm_name", "Check valves"));

        // Chosen items are passed as one comma-joined string of nodeRefs. The template value names
        // the list type and the document type, and the document type is checked below.
        String agenda = FormTestData.create(ADMIN, "lysedl:meetingMinutes", meetings, new JSONObject()
                .put("actionListRefs", first + "," + second).put("prop_lysedl_datalistTemplate", "hseMeetingList/Agenda")
                .put("prop_cm_title", "Weekly progress").put("prop_lysedl_meetingLocation", "Site office")
                .put("assoc_lysedl_projectParticipants_added", ""));
        assertEquals("Agenda", FormTestData.property(agenda, "lysedl:meetingDocumentType"));
        List<AssociationRef> pdfs = generated(agenda);
        assertEquals(1, pdfs.size());
        NodeRef pdf = pdfs.get(0).getTargetRef();
        // The PDF is named after the document type, followed by anything, ending in ".pdf".
        assertTrue(String.valueOf(FormTestData.property(pdf.toString(), "cm:name")).matches("Agenda-.*\\.pdf"));
        NodeRef folder = AuthenticationUtil.runAsSystem(() -> FormTestData.nodeService().getPrimaryParent(pdf).getParentRef());
        assertEquals("Meetings", FormTestData.property(folder.toString(), "cm:name"));
        String content = AuthenticationUtil.runAsSystem(() -> ((ContentService) context().getBean("ContentService"))
                .getReader(pdf, ContentModel.PROP_CONTENT).getContentString());
        // Every PDF file begins with the "%PDF" header.
        assertTrue(content.startsWith("%PDF"));

        // Without chosen items there is nothing to render: the item is saved without a PDF.
        String empty = FormTestData.create(ADMIN, "lysedl:meetingMinutes", meetings, new JSONObject().put("actionListRefs", " "));
        assertTrue(generated(empty).isEmpty());
    }

    private static List<AssociationRef> generated(String item) {
        return AuthenticationUtil.runAsSystem(() -> FormTestData.nodeService().getTargetAssocs(new NodeRef(item),
                FormTestData.qname("lysedl:generatedPdf")));
    }
}
