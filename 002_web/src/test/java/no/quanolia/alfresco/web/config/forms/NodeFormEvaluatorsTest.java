/*
 * Checks the edit-form evaluators against fixture items, with a user and an evaluator bean id
 * given to decision. Some tests hold the user fixed and change the item: the type checks, the
 * property check and the site preset check. Others hold the item fixed and change the user: the
 * group, company-base and site-member checks. That pins down which input each evaluator depends
 * on. A change to an evaluator's condition in share-config-custom.xml shows up here as a flipped
 * expectation.
 */
package no.quanolia.alfresco.web.config.forms;

import static no.quanolia.alfresco.web.WebUiTestSupport.ADMIN;
import static no.quanolia.alfresco.web.WebUiTestSupport.decision;
import static no.quanolia.alfresco.web.WebUiTestSupport.nodes;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import no.quanolia.alfresco.web.WebUiTestSupport.Nodes;

/** The form evaluators of edit forms (item kind node), with the conditions share-config-custom.xml gives them. */
public class NodeFormEvaluatorsTest {

    @Test
    public void facetNodeTypeChecksTypeAndProperty() {
        Nodes n = nodes();
        assertTrue(decision(n.contractor, n.draftIssue, "lyse.form.facetNodeType"));
        // Only the item changes here, from draftIssue to closedIssue, so a difference between
        // those two nodes beyond the user must turn the result to false.
        assertFalse(decision(n.contractor, n.closedIssue, "lyse.form.facetNodeType"));
    }

    @Test
    public void contractorFacetNodeTypeLeavesOutCompanyUsersAndAdmins() {
        Nodes n = nodes();
        assertTrue(decision(n.contractor, n.draftIssue, "lyse.form.isContractorFacetNodeType"));
        assertFalse(decision(n.company, n.draftIssue, "lyse.form.isContractorFacetNodeType"));
        // Three users on one item: the contractor passes, while both the company user and ADMIN
        // must fail. Both exclusions need to hold, not just one of them.
        assertFalse(decision(ADMIN, n.draftIssue, "lyse.form.isContractorFacetNodeType"));
    }

    @Test
    public void companyBaseFacetNodeTypeForCompanyBaseUsers() {
        Nodes n = nodes();
        assertTrue(decision(n.company, n.draftIssue, "lyse.form.isCompanyBaseFacetNodeType"));
        assertFalse(decision(n.contractor, n.draftIssue, "lyse.form.isCompanyBaseFacetNodeType"));
    }

    @Test
    public void groupMemberNodeTypeForMembersOfTheSiteGroups() {
        Nodes n = nodes();
        assertTrue(decision(n.company, n.draftIssue, "lyse.form.groupMemberNodeType"));
        assertFalse(decision(n.contractor, n.draftIssue, "lyse.form.groupMemberNodeType"));
    }

    @Test
    public void multiNodeTypeMatchesAnyListedType() {
        Nodes n = nodes();
        assertTrue(decision(n.contractor, n.contractItem, "lyse.form.multiNodeType"));
        assertTrue(decision(n.contractor, n.meetingItem, "lyse.form.multiNodeType"));
        // Two of the listed types are checked separately, and a third, unlisted item is expected
        // to fail. Dropping a type from the list breaks one of the first two asserts.
        assertFalse(decision(n.contractor, n.draftIssue, "lyse.form.multiNodeType"));
    }

    @Test
    public void nodeTypeSiteMemberForMembersOfTheNodesSite() {
        Nodes n = nodes();
        assertTrue(decision(n.contractor, n.plain, "lyse.form.nodeTypeSiteMember"));
        // The item stays n.plain and only the user changes, so membership of the node's site is
        // what decides. The outsider is expected to be outside it.
        assertFalse(decision(n.outsider, n.plain, "lyse.form.nodeTypeSiteMember"));
    }

    @Test
    public void nodeTypeInSitePresetForTheNamedPreset() {
        Nodes n = nodes();
        assertTrue(decision(n.contractor, n.projectDocument, "lyse.form.nodeTypeInSitePreset"));
        // The same contractor passes on projectDocument and fails on plain. The result therefore
        // follows the item's site and its preset, not the user.
        assertFalse(decision(n.contractor, n.plain, "lyse.form.nodeTypeInSitePreset"));
    }
}
