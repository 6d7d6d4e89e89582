/*
 * Configures AbstractGroupByReport for action-with-project lists. It supplies the item type,
 * groups by the review status and exposes it as "status", names the due date property, and answers
 * true in ignoreStatus for the draft, closed and for-closing review statuses.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.service.namespace.QName;

public class ReportActionWithProjectListWebScript extends AbstractGroupByReport {

    @Override
    protected QName getType() {
        return LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST;
    }

    @Override
    protected List<QName> getGroupByProperties() {
        // The review status is both the single grouping property and the "status" output value, so
        // each group row shows its own status.
        return Collections.singletonList(LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS);
    }

    @Override
    protected Map<String, QName> getInterestingProperties() {
        return Collections.singletonMap("status", LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS);
    }

    @Override
    protected QName getDueDateProperty() {
        return LyseModel.PROP_ACTION_WITH_PROJECT_DUE_DATE;
    }

    @Override
    protected boolean ignoreStatus(String statusValue) {
        // The constants are on the left, so a null status returns false and is not ignored.
        return LyseModel.HseActionReviewStatus.DRAFT.getValue().equals(statusValue) ||
                LyseModel.HseActionReviewStatus.CLOSED.getValue().equals(statusValue) ||
                LyseModel.HseActionReviewStatus.FOR_CLOSING.getValue().equals(statusValue);
    }
}
