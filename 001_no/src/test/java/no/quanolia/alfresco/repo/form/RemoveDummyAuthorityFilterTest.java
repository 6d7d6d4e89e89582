/*
 * Checks that the NONE node reference posted among the added reviewers of a contractor's document
 * item is dropped before saving. Mixed with a real person, only that person becomes a reviewer;
 * posted alone, it leaves no reviewer at all.
 */
package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.json.JSONObject;
import org.junit.Test;

public class RemoveDummyAuthorityFilterTest {

    /**
     * A node reference string that names no real person, posted as a placeholder authority.
     */
    private static final String NONE = "workspace://SpacesStore/NONE";

    @Test
    public void thePlaceholderAuthorityIsDroppedBeforeSaving() {
        String user = unique("reviewer");
        String person = createPerson(user, "Kari", "Nordmann", user + "@example.com").getString("nodeRef");
        String list = FormTestData.siteList(FormTestData.site("contractor-project"), "lysedl:cdlDataList");

        String item = FormTestData.create(ADMIN, "lysedl:cdlDataList", list,
                new JSONObject().put("assoc_lysedl_cdlCompanyReviewers_added", NONE + "," + person));
        List<AssociationRef> reviewers = reviewers(item);
        assertEquals(1, reviewers.size());
        assertEquals(person, reviewers.get(0).getTargetRef().toString());

        String onlyPlaceholder = FormTestData.create(ADMIN, "lysedl:cdlDataList", list,
                new JSONObject().put("assoc_lysedl_cdlCompanyReviewers_added", NONE));
        // With only the placeholder posted, the item is expected to end with no reviewer
        // association.
        assertTrue(reviewers(onlyPlaceholder).isEmpty());
    }

    private static List<AssociationRef> reviewers(String item) {
        return AuthenticationUtil.runAsSystem(() -> FormTestData.nodeService().getTargetAssocs(new NodeRef(item),
                FormTestData.qname("lysedl:cdlCompanyReviewers")));
    }
}
