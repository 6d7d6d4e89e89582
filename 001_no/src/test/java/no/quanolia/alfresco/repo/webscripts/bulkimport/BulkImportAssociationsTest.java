package no.quanolia.alfresco.repo.webscripts.bulkimport;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.addGroupMember;
import static no.quanolia.alfresco.repo.HostTestSupport.addSiteMember;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.post;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.namespace.QName;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.webscripts.SiteListItems;

/**
 * A downloaded generic action list imports back through POST /lyse/api/bulk-import with its
 * responsible user and group: the "as text" columns become the associations again.
 */
public class BulkImportAssociationsTest {

    @Test
    public void aDownloadedActionListImportsBackWithItsResponsibleUserAndGroup() throws Exception {
        SiteListItems epc = new SiteListItems("contractor-project");
        String user = unique("anna");
        String person = createPerson(user, "Anna", unique("Berg"), user + "@example.com").getString("nodeRef");
        addSiteMember(epc.site, user, "SiteCollaborator");
        String groupName = unique("welders");
        addGroupMember(groupName, user);
        String group = AuthenticationUtil.runAsSystem(() -> context().getBean("AuthorityService", AuthorityService.class)
                .getAuthorityNodeRef("GROUP_" + groupName).toString());
        epc.item("lysedl:genericActionList", new JSONObject().put("prop_lyse_genericActionHeading", "Fix the fence")
                .put("assoc_lyse_actionResponsibleUser_added", person));
        epc.item("lysedl:genericActionList", new JSONObject().put("prop_lyse_genericActionHeading", "Weld the gate")
                .put("assoc_lyse_actionResponsibleGroup_added", group));
        String excel = post(ADMIN, "/lyse/api/datalist-download?nodeRef=" + epc.list("lysedl:genericActionList"), new JSONObject())
                .expect(200).json().getString("excel");
        byte[] sheet = AuthenticationUtil.runAsSystem(() -> {
            try (InputStream in = context().getBean("ContentService", ContentService.class)
                    .getReader(new NodeRef(excel), ContentModel.PROP_CONTENT).getContentInputStream()) {
                return in.readAllBytes();
            }
        });

        JSONObject lists = get(ADMIN, "/lyse/api/sitedatalists/" + epc.site).expect(200).json();
        post(ADMIN, "/lyse/api/datalist", new JSONObject().put("title", "Imported").put("description", "")
                .put("datalistType", "lysedl:genericActionList").put("datalistContainer", lists.getString("container"))).expect(200);
        String imported = listTitled(get(ADMIN, "/lyse/api/sitedatalists/" + epc.site).expect(200).json(), "Imported");
        String errors = BulkImportPostTest.upload(imported, "false", "list.xlsx", sheet).expect(200).json()
                .getJSONObject("data").getJSONArray("errors").toString();
        assertFalse(errors, errors.contains("\"containsError\":\"true\""));
        assertEquals("[" + person + "]", targets(imported, LyseModel.ASSOC_ACTION_RESPONSIBLE_USER).toString());
        assertEquals("[" + group + "]", targets(imported, LyseModel.ASSOC_ACTION_RESPONSIBLE_GROUP).toString());
    }

    private static String listTitled(JSONObject lists, String title) {
        JSONArray items = lists.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (title.equals(items.getJSONObject(i).optString("title"))) {
                return items.getJSONObject(i).getString("nodeRef");
            }
        }
        throw new AssertionError("No list " + title);
    }

    private static List<String> targets(String list, QName association) {
        NodeService nodeService = context().getBean("NodeService", NodeService.class);
        return AuthenticationUtil.runAsSystem(() -> {
            List<String> targets = new ArrayList<String>();
            for (ChildAssociationRef item : nodeService.getChildAssocs(new NodeRef(list))) {
                for (AssociationRef target : nodeService.getTargetAssocs(item.getChildRef(), association)) {
                    targets.add(target.getTargetRef().toString());
                }
            }
            return targets;
        });
    }
}
