/*
 * Adds a text field registered under the key "freetext" that the Alfresco form service can offer
 * even though no model property defines it. The inherited TransientFieldProcessor logic calls
 * getRegistryKey to match the field and makeTransientFieldDefinition to build it. The label and
 * description are looked up in the I18N message bundle for the current locale.
 */
package no.quanolia.alfresco.repo.form.processor;

import org.alfresco.repo.forms.FieldDefinition;
import org.alfresco.repo.forms.PropertyFieldDefinition;
import org.alfresco.repo.forms.processor.node.TransientFieldProcessor;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.extensions.surf.util.I18NUtil;

public class FreeTextFieldProcessor extends TransientFieldProcessor
{
   /** Logger */
   private  static final Log logger = LogFactory.getLog(FreeTextFieldProcessor.class);
   private static final String KEY = "freetext";
    
   // I18N labels
   private static final String MSG_FREETEXT_LABEL = "form_service.freetext.label";
   private static final String MSG_FREETEXT_DESC = "form_service.freetext.description";
   
   @Override
   protected Log getLogger()
   {
       return logger;
   }
   
   @Override
   protected FieldDefinition makeTransientFieldDefinition()
   {
       // The "prop_" prefix follows the form data naming for property fields, so a submitted value
       // arrives under "prop_freetext".
       String dataKeyName = "prop_" + KEY;
       PropertyFieldDefinition fieldDefinition = new PropertyFieldDefinition(KEY, DataTypeDefinition.TEXT.getLocalName());
       fieldDefinition.setLabel(I18NUtil.getMessage(MSG_FREETEXT_LABEL));
       fieldDefinition.setDescription(I18NUtil.getMessage(MSG_FREETEXT_DESC));
       fieldDefinition.setDataKeyName(dataKeyName);
       return fieldDefinition;
   }

   @Override
   protected String getRegistryKey()
   {
      return KEY;
   }

}
