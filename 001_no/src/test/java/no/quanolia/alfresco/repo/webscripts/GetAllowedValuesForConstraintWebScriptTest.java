/*
 * Asks the constraint endpoint for the allowed values of lysep:projectLevelConstraint, and checks
 * that a request without constraintQName is answered with status 412.
 */
package no.quanolia.alfresco.repo.webscripts;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GetAllowedValuesForConstraintWebScriptTest {

    @Test
    public void answersTheValuesOfAListConstraint() {
        // The array is compared as a string, so the order of the values matters as well as the
        // values themselves.
        assertEquals("[\"program\",\"mainproject\",\"project\",\"subproject\"]",
                get(ADMIN, "/api/lyse/constraint/allowed-values?constraintQName=lysep:projectLevelConstraint").expect(200)
                        .json().getJSONArray("allowedValues").toString());

        get(ADMIN, "/api/lyse/constraint/allowed-values").expect(412);
    }
}
