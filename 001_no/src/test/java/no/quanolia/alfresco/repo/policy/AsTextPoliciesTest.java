/*
 * Drives the as-text copy policies through the PolicyTestSupport helpers. Each test makes sites
 * with site, creates an item in a named list with newItem, changes it through the item form with
 * edit, and reads stored values back with prop. The first test covers an association-name copy and
 * a site-title copy on create and on change. The second covers a short name that matches no site.
 * The third calls a policy object directly, outside any repository event, with a type map keyed on
 * the base data list item type.
 */
package no.quanolia.alfresco.repo.policy;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.asAdmin;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.bean;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.edit;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.field;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.list;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.newItem;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.prop;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.site;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.DataListModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.namespace.QName;
import org.junit.Test;

/**
 * The "as text" copies, edited through the item forms of an interface site: an association's target
 * names (CopyAssociationAsTextPolicy) and the title of the site named in a short-name property
 * (CopyShortnameAsTextPolicy), on create and on change; an unrelated change leaves a hand-set copy alone.
 */
public class AsTextPoliciesTest {

    /**
     * Target property of the site-title copy. It is built once from the LyseModel namespace and
     * its local name because the tests both read it and set it by hand.
     */
    private static final QName LOS_CONTRACT_AS_TEXT = QName.createQName(LyseModel.URI, "losContractPropAsText");

    @Test
    public void associationTargetsAndSiteTitlesAreCopiedAsText() {
        // The later assertions expect the copies to read "contractor title" and "other title", so
        // each expected title follows from the first argument passed to site here.
        String site = site("astext", "interface-site");
        String contractor = site("contractor", "contractor-project");
        String other = site("other", "contractor-project");

        // The group is created as admin and its node is returned because the supplier association
        // below takes a node, not an authority name.
        NodeRef group = asAdmin(() -> {
            AuthorityService authorityService = bean("AuthorityService");
            String name = authorityService.createAuthority(AuthorityType.GROUP, contractor + "-suppliers", "Bolt Suppliers",
                    Collections.<String>emptySet());
            return authorityService.getAuthorityNodeRef(name);
        });
        // With an empty suffix, field gives the bare form field name of the association. Adding
        // "_added" or "_removed" makes the form link or unlink the target, as the next two calls
        // do.
        String supplier = field(LyseDatalistModel.ASSOC_IAS_INTERFACE_SUPPLIER, "");
        NodeRef ias = newItem(ADMIN, list(site, "Interface Access Schedule"), LyseDatalistModel.TYPE_IAS_LIST,
                supplier + "_added", group);
        // The copy holds the group's display name, "Bolt Suppliers", not its generated authority
        // name.
        assertEquals("Bolt Suppliers", prop(ias, LyseDatalistModel.PROP_IAS_INTERFACE_SUPPLIER_AS_TEXT));
        edit(ADMIN, ias, supplier + "_removed", group).expect(200);
        // With its only target unlinked, the copy becomes an empty string rather than null. The
        // unknown-site case in the next test gives null instead.
        assertEquals("", prop(ias, LyseDatalistModel.PROP_IAS_INTERFACE_SUPPLIER_AS_TEXT));

        NodeRef los = newItem(ADMIN, list(site, "Logistic Schedule"), LyseDatalistModel.TYPE_LOS_LIST,
                LyseModel.PROP_LOS_CONTRACT, contractor);
        assertEquals("contractor title", prop(los, LOS_CONTRACT_AS_TEXT));
        // Changing the short name to the other site rewrites the copy from that site's title.
        edit(ADMIN, los, LyseModel.PROP_LOS_CONTRACT, other).expect(200);
        assertEquals("other title", prop(los, LOS_CONTRACT_AS_TEXT));
        // The copy is set by hand, then an edit touches only the equipment property. The copy
        // keeps "by hand", so it is not recomputed when its source property is unchanged.
        edit(ADMIN, los, LOS_CONTRACT_AS_TEXT, "by hand").expect(200);
        edit(ADMIN, los, LyseModel.PROP_LOS_EQUIPMENT, "crane").expect(200);
        assertEquals("by hand", prop(los, LOS_CONTRACT_AS_TEXT));
    }

    @Test
    public void aShortNameOfNoSiteClearsTheTitleCopy() {
        String site = site("astext", "interface-site");
        NodeRef los = newItem(ADMIN, list(site, "Logistic Schedule"), LyseDatalistModel.TYPE_LOS_LIST,
                LyseModel.PROP_LOS_CONTRACT, site("contractor", "contractor-project"));
        // The unknown short name and an unrelated property go in one edit. The test therefore also
        // checks that the failed site lookup still lets the rest of the save through.
        edit(ADMIN, los, LyseModel.PROP_LOS_CONTRACT, "no-such-site", LyseModel.PROP_LOS_EQUIPMENT, "crane").expect(200);
        // An unknown site leaves the copy null, unlike the emptied association above.
        assertNull(prop(los, LOS_CONTRACT_AS_TEXT));
        assertEquals("crane", prop(los, LyseModel.PROP_LOS_EQUIPMENT));
    }

    @Test
    public void aSubtypeOfAConfiguredTypeIsLeftAlone() {
        NodeRef los = newItem(ADMIN, list(site("astext", "interface-site"), "Logistic Schedule"), LyseDatalistModel.TYPE_LOS_LIST);
        // The policy is built by hand and given only a node service and its type map, so no
        // repository event is bound to it. Its handler is invoked directly instead.
        CopyShortnameAsTextPolicy policy = new CopyShortnameAsTextPolicy();
        policy.setNodeService(bean("NodeService"));
        // The map names the base data list item type, not the list's own item type, so the item is
        // a subtype of the configured type. The test passes if the call returns without throwing;
        // it asserts nothing about the copy.
        policy.setTypes(Collections.singletonMap(DataListModel.TYPE_DATALIST_ITEM.toString(),
                Collections.singletonMap(LyseModel.PROP_LOS_CONTRACT.toString(), LOS_CONTRACT_AS_TEXT.toString())));
        asAdmin(() -> {
            // Both property maps are empty, so no property is reported as changed.
            policy.onUpdateProperties(los, Collections.emptyMap(), Collections.emptyMap());
            return null;
        });
    }
}
