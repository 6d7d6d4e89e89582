/*
 * Checks the create-form evaluators. Each test builds the fixture with nodes() and asks decision
 * for one evaluator bean's answer for a user on a fixture item. The item stands beside where the
 * new item would go. Every test expects true for one case and false for another.
 */
package no.quanolia.alfresco.web.config.forms;

import static no.quanolia.alfresco.web.WebUiTestSupport.ADMIN;
import static no.quanolia.alfresco.web.WebUiTestSupport.decision;
import static no.quanolia.alfresco.web.WebUiTestSupport.nodes;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import no.quanolia.alfresco.web.WebUiTestSupport.Nodes;

/**
 * The form evaluators of create forms (item kind type): the item is the type, the request's
 * destination parameter names where the new item goes (here: beside the given item).
 */
public class CreateFormEvaluatorsTest {

    @Test
    public void groupMemberModelTypeForMembersOfTheDestinationsSiteGroups() {
        Nodes n = nodes();
        assertTrue(decision(n.company, n.draftIssue, "lyse.form.groupMemberModelType"));
        assertFalse(decision(n.contractor, n.draftIssue, "lyse.form.groupMemberModelType"));
    }

    @Test
    public void isCompanyUserInTheDestinationsSite() {
        Nodes n = nodes();
        assertTrue(decision(n.company, n.contractItem, "lyse.form.isCompanyUser"));
        assertFalse(decision(n.contractor, n.contractItem, "lyse.form.isCompanyUser"));
    }

    @Test
    public void isCompanyBaseUserButNotAdmin() {
        Nodes n = nodes();
        assertTrue(decision(n.company, n.meetingItem, "lyse.form.isCompanyBaseUser"));
        // The same item that passes for the company user must fail for ADMIN, so this evaluator
        // has to turn away administrators and not only accept company-side users.
        assertFalse(decision(ADMIN, n.meetingItem, "lyse.form.isCompanyBaseUser"));
    }

    @Test
    public void multiModelTypeMatchesAnyListedType() {
        Nodes n = nodes();
        // The contractor stays the same in both asserts and only the item changes, so here the
        // result turns on the item, not on the user.
        assertTrue(decision(n.contractor, n.meetingItem, "lyse.form.multiModelType"));
        assertFalse(decision(n.contractor, n.draftIssue, "lyse.form.multiModelType"));
    }
}
