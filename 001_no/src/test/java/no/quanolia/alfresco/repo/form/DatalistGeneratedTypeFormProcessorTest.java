/*
 * Saves meeting-minutes items through the form layer with an agenda template and a comma-separated
 * list of chosen action items, then checks the PDF rendered from them. The PDF is reached through
 * the lysedl:generatedPdf association and is expected in a folder named Meetings. Items are
 * created as admin through FormTestData or as other users through formProcessor with an expected
 * HTTP status. Results are read as system. The second test checks that a user who cannot add to
 * the meeting list, or who chose an item they cannot read, gets an error and leaves no item
 * behind.
 */
package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.addSiteMember;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.createSite;
import static no.quanolia.alfresco.repo.HostTestSupport.formProcessor;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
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

        // actionListRefs carries the node refs of the chosen items joined by a comma, and the
        // template value names the list type and the agenda.
        String agenda = FormTestData.create(ADMIN, "lysedl:meetingMinutes", meetings, new JSONObject()
                .put("actionListRefs", first + "," + second).put("prop_lysedl_datalistTemplate", "hseMeetingList/Agenda")
                .put("prop_cm_title", "Weekly progress").put("prop_lysedl_meetingLocation", "Site office")
                .put("assoc_lysedl_projectParticipants_added", ""));
        // The meeting document type is Agenda, the part of the template value after the slash.
        assertEquals("Agenda", FormTestData.property(agenda, "lysedl:meetingDocumentType"));
        List<AssociationRef> pdfs = generated(agenda);
        assertEquals(1, pdfs.size());
        NodeRef pdf = pdfs.get(0).getTargetRef();
        // The PDF name has the form Agenda-<anything>.pdf, and its parent folder is named
        // Meetings.
        assertTrue(String.valueOf(FormTestData.property(pdf.toString(), "cm:name")).matches("Agenda-.*\\.pdf"));
        NodeRef folder = AuthenticationUtil.runAsSystem(() -> FormTestData.nodeService().getPrimaryParent(pdf).getParentRef());
        assertEquals("Meetings", FormTestData.property(folder.toString(), "cm:name"));
        String content = AuthenticationUtil.runAsSystem(() -> ((ContentService) context().getBean("ContentService"))
                .getReader(pdf, ContentModel.PROP_CONTENT).getContentString());
        // Real PDF content starts with the %PDF signature, so this shows a rendered document
        // rather than an empty file.
        assertTrue(content.startsWith("%PDF"));

        // Without chosen items there is nothing to render: the item is saved without a PDF.
        String empty = FormTestData.create(ADMIN, "lysedl:meetingMinutes", meetings, new JSONObject().put("actionListRefs", " "));
        assertTrue(generated(empty).isEmpty());
    }

    @Test
    public void noAgendaIsMadeInAListTheUserCannotAddToOrOfItemsTheUserCannotRead() {
        String site = FormTestData.site("contractor-project");
        String meetings = FormTestData.siteList(site, "lysedl:hseMeetingList");
        String item = FormTestData.create(ADMIN, "lysedl:genericActionList", FormTestData.siteList(site, "lysedl:genericActionList"),
                new JSONObject().put("prop_cm_name", "Order pumps"));
        // The closed site is private and only admin belongs to it, so the item called hidden is
        // one the collaborator cannot read.
        String closed = unique("closed");
        createSite(ADMIN, closed, closed, "contractor-project", "PRIVATE");
        String hidden = FormTestData.create(ADMIN, "lysedl:genericActionList", FormTestData.siteList(closed, "lysedl:genericActionList"),
                new JSONObject().put("prop_cm_name", "Hidden"));
        String consumer = unique("consumer"), collaborator = unique("collaborator");
        createPerson(consumer, "Bo", "Lid", consumer + "@example.com");
        createPerson(collaborator, "Ida", "Dal", collaborator + "@example.com");
        addSiteMember(site, consumer, "SiteConsumer");
        addSiteMember(site, collaborator, "SiteCollaborator");

        // Each put replaces actionListRefs on this same object, so each call sends only the
        // references set just before it.
        JSONObject agenda = new JSONObject().put("alf_destination", meetings).put("prop_lysedl_datalistTemplate", "hseMeetingList/Agenda");
        // A SiteConsumer may not add to the meeting list, so the save fails with 500.
        formProcessor(consumer, "type", "lysedl:meetingMinutes", agenda.put("actionListRefs", item)).expect(500);
        // A collaborator who may add to the list still fails when one of the chosen items is
        // unreadable to them.
        formProcessor(collaborator, "type", "lysedl:meetingMinutes", agenda.put("actionListRefs", item + "," + hidden)).expect(500);
        // Neither failed save left a child in the meeting list.
        assertTrue(AuthenticationUtil.runAsSystem(() -> FormTestData.nodeService().getChildAssocs(new NodeRef(meetings))).isEmpty());
        formProcessor(collaborator, "type", "lysedl:meetingMinutes", agenda.put("actionListRefs", item)).expect(200);
    }

    /**
     * The association is read as system, so these checks do not depend on what the test users may
     * see.
     */
    private static List<AssociationRef> generated(String item) {
        return AuthenticationUtil.runAsSystem(() -> FormTestData.nodeService().getTargetAssocs(new NodeRef(item),
                FormTestData.qname("lysedl:generatedPdf")));
    }
}
