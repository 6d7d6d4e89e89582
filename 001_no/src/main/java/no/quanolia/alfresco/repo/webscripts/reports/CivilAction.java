/*
 * Civil-action group-by report: counts civil-action items by review status, using the base class's
 * default due-date property for the overdue row.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.service.namespace.QName;

public class CivilAction extends AbstractGroupByReport {

    @Override
    protected QName getType() {
        return LyseDatalistModel.TYPE_CIVIL_ACTION;
    }

    @Override
    protected List<QName> getGroupByProperties() {
        return Collections.singletonList(LyseModel.PROP_CIVIL_ACTION_REVIEW_STATUS);
    }

    @Override
    protected Map<String, QName> getInterestingProperties() {
        return Collections.singletonMap("status", LyseModel.PROP_CIVIL_ACTION_REVIEW_STATUS);
    }

    /**
     * Items that are closed, done, draft or for closing are left out of the overdue count; every
     * other status can be counted if the item is past due and has a workflow id.
     */
    @Override
    protected boolean ignoreStatus(String statusValue) {
        return LyseModel.CivilActionReviewStatus.CLOSED.getValue().equals(statusValue)
                || LyseModel.CivilActionReviewStatus.DONE.getValue().equals(statusValue)
                || LyseModel.CivilActionReviewStatus.DRAFT.getValue().equals(statusValue)
                || LyseModel.CivilActionReviewStatus.FOR_CLOSING.getValue().equals(statusValue);
    }

}
