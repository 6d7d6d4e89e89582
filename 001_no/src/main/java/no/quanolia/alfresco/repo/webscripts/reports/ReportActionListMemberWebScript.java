/*
 * Delegates the whole report to the ActionListMemberCreator bean named "lyse.actionListMember". It
 * passes the site short name from the "site" template variable together with the generic action
 * list type, its due date property and its review status property, and returns the creator's map
 * as the template model unchanged.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class ReportActionListMemberWebScript extends DeclarativeWebScript {

    /**
     * Spring injects this field by annotation, with no setter; the qualifier picks the bean by
     * name.
     */
    @Autowired
    @Qualifier("lyse.actionListMember")
    ActionListMemberCreator actionListMemberCreator;

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req,
            Status status, Cache cache) {
        String siteShortname = req.getServiceMatch().getTemplateVars()
                .get("site");
        // The three constants tell the shared creator which list type to report on and which
        // properties hold the due date and the review status.
        return actionListMemberCreator.execute(siteShortname,
                LyseDatalistModel.TYPE_GENERIC_ACTION_LIST,
                LyseModel.PROP_GENERIC_ACTION_DUE_DATE,
                LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS);
    }

}
