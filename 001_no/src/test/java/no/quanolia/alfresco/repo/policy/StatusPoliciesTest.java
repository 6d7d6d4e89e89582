package no.quanolia.alfresco.repo.policy;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.asAdmin;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.bean;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.edit;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.list;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.newItem;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.prop;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.site;
import static org.junit.Assert.assertEquals;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.Test;

/**
 * The start status of a new HSE item and the HSE status mirror, edited through the item forms of
 * an HSE site: RuiPolicies, HseSjaPolicies and RiskReducingMeasuresPolicies each set their item's
 * start status and copy the status label into lyse:hseStatus on every change; an unrelated edit
 * leaves it as it is.
 */
public class StatusPoliciesTest {

    @Test
    public void hseItemsStartInTheirFirstStatusAndMirrorTheStatusLabel() {
        String site = site("status", "hse-site");

        NodeRef rui = newItem(ADMIN, list(site, "RUI"), LyseDatalistModel.TYPE_RUI_LIST, LyseModel.PROP_HSE_DESCRIPTION, "Fall");
        NodeRef sja = newItem(ADMIN, list(site, "SJA"), LyseDatalistModel.TYPE_HSE_SJA_LIST);
        NodeRef rrm = newItem(ADMIN, list(site, "Risks and Risk Reducing Measures"), LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES);
        // Each type has its own start value: "new", the SJA draft value and "identified_risk".
        assertEquals("new", prop(rui, LyseModel.PROP_RUI_REVIEW_STATUS));
        assertEquals(LyseModel.SJAStatus.DRAFT.getValue(), prop(sja, LyseModel.PROP_HSE_SJA_STATUS));
        assertEquals("identified_risk", prop(rrm, LyseModel.PROP_RRM_STATUS));

        edit(ADMIN, rui, LyseModel.PROP_RUI_REVIEW_STATUS, "for_action").expect(200);
        edit(ADMIN, sja, LyseModel.PROP_HSE_SJA_STATUS, "done").expect(200);
        edit(ADMIN, rrm, LyseModel.PROP_RRM_STATUS, "current_risk").expect(200);
        // This label is a literal; the other two are read from the model messages.
        assertEquals("For action", prop(rui, LyseModel.PROP_HSE_STATUS));
        assertEquals(label("sjaStatusConstraint", "done"), prop(sja, LyseModel.PROP_HSE_STATUS));
        assertEquals(label("rrmStatusConstraint", "current_risk"), prop(rrm, LyseModel.PROP_HSE_STATUS));

        // An edit that does not touch the status must leave the mirror at the current status
        // label.
        edit(ADMIN, rui, LyseModel.PROP_HSE_DESCRIPTION, "Fall from ladder").expect(200);
        assertEquals(label("ruiReviewStatusConstraint", "for_action"), prop(rui, LyseModel.PROP_HSE_STATUS));
    }

    /** The display label of a list constraint value: its model message, else the value. */
    private static String label(String constraint, String value) {
        DictionaryService dictionaryService = bean("DictionaryService");
        // The key is "listconstraint.lyse_" + constraint + "." + value, e.g.
        // "listconstraint.lyse_sjaStatusConstraint.done". A null message falls back to the raw
        // value.
        String message = asAdmin(() -> dictionaryService.getMessage("listconstraint.lyse_" + constraint + "." + value));
        return message != null ? message : value;
    }
}
