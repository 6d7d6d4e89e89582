/*
 * Runs each of the five document review reports, one per parameter row, over a list of the
 * matching item type on a site made from the row's preset. Items are created empty and then edited
 * with a review status, a due date and a review due date, each field named by the row's prefix.
 * The first test checks counts per status plus the documentOverdue and reviewOverdue rows. It also
 * checks that a site that does not exist still gives those two rows, both at zero. The second test
 * removes one item's review status through the node service and checks how the overdue rows count
 * that item.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.FUTURE;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.PAST;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.count;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.edit;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.item;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.list;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.report;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.rows;
import static no.quanolia.alfresco.repo.webscripts.reports.ReportTestSupport.site;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The five document review reports (own executeImpl): rows by review status plus a
 * "documentOverdue" row (draft past its due date) and a "reviewOverdue" row (company review past
 * its review due date).
 */
@RunWith(Parameterized.class)
public class DocumentReviewReportsTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> reports() {
        // Each row yields one run of both tests, named by its report id; the civil rows use a
        // civil-site preset and share the civilCdl prefix.
        return Arrays.asList(new Object[][] {
            // id, item type, field prefix (status <p>ReviewStatus, due <p>DueDate, review due <p>ReviewDueDate), site preset
            {"civil-contracts", "lysedl:civilContractDataList", "prop_lyse_civilCdl", "civil-site"},
            {"companys-document", "lysedl:companysDocumentDataList", "prop_lyse_companysDocument", "contractor-project"},
            {"contracts", "lysedl:contractDataList", "prop_lyse_cdl", "contractor-project"},
            {"civil-cdl", "lysedl:civilCdlDataList", "prop_lyse_civilCdl", "civil-site"},
            {"cdl", "lysedl:cdlDataList", "prop_lyse_cdl", "contractor-project"},
        });
    }

    private final String id;
    private final String type;
    private final String prefix;
    private final String preset;

    /**
     * The Parameterized runner passes each row's four values here in the order they are listed.
     */
    public DocumentReviewReportsTest(String id, String type, String prefix, String preset) {
        this.id = id;
        this.type = type;
        this.prefix = prefix;
        this.preset = preset;
    }

    @Test
    public void countsByReviewStatusWithDocumentAndReviewOverdue() {
        String site = site("review", preset);
        String list = list(site, type);
        // Only the draft item has a past due date, so documentOverdue is 1; of the two
        // companyReview items only the one with a past review due date counts in reviewOverdue;
        // the approved item, past on both dates, counts in neither.
        add(list, "draft", PAST, FUTURE);
        add(list, "companyReview", FUTURE, PAST);
        add(list, "companyReview", FUTURE, FUTURE);
        add(list, "approved", PAST, PAST);

        JSONObject answer = report(id + "/" + site).expect(200).json();
        Map<String, JSONObject> rows = rows(answer);
        assertEquals(answer.toString(), 1, count(rows, "draft"));
        assertEquals(2, count(rows, "companyReview"));
        assertEquals(1, count(rows, "approved"));
        assertEquals(1, count(rows, "documentOverdue"));
        // Overdue rows are looked up by their upper-case key, and each carries a readable label in
        // its status field.
        assertEquals("Document overdue", rows.get("DOCUMENTOVERDUE").getString("status"));
        assertEquals(1, count(rows, "reviewOverdue"));
        assertEquals("Review overdue", rows.get("REVIEWOVERDUE").getString("status"));

        Map<String, JSONObject> none = rows(report(id + "/no-such-site").expect(200).json());
        // With no site the map holds just the two overdue rows, and both count zero.
        assertEquals(2, none.size());
        assertEquals(0, count(none, "documentOverdue") + count(none, "reviewOverdue"));
    }

    @Test
    public void leavesOutAnItemWithoutReviewStatus() {
        String site = site("review", preset);
        String list = list(site, type);
        add(list, "companyReview", FUTURE, PAST);
        // This item has both dates past, yet once its status is removed it adds to neither overdue
        // row: reviewOverdue stays at the one companyReview item and documentOverdue stays at 0.
        String node = item(list, type, new JSONObject().put(prefix + "DueDate", PAST).put(prefix + "ReviewDueDate", PAST));
        // Rebuilds the property name from the form prefix: cutting prop_lyse_ from prop_lyse_cdl
        // leaves cdl, giving cdlReviewStatus in the lyse model namespace.
        QName status = QName.createQName(LyseModel.URI, prefix.substring("prop_lyse_".length()) + "ReviewStatus");
        AuthenticationUtil.runAsSystem(() -> {
            ((NodeService) HostTestSupport.context().getBean("NodeService")).removeProperty(new NodeRef(node), status);
            return null;
        });

        JSONObject answer = report(id + "/" + site).expect(200).json();
        Map<String, JSONObject> rows = rows(answer);
        assertEquals(answer.toString(), 1, count(rows, "reviewOverdue"));
        assertEquals(0, count(rows, "documentOverdue"));
    }

    private void add(String list, String status, String due, String reviewDue) {
        String node = item(list, type, new JSONObject());
        edit(node, new JSONObject().put(prefix + "ReviewStatus", status).put(prefix + "DueDate", due)
                .put(prefix + "ReviewDueDate", reviewDue));
    }
}
