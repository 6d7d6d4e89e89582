/*
 * After a form is generated for a node whose form item type is the issue list type, narrows the
 * allowed values of the status field according to the purpose field. afterGenerate reads the
 * purpose value from the form data, finds the status property field definition, and, when the
 * purpose is "information", rebuilds each status constraint so it offers only values containing
 * "draft" or "closed". beforePersist applies its own item check and reads the purpose and status
 * values, but only logs them. beforeGenerate and afterPersist do nothing.
 */
package no.quanolia.alfresco.repo.form.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.repo.forms.FieldDefinition;
import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.FormData.FieldData;
import org.alfresco.repo.forms.Item;
import org.alfresco.repo.forms.PropertyFieldDefinition;
import org.alfresco.repo.forms.PropertyFieldDefinition.FieldConstraint;
import org.alfresco.repo.forms.processor.AbstractFilter;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class IssueListStatus<ItemType, PersistType> extends AbstractFilter<ItemType, PersistType> {

    final private static Logger LOG = Logger.getLogger(IssueListStatus.class);
    private static String ISSUELIST = "lysedl:issueList";
    /**
     * Form data keys and field definition data keys, matched by exact string equality, so they
     * must agree with the generated field names character for character.
     */
    private static String STATUSNAME = "prop_lysedl_issueStatus";
    private static String PURPOSENAME = "prop_lysedl_issuePurpose";
    private static String DUEDATENAME = "prop_lysedl_issueDueDate";

  @Override
  public void beforeGenerate(ItemType item, List<String> fields, List<String> forcedFields, Form form, Map<String, Object> context) {
  }

  @SuppressWarnings("unchecked")
  @Override
  public void afterGenerate(ItemType item, List<String> fields, List<String> forcedFields, Form form, Map<String, Object> context) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Running afterGenerate on " + item.toString());
        }

        // Only node items are considered here, and the type test on the next lines uses the form
        // item's type string, so ISSUELIST must be in the same prefixed form.
        if (item instanceof NodeRef ) {
            Item fitem = form.getItem();
            if (ISSUELIST.equals(fitem.getType())) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Found IssueList");
                }
                FormData data = form.getFormData();
                // With no form data or no purpose field, the status options are left exactly as
                // generated.
                if (null == data) return;

                FieldData fieldData = data.getFieldData(PURPOSENAME);
                if (null == fieldData) return;

                String purpose = (String) fieldData.getValue();
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Purpose field value: " + purpose);
                }

                List<FieldDefinition> fieldDefinitions = form.getFieldDefinitions();
                PropertyFieldDefinition statusProp = null;

                // The break means only the first property definition with the status data key is
                // changed, even if several share that key.
                for (FieldDefinition fieldDefinition : fieldDefinitions) {
                    if (fieldDefinition instanceof PropertyFieldDefinition && (STATUSNAME.equals(fieldDefinition.getDataKeyName()))) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Status field definition");
                        }
                        statusProp = (PropertyFieldDefinition)fieldDefinition;
                        break;
                    }
                }

                if (statusProp != null) {
                    List<FieldConstraint> constraints = statusProp.getConstraints();
                    // Example: with allowedValues [new, draft, inProgress, closed] and purpose
                    // "information", newOpts becomes [draft, closed]. The test is a substring
                    // match, and the else-if keeps a value once even if it contains both words.
                    for (FieldConstraint constraint : constraints) {
                        Map <String, Object> params = constraint.getParameters();
                        List <String> opts = (List<String>)params.get("allowedValues");
                        List<String> newOpts = new ArrayList<String> (opts.size());
                        // For any purpose other than "information", including null, newOpts stays
                        // empty and the constraint is left untouched.
                        if ("information".equals(purpose)) {
                            for (String val : opts) {
                                if (val.contains("draft")) {
                                    newOpts.add(val);
                                } else if (val.contains("closed")) {
                                    newOpts.add(val);
                                }
                            }
                        }
                        if (!newOpts.isEmpty()) {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Setting new AllowedValues");
                            }
                            params.put("allowedValues", newOpts);
                            // The replacement list holds only this one constraint, so other
                            // constraints on the field are dropped. The loop keeps iterating the
                            // original list, so a later constraint with allowedValues would
                            // replace it again.
                            constraints = new ArrayList<FieldConstraint>();
                            // The same params map, already updated with the filtered list, is
                            // reused for the new constraint.
                            constraints.add(new FieldConstraint(constraint.getType(), params ));
                            statusProp.setConstraints(constraints);
                        }
                    }
                }

            }
        }
  }

  @Override
  public void beforePersist(ItemType item, FormData data) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Running beforePersist on " + item.toString());
        }

        // Type definition items go on only for the issue list type, node items go on regardless of
        // their type, and every other item returns here.
        if (item instanceof TypeDefinition) {
            TypeDefinition itemType = (TypeDefinition)item;
            if (!LyseDatalistModel.TYPE_ISSUE_LIST.equals(itemType.getName())) {
                return;
            }
        } else if (! (item instanceof NodeRef)) {
            return;
        }

       
        if (LOG.isDebugEnabled()) {
                LOG.debug("Found IssueList");
        }
        if (null == data) return;

        FieldData fieldData = data.getFieldData(PURPOSENAME);
        if (null == fieldData) return;

        String purpose = (String) fieldData.getValue();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Purpose field value: " + purpose);
        }

        fieldData = data.getFieldData(STATUSNAME);
        // A missing status field is treated as the value "new".
        String status = (null == fieldData) ? "new" : (String) fieldData.getValue();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Status field value: " + status);
        }
  }

  /**
   * True only when the field exists and its value is non-null with a non-empty string form, so an
   * empty string counts as absent.
   */
  private boolean fieldPresent(FormData data, String formProperty) {
    if (data.hasFieldData(formProperty)) {
        Object val =  data.getFieldData(formProperty).getValue();
        if (null != val && StringUtils.isNotEmpty(val.toString())) {
            return true;
        }
    }
    return false;
  }

  @Override
  public void afterPersist(ItemType item, FormData data, PersistType persistedObject) {
  }
}
