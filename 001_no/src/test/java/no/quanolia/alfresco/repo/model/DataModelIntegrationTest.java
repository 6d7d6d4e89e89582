/*
 * Checks the content model loaded in a running repository through the dictionary service inherited
 * from the base test class, with the test runner pointed at the endpoint in the annotation. The
 * first test walks every subtype of the Activiti task type and requires each one to define the
 * outcome-property-name property. When that property's default names another property, the test
 * requires that property on the type and a message label for each allowed value of its
 * list-of-values constraints. The second test applies the same check to subtypes of the datalist
 * status item type and its status property name, but looks the referenced property up across the
 * whole dictionary and checks no labels.
 */
package no.quanolia.alfresco.repo.model;

import java.util.Collection;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;

import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.dictionary.constraint.ListOfValuesConstraint;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.dictionary.ConstraintDefinition;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang3.StringUtils;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Run spring integration tests for the data model.
 * 
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class DataModelIntegrationTest extends AbstractLyseRepoIntegrationTest {

    /**
     * Test activiti outcome property
     */
    @Test
    public void testActivitiOutcomeProperty() {
        // Fails early with a clear message if the inherited service was not injected, instead of a
        // null pointer error on the next call.
        Assert.assertNotNull("DictionaryService not available", _dictionaryService);

        // With the flag set to true, every descendant is requested, not just direct children; if
        // the base type itself is in the result, the loop skips it.
        Collection<QName> activityTaskTypes = _dictionaryService.getSubTypes(WorkflowModel.TYPE_ACTIVTI_TASK, true);
        for (QName activityTaskType : activityTaskTypes) {
            // Activiti tasks of the basic type is of no importance
            if (WorkflowModel.TYPE_ACTIVTI_TASK.equals(activityTaskType)) {
                continue;
            }

            TypeDefinition type = _dictionaryService.getType(activityTaskType);
            Assert.assertNotNull("Could not get type from the dictionary service: " + activityTaskType, type);

            Assert.assertTrue("Type is an Activiti task but has no outcome property defined: " + activityTaskType,
                    type.getProperties().containsKey(WorkflowModel.PROP_OUTCOME_PROPERTY_NAME));
            // The default value is read as the name of another property on the same type, which
            // holds the actual outcome.
            String referencedProperty = type.getProperties().get(WorkflowModel.PROP_OUTCOME_PROPERTY_NAME)
                    .getDefaultValue();
            logger.trace("Referenced property: " + referencedProperty);

            // A null or blank default only logs a warning, so such a subtype passes the test.
            if (StringUtils.isNotBlank(referencedProperty)) {
                // The single-argument QName.createQName parses the braced namespace form, so the
                // default must be written that way; trim drops surrounding whitespace that would
                // otherwise become part of the name.
                QName referencedPropertyQName = QName.createQName(referencedProperty.trim());
                Assert.assertTrue(String.format("Outcome property %s does not exist in type %s", referencedProperty,
                        type), type.getProperties().containsKey(referencedPropertyQName));

                PropertyDefinition def = type.getProperties().get(referencedPropertyQName);
                logger.trace("Referenced property def: " + def);

                // Check that a list of values constraint generate valid labels
                for (ConstraintDefinition constraint : def.getConstraints()) {
                    // Only list-of-values constraints are checked; any other kind of constraint on
                    // the property is ignored.
                    if (constraint.getConstraint() instanceof ListOfValuesConstraint) {
                        ListOfValuesConstraint c = (ListOfValuesConstraint) constraint.getConstraint();
                        for (String value : c.getAllowedValues()) {
                            // The key joins the constraint's prefixed name, with the colon
                            // replaced by an underscore, and the allowed value. For example, a
                            // constraint "abc:choices" with the value "Done" gives
                            // "listconstraint.abc_choices.Done".
                            String labelKey = String.format("listconstraint.%s.%s",
                                    constraint.getName().toPrefixString().replace(":", "_"), value);
                            String labelValue = _dictionaryService.getMessage(labelKey);
                            logger.trace(String.format("Label key: %s, value=%s", labelKey, labelValue));

                            // A missing label for any single allowed value fails the whole test.
                            Assert.assertNotNull("No label defined with key " + labelKey, labelValue);
                        }
                    }
                }
            } else {
                logger.warn(String.format("No default value defined for property %s in type %s",
                        WorkflowModel.PROP_OUTCOME_PROPERTY_NAME, type));
            }
        }
    }

    /**
     * Test datalist status property
     */
    @Test
    public void testStatusOutcomeProperty() {
        Assert.assertNotNull("DictionaryService not available", _dictionaryService);

        // This repeats the walk of the first test, but over subtypes of the datalist status item
        // type.
        Collection<QName> datalistStatusDrivenTypes = _dictionaryService.getSubTypes(
                LyseDatalistModel.TYPE_LYSE_DATALIST_STATUS_ITEM, true);
        for (QName datalistStatusDrivenType : datalistStatusDrivenTypes) {
            // Datalist items of the basic status type are of no importance
            if (LyseDatalistModel.TYPE_LYSE_DATALIST_STATUS_ITEM.equals(datalistStatusDrivenType)) {
                continue;
            }

            TypeDefinition type = _dictionaryService.getType(datalistStatusDrivenType);
            Assert.assertNotNull("Could not get type from the dictionary service: " + datalistStatusDrivenType, type);

            Assert.assertTrue(
                    "Type is datalist status driven but has no status property defined: " + datalistStatusDrivenType,
                    type.getProperties().containsKey(LyseDatalistModel.PROP_STATUS_PROPERTY_NAME));
            String referencedProperty = type.getProperties().get(LyseDatalistModel.PROP_STATUS_PROPERTY_NAME)
                    .getDefaultValue();
            logger.trace("Referenced property: " + referencedProperty);

            if (StringUtils.isNotBlank(referencedProperty)) {
                QName referencedPropertyQName = QName.createQName(referencedProperty.trim());
                // The lookup is dictionary-wide, so this passes even when the referenced property
                // is defined on some other type or aspect and not on this one.
                Assert.assertTrue(String.format("Outcome property %s does not exist in type %s", referencedProperty,
                        type), _dictionaryService.getProperty(referencedPropertyQName) != null);

                // The definition is only logged; no constraint or label check is made for status
                // properties.
                PropertyDefinition def = _dictionaryService.getProperty(referencedPropertyQName);
                logger.trace("Referenced property def: " + def);
            } else {
                // As in the first test, a blank default is a warning and not a failure.
                logger.warn(String.format("No default value defined for property %s in type %s",
                        LyseDatalistModel.PROP_STATUS_PROPERTY_NAME, type));
            }
        }
    }

}
